// Stand-in for the hybrid-app host's module base class: the context, the fs:// path mapping and the
// hook called when the page is closed.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Context getContext() {
        return webView.getContext();
    }

    public Context context() {
        return getContext();
    }

    /** The host calls this when the module's page is closed and the module is discarded. */
    protected void onClean() {
    }

    /** "fs://x" is the folder x under the app's files dir; other paths are returned as they are. */
    public String makeRealPath(String path) {
        if (path == null || !path.startsWith("fs://")) {
            return path;
        }
        return new File(getContext().getFilesDir(), path.substring(5)).getAbsolutePath();
    }
}
