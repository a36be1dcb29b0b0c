// Stand-in for the form/render engine: an element that a form submits.
package com.dorrobex.engine.ui.component.form;

import com.dorrobex.engine.ui.data.FormItem;

public interface FormElement {
    int getType();

    FormItem getItem();

    void uncheck();
}
