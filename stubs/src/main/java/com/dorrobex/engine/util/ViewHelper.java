// Stand-in for the form/render engine: common setup of a new element's view (an id to find it by).
package com.dorrobex.engine.util;

import android.view.View;

public class ViewHelper {
    public static void setup(View v) {
        if (v.getId() == View.NO_ID) {
            v.setId(View.generateViewId());
        }
    }
}
