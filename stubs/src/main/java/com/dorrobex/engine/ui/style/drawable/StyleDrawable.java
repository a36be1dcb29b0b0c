// Stand-in for the form/render engine's styled background: placeholder art, one solid rectangle,
// light blue when its view is checked and light grey when not, dark text readable on both.
package com.dorrobex.engine.ui.style.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class StyleDrawable extends Drawable {
    private final Paint paint = new Paint();

    public StyleDrawable() {
        onStateChange(getState());
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean checked = false;
        for (int s : state) {
            checked |= s == android.R.attr.state_checked;
        }
        int color = checked ? 0xFF90CAF9 : 0xFFE0E0E0;
        if (paint.getColor() == color) {
            return false;
        }
        paint.setColor(color);
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
