/*
 * Lays out children and keeps the radio buttons among its descendants mutually exclusive, tracking
 * the checked one by view id. Buttons enter the buttons list in addView, before the child is
 * attached, and a checked one there becomes the current choice. The hierarchy listener then gives
 * each button an id and the shared CheckedListener once the child is added, and detaches it on
 * removal. When a wired button is checked, the previous one is unchecked, the new id is stored and
 * the GroupCheckListener is called. getItem and getCheckedButton read the result back through
 * checkedId and findViewById.
 */
package com.dorrobex.a.i.a.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.dorrobex.engine.helper.ViewWalker;
import com.dorrobex.engine.ui.ViewAttrs;
import com.dorrobex.engine.ui.component.form.FormElement;
import com.dorrobex.engine.ui.component.layout.BaseLayout;
import com.dorrobex.engine.ui.data.FormItem;
import com.qualaro.spp.R;

import java.util.ArrayList;
import java.util.Iterator;

public class RadioGroupView extends BaseLayout implements FormElement {
    /**
     * One instance, created in init and shared by every wired button.
     */
    private CheckedListener checkedListener;
    /**
     * View.NO_ID means no button is checked.
     */
    private int checkedId = View.NO_ID;
    /**
     * Entries are added in addView and never removed in this class, so uncheck also reaches
     * buttons that were later removed.
     */
    private ArrayList<RadioButton> buttons;
    /**
     * Receives each check made through a wired button; null means no one is notified.
     */
    private GroupCheckListener listener;
    // set while buttons are toggled programmatically so the checked listener ignores it
    private boolean suppressed = false;
    private HierarchyListener hierarchyListener;

