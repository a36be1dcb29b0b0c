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

    /**
     * Gives the window position and the visible size, all in dp. Right and bottom are summed after
     * conversion; for example, x 10 and width 50 give right 60.
     */
    public static Object getViewBounds(View v){
        Rect rect = new Rect();
        v.getLocalVisibleRect(rect);
        int w = rect.width();
        int h = rect.height();
        w = DensityUtil.toDp(w);
        h = DensityUtil.toDp(h);
        int[] coord = new int[2];
        v.getLocationInWindow(coord);
        int _x = coord[0];
        int _y = coord[1];
        _x = DensityUtil.toDp(_x);
        _y = DensityUtil.toDp(_y);
        DataMap p = new DataMap();
        p.put("x", _x);
        p.put("y", _y);

        p.put("left", _x);
        p.put("top", _y);
        p.put("right", _x + w);
        p.put("bottom", _y + h);
        p.put("width", w);
        p.put("height", h);
        return p;
    }
}
