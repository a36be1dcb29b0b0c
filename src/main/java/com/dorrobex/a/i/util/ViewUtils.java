/*
 * Stores a string tag on views under a fixed key, and reports a view's visible size and window
 * position converted with DensityUtil.toDp.
 */
package com.dorrobex.a.i.util;

import android.graphics.Rect;
import android.view.View;

import com.dorrobex.engine.util.DensityUtil;
import com.dorrobex.engine.ui.data.DataMap;
import com.qualaro.spp.R;

public class ViewUtils {

    public static final String getViewTag(View v) {
        return (String) v.getTag(R.color.abc_tint_seek_thumb);
    }

    public static final void setViewTag(View v, String tag) {
        v.setTag(R.color.abc_tint_seek_thumb, tag);
    }

    public static Object getViewBounds(View v){
        Rect rect = new Rect();
        // Width and height come from the visible part of the view, and x and y from its window
        // position. Left and top repeat x and y, while right and bottom add the size, so x=10 and
        // w=50 give right=60.
        v.getLocalVisibleRect(rect);
        int w = DensityUtil.toDp(rect.width());
        int h = DensityUtil.toDp(rect.height());
        int[] coord = new int[2];
        v.getLocationInWindow(coord);
        int x = DensityUtil.toDp(coord[0]);
        int y = DensityUtil.toDp(coord[1]);
        DataMap p = new DataMap();
        p.put("x", x);
        p.put("y", y);

        p.put("left", x);
        p.put("top", y);
        p.put("right", x + w);
        p.put("bottom", y + h);
        p.put("width", w);
        p.put("height", h);
        return p;
    }
}
