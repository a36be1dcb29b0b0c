/*
 * Creates radio-group views for the engine and wires their "change" event. Binding "change"
 * installs a GroupCheckListener on the view. That listener emits "change" through the group's
 * emitter, carrying the checked button's tagged value and the group's dataset. Unbinding removes
 * the listener, and any other event name goes to ViewFactory. A group holds at most one such
 * listener, so a later bind replaces an earlier one.
 */
package com.dorrobex.a.i.a.widget;

import android.view.View;
import android.widget.CompoundButton;

import com.dorrobex.engine.event.EventEmitter;
import com.dorrobex.engine.RenderContext;
import com.dorrobex.engine.Engine;
import com.dorrobex.engine.model.Dataset;
import com.dorrobex.engine.ui.ViewAttrs;
import com.dorrobex.engine.ui.ViewFactory;
import com.dorrobex.engine.ui.data.EventData;
import com.qualaro.spp.R;

public class RadioGroupModule extends ViewFactory {
    public RadioGroupModule(Engine context) {
        super(context);
    }

    @Override
    public View createView(RenderContext context) {
        return newRadioGroup(context);
    }

    @Override
    public String getName() {
        return "radio-group";
    }

    protected void setChangeListener(RadioGroupView view, String eventName, final boolean bind) {
        RadioGroupView.GroupCheckListener groupCheckListener = null;
        // With bind false the listener stays null, and setListener(null) below detaches any
        // earlier one.
        if (bind) {
            groupCheckListener = new RadioGroupView.GroupCheckListener() {
                @Override
                public void onGroupChecked(RadioGroupView group, CompoundButton button) {
                    // The emitter is looked up at check time, so a group with no emitter drops the
                    // event silently.
                    EventEmitter cb = getEmitter(group);
                    if (cb != null) {
                        String value = (String) button.getTag(R.color.abc_hint_foreground_material_dark);
                        // Unlike getItem, which falls back to "on", an untagged button reports an
                        // empty string here.
                        if (value == null) {
                            value = "";
                        }
                        EventData data = new EventData();
                        data.put("value", value);
                        Dataset dataset = ViewAttrs.getDataset(group);
                        if (dataset != null) {
                            data.setDataset(dataset);
                        }
                        cb.emit("change", data);
                    }
                }
            };
        }
        view.setListener(groupCheckListener);
    }

    @Override
    public void bindEvent(String databaseId, View view, String eventName, boolean bind) {
        bindEvent(databaseId, (RadioGroupView) view, eventName, bind);
    }

    public void bindEvent(String databaseId, RadioGroupView view, String eventName, boolean bind) {
        if ("change".equals(eventName)) {
            setChangeListener(view, eventName, bind);
        } else {
            super.bindEvent(databaseId, view, eventName, bind);
        }
    }

    public RadioGroupView newRadioGroup(RenderContext context) {
        return new RadioGroupView(getContext());
    }
}
