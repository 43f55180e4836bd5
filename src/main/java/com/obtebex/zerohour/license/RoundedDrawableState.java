/*
 * Rebuilds a fresh drawable from a source drawable. Kind 0 copies a RoundedRectDrawable's colors,
 * stroke, radius, style, shadow, intrinsic and thumb sizes, and alpha. Any other kind makes a new
 * BarDrawable of the same height.
 */
package com.obtebex.zerohour.license;

import android.graphics.drawable.Drawable;

public final class RoundedDrawableState extends Drawable.ConstantState {
    public final byte kind;
    public final Drawable drawable;

    public RoundedDrawableState(Drawable drawable, byte kind) { super(); this.kind = kind; this.drawable = drawable; }

    @Override
    public int getChangingConfigurations() {
        // Returning 0 means no configuration change makes this shared state stale.
        return 0;
    }

    @Override
    public Drawable newDrawable() {
        switch (kind) {
        case 0:
            RoundedRectDrawable src = (RoundedRectDrawable) drawable;
            RoundedRectDrawable copy = new RoundedRectDrawable(src.fillColor, src.strokeColor,
                    src.strokeWidth, src.mRadius, src.style);
            // The shadow is copied only when it has height; otherwise the copy keeps its zero
            // defaults.
            if (src.shadowHeight > 0f) {
                copy.shadowColor = src.shadowColor;
                copy.shadowPaint.setColor(copy.shadowColor);
                copy.shadowHeight = src.shadowHeight;
            }
            copy.intrinsicWidth = src.intrinsicWidth;
            copy.intrinsicHeight = src.intrinsicHeight;
            copy.uncheckedSize = src.uncheckedSize;
            copy.checkedSize = src.checkedSize;
            // Alpha is applied last because setAlpha recomputes every paint's alpha, including the
            // shadow paint, from the copied colors.
            copy.setAlpha(src.mAlpha);
            return copy;
        default:
            return new BarDrawable(((BarDrawable) drawable).height);
        }
    }
}