    private class CheckedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Runs when a wired button becomes checked. It unchecks the previous button, records
            // this button's id, then notifies the group listener. The suppressed flag keeps the
            // uncheck made here from re-entering this method.
            if (!suppressed && isChecked) {
                uncheckCurrent();
                setCheckedId(buttonView.getId());
                if (listener != null) {
                    listener.onGroupChecked(RadioGroupView.this, buttonView);
                }
            }
        }
    }

    private class HierarchyListener implements ViewGroup.OnHierarchyChangeListener {
        /**
         * Optional outer listener supplied through setOnHierarchyChangeListener; it is called
         * after the group's own handling for every add and remove.
         */
        private ViewGroup.OnHierarchyChangeListener listener;

        @Override
        public void onChildViewAdded(View parent, View child) {
            // Only children added directly to this group are handled. A nested group's buttons are
            // wired once, when that nested group is added, by walking it.
            if (parent == RadioGroupView.this) {
                if (child instanceof RadioButton) {
                    attachListener((RadioButton) child);
                } else if (child instanceof ViewGroup) {
                    attachGroupListeners((ViewGroup) child);
                }
            }
            if (this.listener != null) {
                this.listener.onChildViewAdded(parent, child);
            }
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
            RadioButton rb = null;
            if (parent == RadioGroupView.this) {
                if (child instanceof RadioButton) {
                    rb = (RadioButton) child;
                } else if (child instanceof ViewGroup) {
                    rb = findRadioButton((ViewGroup) child);
                }
            }
            // Detaching the listener keeps a removed button from changing this group's checked id.
            if (rb != null) {
                rb.setOnCheckedChangeListener(null);
            }
            if (this.listener != null) {
                this.listener.onChildViewRemoved(parent, child);
            }
        }
    }

    public interface GroupCheckListener {
        void onGroupChecked(RadioGroupView radioGroupView, CompoundButton compoundButton);
    }

    @Override
    public int getType() {
        return 6;
    }

    public RadioGroupView(Context context) {
        super(context);
        init();
    }

    public void setListener(GroupCheckListener l) {
        this.listener = l;
    }

    private void setCheckedId(int id) {
        this.checkedId = id;
    }

    private void setButtonChecked(int checkedId, boolean checked) {
        // findViewById searches this view and all its descendants, so the id may belong to a
        // button inside a nested group; a missing id or a non-button view is ignored.
        View v = findViewById(checkedId);
        if (!(v instanceof RadioButton)) {
            return;
        }
        ((RadioButton) v).setChecked(checked);
    }

    private void registerButtons(ViewGroup group) {
        ViewWalker.walk(group, new ViewWalker.Visitor(RadioButton.class) {
            public void onRadioButton(RadioButton v) {
                addButton(v);
            }

            @Override
            public void visit(View v) {
                onRadioButton((RadioButton) v);
            }
        });
    }

    private void addButton(RadioButton rb) {
        this.buttons.add(rb);
        // A button that arrives already checked becomes the current choice, and the previously
        // recorded button is unchecked first.
        if (rb.isChecked()) {
            uncheckCurrent();
            setCheckedId(rb.getId());
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Registration happens before super.addView, which then fires onChildViewAdded to attach
        // the listeners.
        if (child instanceof RadioButton) {
            addButton((RadioButton) child);
        } else if (child instanceof ViewGroup) {
            registerButtons((ViewGroup) child);
        }
        super.addView(child, index, params);
    }

    private void attachGroupListeners(ViewGroup group) {
        ViewWalker.walk(group, new ViewWalker.Visitor(RadioButton.class) {
            public void onRadioButton(RadioButton v) {
                attachListener(v);
            }

            @Override
            public void visit(View v) {
                onRadioButton((RadioButton) v);
            }
        });
    }

    /**
     * The group finds buttons by id, so View.NO_ID is replaced with a generated id before the
     * listener is attached.
     */
    private void attachListener(RadioButton b) {
        if (b.getId() == View.NO_ID) {
            b.setId(View.generateViewId());
        }
        b.setOnCheckedChangeListener(this.checkedListener);
    }

    @Override
    public FormItem getItem() {
        String name = ViewAttrs.getName(this);
        if (name == null) {
            return null;
        }
        RadioButton checked = getCheckedButton();
        if (checked == null) {
            return null;
        }
        String value = (String) checked.getTag(R.color.abc_hint_foreground_material_dark);
        if (value == null) {
            value = "on";
        }
        return new FormItem(name, value);
    }

    @Override
    public void uncheck() {
        // setChecked(false) never re-enters the group's handling, because CheckedListener acts
        // only when a button becomes checked.
        Iterator<RadioButton> it = this.buttons.iterator();
        while (it.hasNext()) {
            it.next().setChecked(false);
        }
        setCheckedId(View.NO_ID);
    }

    /**
     * Returns null when checkedId is View.NO_ID or no descendant has that id.
     */
    public RadioButton getCheckedButton() {
        return findViewById(getCheckedId());
    }

    private RadioButton findRadioButton(ViewGroup group) {
        int count = group.getChildCount();
        RadioButton rb = null;
        for (int i = 0; i < count; i++) {
            View v = group.getChildAt(i);
            if (v instanceof RadioButton) {
                rb = (RadioButton) v;
            } else if (v instanceof ViewGroup) {
                return findRadioButton((ViewGroup) v);
            }
        }
        return rb;
    }

    private void init() {
        this.checkedListener = new CheckedListener();
        // The null check lets whichever of init and setOnHierarchyChangeListener runs first create
        // the single HierarchyListener.
        if (this.hierarchyListener == null) {
            this.hierarchyListener = new HierarchyListener();
            super.setOnHierarchyChangeListener(this.hierarchyListener);
        }
        this.buttons = new ArrayList<>();
    }

    private void uncheckCurrent() {
        this.suppressed = true;
        if (this.checkedId != View.NO_ID) {
            setButtonChecked(this.checkedId, false);
        }
        this.suppressed = false;
    }

    public int getCheckedId() {
        return this.checkedId;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Re-applies a checked id recorded before inflation finished to its button, with the
        // listener suppressed, so no GroupCheckListener call is made.
        if (this.checkedId != View.NO_ID) {
            this.suppressed = true;
            setButtonChecked(this.checkedId, true);
            this.suppressed = false;
            setCheckedId(this.checkedId);
        }
    }

    @Override
    public void setOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener listener) {
        if (this.hierarchyListener == null) {
            this.hierarchyListener = new HierarchyListener();
            super.setOnHierarchyChangeListener(this.hierarchyListener);
        }
        // A caller's listener is chained inside the internal one instead of replacing it, so
        // button wiring keeps working.
        this.hierarchyListener.listener = listener;
    }

    @Override
    public String toString() {
        return "[radio-group]";
    }
}
