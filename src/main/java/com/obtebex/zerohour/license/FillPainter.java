package com.obtebex.zerohour.license;

import java.util.function.Supplier;

/** Supplies a fill background, orange when active and grey otherwise. */
public final class FillPainter implements Supplier<Object> {
    public final boolean active;
    public final float width;
    public final float height;

    public FillPainter(boolean active, float width, float height) {
        this.active = active;
        this.width = width;
        this.height = height;
    }

    @Override
    public Object get() {
        // Only the second colour depends on active. The size and other arguments stay fixed, and
        // each call builds a new object.
        return new RoundedRectDrawable(-14933730, active ? -1005520 : -13354186, width, height, 0);
    }
}
