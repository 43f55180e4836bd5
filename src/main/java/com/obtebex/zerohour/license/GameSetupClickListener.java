/*
 * Handles a click that either saves and confirms a chosen engine or passes a folder-setup request
 * on, depending on which constructor built the listener. The constructor taking a LicenseRequest
 * sets mode 1, and the one taking a boolean array sets mode 0. payload holds either object and is
 * cast back according to mode, so each mode must stay paired with its payload type.
 */
package com.obtebex.zerohour.license;

public final class GameSetupClickListener implements android.view.View.OnClickListener {
    public final byte mode;
    public final LicenseActivity activity;
    public final java.lang.Object payload;
    public final java.lang.String path;
    public final boolean flag;

    public GameSetupClickListener(LicenseActivity activity, boolean flag, LicenseRequest payload, java.lang.String path) {
        mode = 1;
        this.activity = activity;
        this.flag = flag;
        this.payload = payload;
        this.path = path;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (mode) {
        case 0: {
            boolean[] showFirst = (boolean[]) payload;
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            // showFirst[0] is read at click time, so a value changed after construction decides
            // whether the default engine is saved.
            if (showFirst[0]) ZeroFrontSupport.setDefaultEngine(path, activity);
            activity.removeOverlay();
            activity.showMinimizeWarning(path, flag);
        } return;
        default: {
            LicenseRequest request = (LicenseRequest) payload;
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            // overlayClosedAction is cleared on both mode-1 paths, before the result is shown or
            // setup is started.
            activity.overlayClosedAction = null;
            // With flag true, the request is presented directly and SetupActivity is not started.
            if (flag) {
                activity.presentEngineResult(request, true);
                return;
            }
            // pendingFolderRequest is stored before SetupActivity starts. The target is named by a
            // string, with "set_game" and the path passed as extras.
            activity.pendingFolderRequest = activity.withCurrentGamePath(request);
            activity.removeOverlay();
            android.content.Intent setup = new android.content.Intent();
            setup.setClassName(activity, "com.obtebex.zerohour.SetupActivity");
            setup.putExtra("zf_action", "set_game");
            setup.putExtra("zf_path", path);
            activity.startActivity(setup);
        } return;
        }
    }

    public GameSetupClickListener(LicenseActivity activity, boolean[] showFirst, java.lang.String engine, boolean z) {
        // Here path holds the engine name, which is later passed to setDefaultEngine and
        // showMinimizeWarning.
        mode = 0;
        this.activity = activity;
        this.payload = showFirst;
        this.path = engine;
        this.flag = z;
    }
}
