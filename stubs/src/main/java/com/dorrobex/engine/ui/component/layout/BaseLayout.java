// Stand-in for the form/render engine's layout element: children one under another.
package com.dorrobex.engine.ui.component.layout;

import android.content.Context;
import android.widget.LinearLayout;

public class BaseLayout extends LinearLayout {
    public BaseLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
