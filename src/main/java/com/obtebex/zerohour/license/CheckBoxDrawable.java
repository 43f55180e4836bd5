package com.obtebex.zerohour.license;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a 40 by 24 track, scaled by scale and centred in the bounds, with a 16-unit square knob
 * inset 4 units. The knob sits at the right end when checked and at the left end otherwise.
 */
public final class CheckBoxDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float scale;
    public boolean checked;

    public CheckBoxDrawable(float f) {
        this.scale = f;
    }

    @Override // android.graphics.drawable.Drawable
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float f = this.scale;
        float f2 = 40.0f * f;
        float f3 = 24.0f * f;
        float centerX = bounds.centerX() - (f2 / 2.0f);
        float centerY = bounds.centerY() - (f3 / 2.0f);
        Paint.Style style = Paint.Style.FILL;
        Paint paint = this.paint;
        paint.setStyle(style);
        if (this.checked) {
            paint.setColor(StateHolder.withAlpha(0.3f, -1005520));
            canvas.drawRect(centerX, centerY, centerX + f2, centerY + f3, paint);
        }
        Paint.Style style2 = Paint.Style.STROKE;
        paint.setStyle(style2);
        // The stroke is at least one pixel, so the outline stays visible at scales below 1.
        paint.setStrokeWidth(Math.max(1.0f, f));
        paint.setColor(this.checked ? -1005520 : -10723495);
        // The rectangle is inset by half the stroke because a stroke is centred on its path. This
        // keeps the outline inside the track area.
        float strokeWidth = paint.getStrokeWidth() / 2.0f;
        canvas.drawRect(centerX + strokeWidth, centerY + strokeWidth, (centerX + f2) - strokeWidth, (centerY + f3) - strokeWidth, paint);
        paint.setStyle(style);
        paint.setColor(this.checked ? -10870 : -9276050);
        float f4 = 16.0f * f;
        // With scale 2 the track is 80 wide and the knob 32, so the checked knob's left edge is
        // centerX + 80 - 8 - 32 = centerX + 40.
        float f5 = ((centerX + f2) - (f * 4.0f)) - f4;
        if (!this.checked) {
            f5 = centerX + (f * 4.0f);
        }
        float f6 = centerY + (f * 4.0f);
        canvas.drawRect(f5, f6, f5 + f4, f6 + f4, paint);
    }

    @Override // android.graphics.drawable.Drawable
    public final int getIntrinsicHeight() {
        return Math.round(this.scale * 24.0f);
    }

    @Override // android.graphics.drawable.Drawable
    public final int getIntrinsicWidth() {
        return Math.round(this.scale * 40.0f);
    }

    @Override // android.graphics.drawable.Drawable
    public final int getOpacity() {
        // Translucent, because the unchecked track has no fill and shows what lies behind it.
        return PixelFormat.TRANSLUCENT;
    }

    @Override // android.graphics.drawable.Drawable
    public final boolean isStateful() {
        return true;
    }

    @Override // android.graphics.drawable.Drawable
    public final boolean onStateChange(int[] iArr) {
        boolean z = false;
        for (int i : iArr) {
            // If the checked state appears anywhere in the set, the knob switches to the checked side.
            if (i == android.R.attr.state_checked) {
                z = true;
            }
        }
        // Returning false when nothing changed avoids a redraw.
        if (z == this.checked) {
            return false;
        }
        this.checked = z;
        invalidateSelf();
        return true;
    }

    @Override // android.graphics.drawable.Drawable
    public final void setAlpha(int i) {
        this.paint.setAlpha(i);
    }

    @Override // android.graphics.drawable.Drawable
    public final void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }
}
