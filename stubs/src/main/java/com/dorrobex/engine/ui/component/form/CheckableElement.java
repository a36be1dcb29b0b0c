// Stand-in for the form/render engine: marks a form element that can be checked.
package com.dorrobex.engine.ui.component.form;

public interface CheckableElement {
}
