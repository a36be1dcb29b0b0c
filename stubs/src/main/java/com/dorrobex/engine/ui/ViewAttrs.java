// Stand-in for the form/render engine: the name, dataset and emitter it keeps for each rendered element.
package com.dorrobex.engine.ui;

import android.view.View;

import com.dorrobex.engine.event.EventEmitter;
import com.dorrobex.engine.model.Dataset;

import java.util.Map;
import java.util.WeakHashMap;

public class ViewAttrs {
    private static final Map<View, Object[]> ATTRS = new WeakHashMap<>();

    private static synchronized Object[] of(View v) {
        return ATTRS.computeIfAbsent(v, k -> new Object[3]);
    }

    public static void set(View v, String name, Dataset dataset, EventEmitter emitter) {
        Object[] a = of(v);
        a[0] = name;
        a[1] = dataset;
        a[2] = emitter;
    }

    public static String getName(View v) {
        return (String) of(v)[0];
    }

    public static Dataset getDataset(View v) {
        return (Dataset) of(v)[1];
    }

    public static EventEmitter getEmitter(View v) {
        return (EventEmitter) of(v)[2];
    }
}
