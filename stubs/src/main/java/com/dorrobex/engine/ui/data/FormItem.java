// Stand-in for the form/render engine: one submitted (name, value) pair of a form.
package com.dorrobex.engine.ui.data;

public class FormItem {
    public final String name;
    public final String value;

    public FormItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
