/*
 * Builds a new rounded-rectangle card background on each get call, with the stroke width and
 * corner radius fixed at construction.
 */
package com.obtebex.zerohour.license;

import android.view.animation.PathInterpolator;

import java.util.function.Supplier;

/** Фон карточки: у выделенной — акцентная рамка. */
public final class GradientBackgroundSupplier implements Supplier {
    public final LicenseActivity activity;
    public final boolean highlighted;
    public final float strokeWidth;
    public final float radius;

    public GradientBackgroundSupplier(LicenseActivity activity, boolean highlighted, float strokeWidth, float radius) {
        this.activity = activity;
        this.highlighted = highlighted;
        this.strokeWidth = strokeWidth;
        this.radius = radius;
    }

    @Override
    public final Object get() {
        PathInterpolator ANIM = LicenseActivity.STANDARD_EASING;
        // Highlighted cards get the accent stroke plus a 3 dp shadow in the same color;
        // shadowColor and the shadow paint are both set.
        if (highlighted) {
            RoundedRectDrawable r = new RoundedRectDrawable(0xFF241C0E, 0xFFF0A830, strokeWidth, radius, 0);
            float shadowHeight = activity.ui.dp(3);
            r.shadowColor = 0xFFF0A830;
            r.shadowPaint.setColor(0xFFF0A830);
            r.shadowHeight = shadowHeight;
            return r;
        }
        // Unselected cards use a neutral fill and stroke with no shadow.
        return new RoundedRectDrawable(0xFF161A18, 0xFF343B36, strokeWidth, radius, 0);
    }
}
