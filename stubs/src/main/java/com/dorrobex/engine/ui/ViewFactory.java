// Stand-in for the form/render engine's element factory: makes a view, binds its events.
package com.dorrobex.engine.ui;

import android.content.Context;
import android.view.View;

import com.dorrobex.engine.Engine;
import com.dorrobex.engine.RenderContext;
import com.dorrobex.engine.event.EventEmitter;
import com.dorrobex.engine.ui.data.EventData;

public abstract class ViewFactory {
    private final Engine engine;

    public ViewFactory(Engine engine) {
        this.engine = engine;
    }

    public abstract View createView(RenderContext context);

    public abstract String getName();

    public Context getContext() {
        return engine;
    }

    public EventEmitter getEmitter(View view) {
        return ViewAttrs.getEmitter(view);
    }

    /** "click" goes through the view's click listener; other names are left alone. */
    public void bindEvent(String databaseId, View view, String eventName, boolean bind) {
        if ("click".equals(eventName)) {
            view.setOnClickListener(bind ? v -> {
                EventEmitter emitter = getEmitter(v);
                if (emitter != null) {
                    emitter.emit("click", new EventData());
                }
            } : null);
        }
    }
}
