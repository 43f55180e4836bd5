/*
 * Refreshes the activity's clipboard hint whenever the watched view gains focus; losing focus does
 * nothing.
 */
package com.obtebex.zerohour.license;

import android.view.View;
import android.view.animation.PathInterpolator;

public final class LicenseFocusListener implements View.OnFocusChangeListener {
    public final LicenseActivity activity;

    public LicenseFocusListener(LicenseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        PathInterpolator interpolator = LicenseActivity.STANDARD_EASING;
        if (hasFocus) {
            activity.refreshClipboardHint();
        }
    }
}
