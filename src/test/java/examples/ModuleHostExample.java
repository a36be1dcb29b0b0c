/*
 * Runs module calls from a text file the way the web-view host would and prints every callback.
 * Each line of the file named by -Dcalls names a module class and method, optionally followed by
 * JSON parameters. The module class is found by name in the known packages and created once, and
 * the method is called by reflection with a UZModuleContext whose callback prints the ret and err.
 * After each call, settle runs the main looper until callbacks stop coming.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import standin.BluetoothStandIn;

/**
 * The web-view host's part: reads "Module.method {json}" calls from the file -Dcalls, calls
 * jsmethod_method on each module the way the host does and prints every callback.
 * mvn -B test -Dtest=ModuleHostExample -Dcalls=examples/sms.calls
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothStandIn.Adapter.class, BluetoothStandIn.Device.class, BluetoothStandIn.Socket.class})
public class ModuleHostExample {
    // Looked up in this order; the first package that has the class wins.
    static final String[] MODULE_PACKAGES = {"com.dorrobex.smsVerify.", "com.qualaro.spp."};
    // Written by callbacks on whatever thread they fire on and read by settle on the test thread,
    // hence volatile.
    private volatile long lastCallback;

    @Test
    public void run() throws Exception {
        UZWebView webView = new UZWebView(RuntimeEnvironment.getApplication());
        Map<String, Object> modules = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The position of the first space, or the line length when there is none, so a bare
            // "SPPmodule.scan" takes "{}" as its parameters.
            int space = line.indexOf(' ') < 0 ? line.length() : line.indexOf(' ');
            // The module is the text before the first dot, e.g. "SPPmodule.connect {...}" gives
            // module SPPmodule, label SPPmodule.connect and method jsmethod_connect.
            String module = line.substring(0, line.indexOf('.'));
            String label = line.substring(0, space);
            JSONObject params = new JSONObject(space < line.length() ? line.substring(space) : "{}");
            // One instance per module name, kept for the whole file, so a connect line and later
            // send lines share the same state.
            Object m = modules.get(module);
            if (m == null) {
                m = newModule(module, webView);
                modules.put(module, m);
            }
            System.out.println("> " + line);
            UZModuleContext context = new UZModuleContext(params, (ret, err) -> {
                lastCallback = System.currentTimeMillis();
                System.out.println(label + " ret=" + ret + " err=" + err);
            });
            // Invokes jsmethod_<name> with the context, the way the host calls module methods.
            m.getClass().getMethod("jsmethod_" + label.substring(module.length() + 1), UZModuleContext.class)
                    .invoke(m, context);
            settle();
        }
    }

    static Object newModule(String name, UZWebView webView) throws Exception {
        for (String pkg : MODULE_PACKAGES) {
            try {
                // Each module must have a public constructor taking the UZWebView.
                return Class.forName(pkg + name).getConstructor(UZWebView.class).newInstance(webView);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new IllegalArgumentException("no module " + name);
    }

    /** Runs the main looper until no callback came for a second, ten seconds at most. */
    private void settle() throws InterruptedException {
        long start = System.currentTimeMillis();
        // Counting from the start means a call with no callbacks still waits a full second before
        // moving on.
        lastCallback = start;
        while (System.currentTimeMillis() - lastCallback < 1000 && System.currentTimeMillis() - start < 10000) {
            // Delivers main-thread posts, e.g. OkHttpUtils' results, so their callbacks can fire
            // and move lastCallback forward.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
