// Stand-in for the form/render engine: pixels to dp at the screen's density.
package com.dorrobex.engine.util;

import android.content.res.Resources;

public class DensityUtil {
    public static int toDp(int px) {
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }
}
