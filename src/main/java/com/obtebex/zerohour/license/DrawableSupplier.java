/*
 * Supplies background drawables by type code for the ripple selectors, returning either null or a
 * new RoundedRectDrawable with shape code 2 in a fixed colour. Each get call builds a fresh
 * drawable, which matters because createRipple calls get on the same supplier twice.
 */
package com.obtebex.zerohour.license;

import java.util.function.Supplier;

public final class DrawableSupplier implements Supplier {
    public final byte type;

    public DrawableSupplier(byte type) {
        this.type = type;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        switch (this.type) {
            case 0:
                // Returning null lets the caller substitute its own layer, as createRipple does
                // for its focused and default entries.
                return null;
            case 1:
                return new RoundedRectDrawable(-14933730, 0, 0.0f, 0.0f, 2);
            case 2:
                return null;
            case 3:
                return new RoundedRectDrawable(-14933730, 0, 0.0f, 0.0f, 2);
            case 4:
                return new RoundedRectDrawable(-14933730, 0, 0.0f, 0.0f, 2);
            case 5:
                return new RoundedRectDrawable(-14016756, 0, 0.0f, 0.0f, 2);
            case 6:
                return null;
            case 7:
                return null;
            case 8:
                return new RoundedRectDrawable(-14933730, 0, 0.0f, 0.0f, 2);
            case 9:
                return null;
            case 10:
                // Type 10 is the only one whose colour is derived: withAlpha scales the base
                // colour's alpha by 0.6.
                return new RoundedRectDrawable(StateHolder.withAlpha(0.6f, -15789551), 0, 0.0f, 0.0f, 2);
            case 11:
                return null;
            case 12:
                return new RoundedRectDrawable(-14933730, 0, 0.0f, 0.0f, 2);
            case 13:
                return null;
            case 14:
                return new RoundedRectDrawable(-14933730, 0, 0.0f, 0.0f, 2);
            case 15:
                return null;
            case 16:
                return new RoundedRectDrawable(-14933730, 0, 0.0f, 0.0f, 2);
            case 17:
                return null;
            case 18:
                return new RoundedRectDrawable(-14933730, 0, 0.0f, 0.0f, 2);
            case 19:
                return null;
            case 20:
                return new RoundedRectDrawable(-14933730, 0, 0.0f, 0.0f, 2);
            case 21:
                return null;
            default:
                // Codes not listed, including negative bytes, get the same drawable as types 1, 3
                // and 4.
                return new RoundedRectDrawable(-14933730, 0, 0.0f, 0.0f, 2);
        }
    }
}
