/*
 * Draws a horizontal progress bar: a pill-shaped track across the bounds and, over it, a
 * pill-shaped fill from the left edge whose width follows the stored fraction.
 */
package com.obtebex.zerohour.license;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Rounded track with a rounded fill covering the given fraction of its width. */
public final class DividerDrawable extends Drawable {
    /**
     * Anti-aliasing smooths the rounded edges.
     */
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float progress;

    public DividerDrawable(float progress, int color) {
        // Clamped to 0..1, so 1.7 draws a full bar and -0.3 draws only the track.
        this.progress = Math.max(0.0f, Math.min(1.0f, progress));
        this.trackPaint.setColor(-14012372);
        this.progressPaint.setColor(color);
    }

    @Override
    public void draw(Canvas c) {
        RectF r = new RectF(getBounds());
        // Half the height as the corner radius makes both ends fully round.
        float radius = r.height() / 2.0f;
        c.drawRoundRect(r, radius, radius, this.trackPaint);
        if (this.progress > 0.0f) {
            float progressWidth = r.width() * this.progress;
            // The fill is never narrower than it is tall, so a tiny fraction still shows a round
            // dot: with 200x10 bounds and 0.02, width 4 grows to 10.
            RectF fill = new RectF(r.left, r.top, r.left + Math.max(r.height(), progressWidth), r.bottom);
            c.drawRoundRect(fill, radius, radius, this.progressPaint);
        }
    }

    @Override
    public void setAlpha(int a) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
