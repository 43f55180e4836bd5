/*
 * Copies the window's inset sizes into the activity's four inset fields on each insets pass, then
 * has the activity resize its layout. On API 30 and later, display cutouts and the keyboard are
 * counted; on older releases, the system window insets are read.
 */
package com.obtebex.zerohour.license;

public final class InsetsListener implements android.view.View.OnApplyWindowInsetsListener {
    public final LicenseActivity activity;

    public InsetsListener(LicenseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final android.view.WindowInsets onApplyWindowInsets(android.view.View view, android.view.WindowInsets insets) {
        android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
        android.graphics.Insets bars;
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            bars = insets.getInsets(android.view.WindowInsets.Type.systemBars() | android.view.WindowInsets.Type.displayCutout());
            android.graphics.Insets ime = insets.getInsets(android.view.WindowInsets.Type.ime());
            activity.topInset = bars.top;
            // The larger of the system bars and the keyboard wins; for example, bars.bottom 48 and
            // ime.bottom 300 give 300.
            activity.bottomInset = Math.max(bars.bottom, ime.bottom);
            // The side insets go to leftInset and rightInset.
            activity.leftInset = bars.left;
            activity.rightInset = bars.right;
        } else {
            activity.topInset = insets.getSystemWindowInsetTop();
            activity.bottomInset = insets.getSystemWindowInsetBottom();
            activity.leftInset = insets.getSystemWindowInsetLeft();
            activity.rightInset = insets.getSystemWindowInsetRight();
        }
        activity.updateLayoutHeights();
        // The insets are returned unchanged, so they are not consumed here.
        return insets;
    }
}
