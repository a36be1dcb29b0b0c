package support;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The page's side of module calls: records each callback's ret and err. */
public class Callbacks implements UZModuleContext.Callback {
    public final List<JSONObject> rets = new CopyOnWriteArrayList<>();
    public final List<JSONObject> errs = new CopyOnWriteArrayList<>();

    /** Copies, as the host hands them to the page as text: a module may reuse its objects. */
    @Override
    public void on(JSONObject ret, JSONObject err) {
        try {
            errs.add(new JSONObject(err == null ? "{}" : err.toString()));
            rets.add(new JSONObject(ret.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public UZModuleContext context(String params) throws JSONException {
        return new UZModuleContext(new JSONObject(params), this);
    }

    /** Runs the main looper until n callbacks came, five seconds at most. */
    public Callbacks await(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (rets.size() < n && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return this;
    }
}
