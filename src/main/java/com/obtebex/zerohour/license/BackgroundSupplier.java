package com.obtebex.zerohour.license;

import java.util.function.Supplier;

/** Supplies the panel background. */
public final class BackgroundSupplier implements Supplier<Object> {
    public final float strokeWidth;
    public final float radius;

    public BackgroundSupplier(float strokeWidth, float radius) {
        this.strokeWidth = strokeWidth;
        this.radius = radius;
    }

    @Override
    public Object get() {
        // Builds a new background on every call, with fixed colours and the stored stroke and radius.
        return new RoundedRectDrawable(-12767726, -1005520, strokeWidth, radius, 0);
    }
}
