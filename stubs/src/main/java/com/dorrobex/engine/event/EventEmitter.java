// Stand-in for the form/render engine: where an element's events go.
package com.dorrobex.engine.event;

import com.dorrobex.engine.ui.data.EventData;

public interface EventEmitter {
    void emit(String eventName, EventData data);
}
