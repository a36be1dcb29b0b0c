/*
 * Renders a radio button as a form element with no standard button drawable and a background from
 * BackgroundFactory. It reports its name and tagged value only while checked. Checked state is the
 * inherited RadioButton state, which uncheck clears.
 */
package com.dorrobex.a.i.a.widget;

import android.content.Context;
import android.widget.RadioButton;

import com.dorrobex.engine.util.ViewHelper;
import com.dorrobex.engine.ui.component.form.CheckableElement;
import com.dorrobex.engine.ui.component.form.FormElement;
import com.dorrobex.engine.ui.data.FormItem;
import com.dorrobex.engine.ui.ViewAttrs;
import com.dorrobex.engine.ui.style.BackgroundFactory;
import com.dorrobex.engine.ui.style.drawable.StyleDrawable;
import com.qualaro.spp.R;

public class RadioButtonView extends RadioButton implements FormElement, CheckableElement {
    private StyleDrawable background;

    @Override
    public int getType() {
        return 5;
    }

    public RadioButtonView(Context context) {
        super(context);
        ViewHelper.setup(this);
        // Removes the platform radio circle, so the view draws only the background set below.
        setButtonDrawable(null);
        // Requests the background with the same number that getType returns.
        this.background = BackgroundFactory.forType(5);
        setBackground(this.background);
    }

    @Override
    public FormItem getItem() {
        String name = ViewAttrs.getName(this);
        if (name == null) {
            return null;
        }
        // Returns null when the button has no name or is unchecked. A checked button without a
        // tagged value submits "on".
        String value = (String) getTag(R.color.abc_hint_foreground_material_dark);
        if (!isChecked()) {
            return null;
        }
        if (value == null) {
            value = "on";
        }
        return new FormItem(name, value);
    }

    @Override
    public void uncheck() {
        setChecked(false);
    }

    @Override
    public String toString() {
        return "[radio]";
    }
}
