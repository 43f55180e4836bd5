/*
 * Routes a click to one of six actions picked by the action byte, each using the stored string
 * value. The actions are: unzip the file at value on a background thread, show the main screen
 * with a back action bound to value, copy value to the clipboard, open a renewal link ending in
 * value, open value as a link, or launch setup with value. All state lives in the owning
 * LicenseActivity, whose fields this listener reads and sets.
 */
package com.obtebex.zerohour.license;

import android.view.View;
import android.view.animation.PathInterpolator;

import java.io.File;

public final class ActionClickListener implements View.OnClickListener {
    public final LicenseActivity activity;
    public final String value;
    public final byte action;

    public ActionClickListener(LicenseActivity activity, String value, byte action) {
        this.action = action;
        this.activity = activity;
        this.value = value;
    }

    @Override
	public void onClick(View view) {
        switch (this.action) {
            case 0: {
                LicenseActivity activity = this.activity;
                String path = this.value;
                PathInterpolator standardEasing = LicenseActivity.STANDARD_EASING;
                // The extracting flag is set before the thread starts, so a second tap during an
                // unzip returns here instead of starting another thread.
                if (activity.extracting) return;
                File source = new File(path);
                activity.extracting = true;
                activity.statusMessage = activity.russian ? "Готовим распаковку…" : "Preparing…";
                // retryAction runs only after extracting and statusMessage are set, so it sees the
                // preparing state.
                activity.retryAction.run();
                new Thread(new LicenseTask4(activity, source, (byte) 3), "zf-unzip").start();
                return;
            }
            case 1: {
                LicenseActivity activity = this.activity;
                String destination = this.value;
                PathInterpolator standardEasing = LicenseActivity.STANDARD_EASING;
                Runnable goNetworkCheck = new LicenseTask(activity, destination, (byte) 3);
                activity.showMain(null);
                // backAction is assigned after showMain(null) returns, so the network-check task
                // built here is what stays as the back action.
                activity.backAction = goNetworkCheck;
                return;
            }
            case 2: {
                PathInterpolator standardEasing = LicenseActivity.STANDARD_EASING;
                this.activity.copyToClipboard("key", this.value);
                return;
            }
            case 3: {
                PathInterpolator standardEasing = LicenseActivity.STANDARD_EASING;
                this.activity.openUrl("https://telegram.me/example_support_bot?start=renew_".concat(this.value));
                return;
            }
            case 4: {
                PathInterpolator standardEasing = LicenseActivity.STANDARD_EASING;
                this.activity.openUrl(this.value);
                return;
            }
            // Any action byte other than 0 to 4 launches setup with the fixed key set_game and the
            // stored value.
            default: {
                PathInterpolator standardEasing = LicenseActivity.STANDARD_EASING;
                this.activity.launchSetup("set_game", this.value);
            }
        }
    }
}
