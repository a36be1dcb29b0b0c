// Stand-in for the form/render engine: the Android context it renders elements in.
package com.dorrobex.engine;

import android.content.Context;
import android.content.ContextWrapper;

public class Engine extends ContextWrapper {
    public Engine(Context base) {
        super(base);
    }
}
