/*
 * Robolectric tests for the radio-group widget module. setUp builds a RadioGroupView through
 * RadioGroupModule, names it "colour", attaches a dataset and an event sink that records each
 * event as text, then adds two direct buttons and a third one nested inside a child layout. The
 * tests click buttons, bind and unbind events, and check the recorded events, the checked state
 * and the form items. The last test covers ViewUtils' tag and dp bounds.
 */
package com.dorrobex.a.i.a.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.dorrobex.a.i.util.ViewUtils;
import com.dorrobex.engine.Engine;
import com.dorrobex.engine.RenderContext;
import com.dorrobex.engine.model.Dataset;
import com.dorrobex.engine.ui.ViewAttrs;
import com.dorrobex.engine.ui.data.DataMap;
import com.dorrobex.engine.ui.data.FormItem;
import com.qualaro.spp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioWidgetsTest {
    private Activity activity;
    private RadioGroupModule module;
    private RadioGroupView group;
    private final Dataset dataset = new Dataset();
    /**
     * Each entry is the event name and its data joined by a space, e.g. "change {value=red,
     * dataset={form=f1}}".
     */
    private final List<String> events = new ArrayList<>();
    private RadioButtonView red;
    private RadioButtonView plain;
    private RadioButtonView nested;

    /**
     * The value is stored under this resource-id tag key, which is where the widgets' items read
     * it from; passing null leaves the tag unset, and such a button reports "on" when checked.
     */
    private RadioButtonView button(String value) {
        RadioButtonView button = new RadioButtonView(activity);
        if (value != null) {
            button.setTag(R.color.abc_hint_foreground_material_dark, value);
        }
        return button;
    }

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        module = new RadioGroupModule(new Engine(activity));
        group = (RadioGroupView) module.createView(new RenderContext());
        dataset.put("form", "f1");
        // Gives the group its name, its dataset and the sink that records events; group items and
        // change events depend on this call.
        ViewAttrs.set(group, "colour", dataset, (name, data) -> events.add(name + " " + data));
        red = button("red");
        plain = button(null);
        nested = button("blue");
        // Putting the "blue" button inside a child layout checks that the group also reaches
        // buttons that are not its direct children.
        LinearLayout child = new LinearLayout(activity);
        child.addView(nested);
        group.addView(red);
        group.addView(plain);
        group.addView(child);
    }

    @Test
    public void changeEmitsTheCheckedValueAndDatasetAndUncheckTheOneBefore() {
        // With change bound, checking one button unchecks the one checked before it, even across
        // the nested layout. Four actions produce only three events, and the third carries an
        // empty value rather than the "on" that getItem reports.
        module.bindEvent("db", group, "change", true);
        red.performClick();
        nested.performClick();
        assertFalse(red.isChecked());
        plain.performClick();
        assertFalse(nested.isChecked());
        group.uncheck();
        assertEquals(List.of("change {value=red, dataset={form=f1}}", "change {value=blue, dataset={form=f1}}",
                "change {value=, dataset={form=f1}}"), events);

        // Passing false unbinds change, so a later click adds no event and the list keeps its
        // three entries.
        module.bindEvent("db", group, "change", false);
        red.performClick();
        assertEquals(3, events.size());
    }

    @Test
    public void otherEventsGoToTheBaseFactoryAndLeaveChangeUnbound() {
        // Binding "click" records one "click {}" for the group's own click, and the button click
        // adds no change event because change was never bound.
        module.bindEvent("db", group, "click", true);
        group.performClick();
        red.performClick();
        assertEquals(List.of("click {}"), events);
    }

    @Test
    public void groupItemIsNameAndValueOrOnAndNothingAfterUncheck() {
        // No button is checked yet, so the group has no item.
        assertNull(group.getItem());
        nested.performClick();
        FormItem item = group.getItem();
        assertEquals("colour", item.name);
        assertEquals("blue", item.value);
        plain.performClick();
        assertEquals("on", group.getItem().value);

        // uncheck clears the checked button, resets the checked id to -1 and leaves no group item.
        group.uncheck();
        assertFalse(plain.isChecked());
        assertEquals(-1, group.getCheckedId());
        assertNull(group.getItem());

        // With the name, dataset and sink cleared, a checked button no longer yields a group item.
        ViewAttrs.set(group, null, null, null);
        red.performClick();
        assertNull(group.getItem());
    }

    @Test
    public void buttonItemFollowsNameValueAndCheckedState() {
        // An unnamed button has no item, even though it carries a value.
        assertNull("unnamed", red.getItem());
        ViewAttrs.set(red, "r", null, null);
        ViewAttrs.set(plain, "p", null, null);
        assertNull("unchecked, though it has a value", red.getItem());
        red.setChecked(true);
        assertEquals("red", red.getItem().value);
        assertNull("no value and unchecked", plain.getItem());
        plain.setChecked(true);
        assertEquals("on", plain.getItem().value);
        plain.uncheck();
        assertFalse(plain.isChecked());
        // setState returns true only when the new state changes the drawable, which shows the
        // background reacts to state_checked.
        assertTrue(plain.getBackground().setState(new int[] {android.R.attr.state_checked}));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void viewUtilsKeepsTagsAndGivesBoundsInDp() {
        ViewUtils.setViewTag(group, "g");
        assertEquals("g", ViewUtils.getViewTag(group));
        activity.setContentView(group);
        // Runs the pending layout pass so the location and size are real before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        DataMap bounds = (DataMap) ViewUtils.getViewBounds(group);
        int[] at = new int[2];
        group.getLocationInWindow(at);
        assertEquals(Math.round(at[1] / 2f), bounds.get("y"));
        assertEquals(Math.round(group.getWidth() / 2f), bounds.get("width"));
        // right and bottom are derived from x plus width and y plus height, so they must match
        // exactly.
        assertEquals((int) bounds.get("x") + (int) bounds.get("width"), bounds.get("right"));
        assertEquals((int) bounds.get("y") + (int) bounds.get("height"), bounds.get("bottom"));
    }
}
