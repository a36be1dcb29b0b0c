// Stand-in for the hybrid-app host's call context: the call's JSON params and the page's callback.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {
    /** The page's JS callback, as the host hands it over. */
    public interface Callback {
        void on(JSONObject ret, JSONObject err);
    }

    private final JSONObject params;
    private volatile Callback callback;

    public UZModuleContext(JSONObject params, Callback callback) {
        this.params = params == null ? new JSONObject() : params;
        this.callback = callback;
    }

    public String optString(String key) {
        return params.optString(key);
    }

    public String optString(String key, String defaultValue) {
        return params.optString(key, defaultValue);
    }

    public boolean optBoolean(String key) {
        return params.optBoolean(key);
    }

    public JSONObject optJSONObject(String key) {
        return params.optJSONObject(key);
    }

    public void success(JSONObject ret, boolean delete) {
        deliver(ret, null, delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        deliver(ret, err, delete);
    }

    /** Drops the callback: later results are not delivered. */
    public void interrupt() {
        callback = null;
    }

    private synchronized void deliver(JSONObject ret, JSONObject err, boolean delete) {
        Callback c = callback;
        if (delete) {
            callback = null;
        }
        if (c != null) {
            c.on(ret, err);
        }
    }
}
