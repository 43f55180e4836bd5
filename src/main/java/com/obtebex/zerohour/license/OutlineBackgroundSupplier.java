package com.obtebex.zerohour.license;

import java.util.function.Supplier;

/**
 * The resting background of an outline button: the given fill inside the muted border the
 * palette uses for outlines (0xFF343B36).
 */
public final class OutlineBackgroundSupplier implements Supplier<Object> {
    public final int fillColor;
    public final float strokeWidth;
    public final float radius;

    public OutlineBackgroundSupplier(int fillColor, float strokeWidth, float radius) {
        this.fillColor = fillColor;
        this.strokeWidth = strokeWidth;
        this.radius = radius;
    }

    @Override
    public Object get() {
        return new RoundedRectDrawable(fillColor, 0xFF343B36, strokeWidth, radius, 0);
    }
}
