// Stand-in for the form/render engine: visits every descendant of a given class, nested ones too.
package com.dorrobex.engine.helper;

import android.view.View;
import android.view.ViewGroup;

public class ViewWalker {
    public abstract static class Visitor {
        private final Class<?> type;

        public Visitor(Class<?> type) {
            this.type = type;
        }

        public abstract void visit(View v);
    }

    public static void walk(ViewGroup group, Visitor visitor) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (visitor.type.isInstance(child)) {
                visitor.visit(child);
            }
            if (child instanceof ViewGroup) {
                walk((ViewGroup) child, visitor);
            }
        }
    }
}
