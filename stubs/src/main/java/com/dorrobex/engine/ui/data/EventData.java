// Stand-in for the form/render engine: an event's values, and the element's dataset under "dataset".
package com.dorrobex.engine.ui.data;

import com.dorrobex.engine.model.Dataset;

public class EventData extends DataMap {
    public void setDataset(Dataset dataset) {
        put("dataset", dataset);
    }
}
