/*
 * Drives the radio-group widgets from the command line and prints what they report. It renders a
 * RadioGroupView through RadioGroupModule, adds one button per -Dvalues entry with the last one
 * nested in a child layout, binds "change" and clicks the buttons listed in -Dclicks. After each
 * click it prints the group item, the checked buttons and the button's item; then it unbinds,
 * unchecks, checks button 1, prints the ViewUtils tag and bounds and draws the group into a PNG.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.LinearLayout;

import com.dorrobex.a.i.a.widget.RadioButtonView;
import com.dorrobex.a.i.a.widget.RadioGroupModule;
import com.dorrobex.a.i.a.widget.RadioGroupView;
import com.dorrobex.a.i.util.ViewUtils;
import com.dorrobex.engine.Engine;
import com.dorrobex.engine.RenderContext;
import com.dorrobex.engine.model.Dataset;
import com.dorrobex.engine.ui.ViewAttrs;
import com.qualaro.spp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The form engine's part: renders a "radio-group" through RadioGroupModule with buttons whose
 * values come from -Dvalues (an empty one has none; the last is nested in a child layout), binds
 * "change", clicks the buttons of -Dclicks and prints what the widgets report.
 * mvn -B test -Dtest=RadioGroupExample -Dvalues=red,green,,blue -Dclicks=0,3,2
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadioGroupExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RadioGroupModule module = new RadioGroupModule(new Engine(activity));
        RadioGroupView group = (RadioGroupView) module.createView(new RenderContext());
        Dataset dataset = new Dataset();
        dataset.put("form", "colours");
        // Events are printed as "event <name> <data>", interleaved with the click lines below.
        ViewAttrs.set(group, "colour", dataset, (name, data) -> System.out.println("event " + name + " " + data));

        // A limit of -1 keeps trailing empty entries, so "red,," gives three buttons; the default
        // gives red, green, a valueless button and blue.
        String[] values = System.getProperty("values", "red,green,,blue").split(",", -1);
        List<RadioButtonView> buttons = new ArrayList<>();
        LinearLayout nested = new LinearLayout(activity);
        for (int i = 0; i < values.length; i++) {
            RadioButtonView button = new RadioButtonView(activity);
            button.setText(values[i].isEmpty() ? "(no value)" : values[i]);
            if (!values[i].isEmpty()) {
                // Only buttons with a value get the value tag; the empty entry has none and
                // reports "on" when checked.
                button.setTag(R.color.abc_hint_foreground_material_dark, values[i]);
            }
            // Each button is named too, since a button without a name reports no item.
            ViewAttrs.set(button, "colour", null, null);
            buttons.add(button);
            // The last button is nested in a child layout, so the group has to find it below its
            // direct children.
            if (i == values.length - 1) {
                nested.addView(button);
            } else {
                group.addView(button);
            }
        }
        group.addView(nested);
        // Setting the group as the content view gives it a layout, which the bounds and the bitmap
        // below need.
        activity.setContentView(group);

        System.out.println("createView gives " + group + " for " + module.getName());
        module.bindEvent("db", group, "change", true);
        // Each entry is an index into buttons in creation order; with the defaults, 0,3,2 clicks
        // red, the nested blue and the valueless button.
        for (String click : System.getProperty("clicks", "0,3,2").split(",")) {
            RadioButtonView button = buttons.get(Integer.parseInt(click.trim()));
            System.out.println("click " + click + " (" + button.getText() + ")");
            button.performClick();
            System.out.println("  group item " + group.getItem() + ", checked " + checked(buttons)
                    + ", button item " + button.getItem());
        }
        // After unbinding, the click below prints no event line.
        module.bindEvent("db", group, "change", false);
        System.out.println("unbound; click 0 (no event follows)");
        buttons.get(0).performClick();
        group.uncheck();
        System.out.println("uncheck: group item " + group.getItem() + ", checked id " + group.getCheckedId()
                + ", checked " + checked(buttons));
        // Checks button 1 after the uncheck, with no event bound, so the drawing shows that state.
        buttons.get(1).performClick();

        ViewUtils.setViewTag(group, "colour-group");
        // Runs the pending layout so the width, height and bounds are real values.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("view tag " + ViewUtils.getViewTag(group) + ", bounds " + ViewUtils.getViewBounds(group));
        // The bitmap takes the group's laid-out size, and draw renders its current checked state
        // into it.
        Bitmap bitmap = Bitmap.createBitmap(group.getWidth(), group.getHeight(), Bitmap.Config.ARGB_8888);
        group.draw(new Canvas(bitmap));
        // The path is relative to the working directory, i.e. Maven's target folder when run as
        // shown above.
        try (FileOutputStream out = new FileOutputStream("target/radio-group.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("drawn with button 1 checked: target/radio-group.png");
    }

    /**
     * Collects the text of every checked button, which shows whether an earlier button stayed
     * checked after a click.
     */
    static List<String> checked(List<RadioButtonView> buttons) {
        List<String> checked = new ArrayList<>();
        for (RadioButtonView b : buttons) {
            if (b.isChecked()) {
                checked.add(b.getText().toString());
            }
        }
        return checked;
    }
}
