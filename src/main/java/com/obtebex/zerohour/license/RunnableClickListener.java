/*
 * Runs an action given by the caller on every click. actionId picks a switch branch, but each
 * branch, and the code after the switch, runs the same action once.
 */
package com.obtebex.zerohour.license;

public final class RunnableClickListener implements android.view.View.OnClickListener {
    public final java.lang.Runnable action;
    public final byte actionId;

    public RunnableClickListener(java.lang.Runnable action, byte actionId) {
        this.actionId = actionId;
        this.action = action;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (actionId) {
        case 1: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            action.run();
            return;
} case 2: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            action.run();
            return;
} case 3: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            action.run();
            return;
} case 4: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            action.run();
            return;
} case 5: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            action.run();
            return;
} }

        // Reached for id 0 and for any id above 5 or below 0, such as 7, because no case returned;
        // the action still runs exactly once.
        action.run();
        return;
    }
}
