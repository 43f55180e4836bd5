package com.obtebex.zerohour.license;

import java.util.function.Supplier;

/**
 * Supplies a RoundedRectDrawable in one of two colour schemes, selected by type.
 */
public final class ThemedViewFactory implements Supplier {
    public final byte type;
    public final float radius;
    public final int shadowHeight;

    /**
     * The argument is stored as shadowHeight. The actual colours are fixed per type.
     */
    public ThemedViewFactory(float radius, int shadowHeight, byte type) {
        this.type = type;
        this.radius = radius;
        this.shadowHeight = shadowHeight;
    }

    public final Object get() {
        switch (type) {
            case 0 -> {
                RoundedRectDrawable bg = new RoundedRectDrawable(0xFFF0A830, 0, 0f, radius, 0);
                // The colour goes on both the field and the paint so the two agree.
                bg.shadowColor = 0xFF8A5C12;
                bg.shadowPaint.setColor(0xFF8A5C12);
                bg.shadowHeight = shadowHeight;
                return bg;
            }

            default -> {
                RoundedRectDrawable bg = new RoundedRectDrawable(0xFFD9534F, 0, 0f, radius, 0);
                bg.shadowColor = 0xFF7A2A27;
                bg.shadowPaint.setColor(0xFF7A2A27);
                bg.shadowHeight = shadowHeight;
                return bg;
            }
        }
    }
}
