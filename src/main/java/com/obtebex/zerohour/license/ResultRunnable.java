/*
 * Runs handleSetupResult for a request, with flags[0] shared between runnables as a once-only
 * marker. Mode 0 always runs and sets the marker; any other mode runs only while the marker is
 * still false.
 */
package com.obtebex.zerohour.license;

public final class ResultRunnable implements java.lang.Runnable {
    public final byte mode;
    public final LicenseActivity activity;
    public final boolean[] flags;
    public final LicenseRequest request;
    public final boolean flag;

    public ResultRunnable(LicenseActivity activity, boolean[] flags, LicenseRequest request, boolean flag, byte mode) {
        this.mode = mode;
        this.activity = activity;
        this.flags = flags;
        this.request = request;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            // The marker is set before the call, so a runnable with a non-zero mode that shares
            // this array and runs afterwards does nothing.
            flags[0] = true;
            activity.handleSetupResult(request, flag);
        } return;
        default: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            // runs the request only if it has not run yet
            if (!flags[0]) {
                flags[0] = true;
                activity.handleSetupResult(request, flag);
            }
        } return;
        }
    }
}
