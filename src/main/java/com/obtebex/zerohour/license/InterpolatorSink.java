package com.obtebex.zerohour.license;

import android.view.animation.PathInterpolator;

import java.util.function.IntConsumer;

/**
 * IntConsumer that ignores its value and only reads LicenseActivity's shared interpolator.
 */
public final class InterpolatorSink implements IntConsumer {
    /**
     * The int is ignored. Reading the static field initialises LicenseActivity if that has not
     * happened yet.
     */
    public final void accept(int value) {
        PathInterpolator interpolator = LicenseActivity.STANDARD_EASING;
    }
}
