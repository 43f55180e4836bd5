package com.obtebex.zerohour.license;

import java.util.function.Supplier;

/** Supplies a fill background, orange when active and grey otherwise. */
public final class FillPainter implements Supplier<Object> {
    public final boolean active;
    public final float strokeWidth;
    public final float radius;

    public FillPainter(boolean active, float strokeWidth, float radius) {
        this.active = active;
        this.strokeWidth = strokeWidth;
        this.radius = radius;
    }

    @Override
    public Object get() {
        // Only the second colour depends on active. The stroke, radius and other arguments stay
        // fixed, and each call builds a new object.
        return new RoundedRectDrawable(-14933730, active ? -1005520 : -13354186, strokeWidth, radius, 0);
    }
}
