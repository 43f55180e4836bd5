package com.obtebex.zerohour.license;

import java.util.function.Supplier;

/** Supplies the panel background. */
public final class BackgroundSupplier implements Supplier<Object> {
    public final float width;
    public final float height;

    public BackgroundSupplier(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public Object get() {
        // Builds a new background on every call, with fixed colours and the stored size.
        return new RoundedRectDrawable(-12767726, -1005520, width, height, 0);
    }
}
