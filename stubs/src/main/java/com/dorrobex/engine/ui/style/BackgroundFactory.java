// Stand-in for the form/render engine: the background of an element type.
package com.dorrobex.engine.ui.style;

import com.dorrobex.engine.ui.style.drawable.StyleDrawable;

public class BackgroundFactory {
    public static StyleDrawable forType(int type) {
        return new StyleDrawable();
    }
}
