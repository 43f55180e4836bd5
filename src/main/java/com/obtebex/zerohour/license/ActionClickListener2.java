/*
 * Maps a click to one LicenseActivity operation chosen by the byte actionId fixed at construction,
 * so a single listener class serves many buttons on the license screens. Each branch calls into
 * the activity, which holds the screen state. Most branches make one call, while a few chain
 * steps, hand work to ActionRunnable, read shared preferences or start another activity by class
 * name. Ids without a case, including negative ones, take the default branch.
 */
package com.obtebex.zerohour.license;

public final class ActionClickListener2 implements android.view.View.OnClickListener {
    public final byte actionId;
    public final LicenseActivity activity;

    public ActionClickListener2(LicenseActivity activity, byte actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (actionId) {
        case 0: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            activity.showAccessSheet();
            return;
} case 1: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            // The overlay is removed before the settings panel is shown; GameSetupClickListener
            // uses the same order before it moves to its next step.
            activity.removeOverlay();
            activity.showSettingsPanel();
            return;
} case 2: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            activity.dismissOverlay();
            return;
} case 3: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            // The activity's archivePath field is copied to the clipboard with the label "device
            // id"; the label and the copied value are passed separately.
            activity.copyToClipboard("device id", activity.archivePath);
            return;
} case 4: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            // The engine is resolved by ZeroFrontSupport.resolveDefaultEngine at click time, so a
            // default saved after this listener was built is used; the last argument is 2, where
            // CheckResultSupplier passes 0.
            activity.showModPicker(new LicenseRequest(false, ZeroFrontSupport.resolveDefaultEngine(activity), false, null, 2));
            return;
} case 5: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            activity.showFirstRunPicker(false);
            return;
} case 6: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            // Ids 6, 8, 15 and 21 open the same support address, and id 16 opens it with a start
            // parameter.
            activity.openUrl("https://telegram.me/example_helpdesk");
            return;
} case 7: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            // Ids 7 and 11 make the same call.
            activity.checkSubscription(true);
            return;
} case 8: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            activity.openUrl("https://telegram.me/example_helpdesk");
            return;
} case 9: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            activity.dismissOverlay();
            return;
} case 10: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            activity.hideSnackbar();
            return;
} case 11: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            activity.checkSubscription(true);
            return;
} case 12: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            activity.showMain(null);
            return;
} case 13: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            // paste a key from the clipboard into the key field
            String key = activity.readClipboardKey(true);
            if (key == null) {
                // Shown when readClipboardKey returns null; the second argument is the same colour
                // value StatusConsumer uses for its warning icon.
                activity.setProgressMessage(activity.russian
                        ? "В буфере нет ключа вида ZF-XXXX-XXXX-XXXX. Скопируйте его из бота и вернитесь сюда."
                        : "There is no key like ZF-XXXX-XXXX-XXXX in the clipboard. Copy it from the bot and come back.", -2534577);
            } else {
                if (activity.callsignField != null) {
                    activity.callsignField.setText(key);
                    // Puts the caret after the pasted key; for a 17-character key of the form
                    // ZF-XXXX-XXXX-XXXX, the selection ends at 17.
                    activity.callsignField.setSelection(activity.callsignField.length());
                    if (activity.progressText != null) {
                        // The status text is hidden and the field background is
                        // reapplied with false once a key has been pasted.
                        activity.progressText.setVisibility(android.view.View.GONE);
                        activity.ui.applyEditBackground(activity.callsignField, false);
                    }
                }
                // pageLayout is hidden whenever a key was read, even when callsignField is null.
                if (activity.pageLayout != null) activity.pageLayout.setVisibility(android.view.View.GONE);
            }
            return;
} case 14: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            activity.buildSetupScreen(false);
            return;
} case 15: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            activity.openUrl("https://telegram.me/example_helpdesk");
            return;
} case 16: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            activity.openUrl("https://telegram.me/example_helpdesk?start=files");
            return;
} case 17: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            activity.openUrl(HelpDialog.guideUrl(activity));
            return;
} case 18: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            // The runnable with id 21 is not run here. It is stored in backAction after showMain
            // returns, so Back goes to the setup screen again.
            ActionRunnable action = new ActionRunnable(activity, (byte) 21);
            activity.showMain(null);
            activity.backAction = action;
            return;
} case 19: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            // ActionRunnable id 11 runs on a new thread, not on the UI thread that delivers the
            // click.
            new Thread(new ActionRunnable(activity, (byte) 11)).start();
            return;
} case 20: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            // Reads "upd_apk" from the private "gzh_lic" preferences, the same file
            // NickTextWatcher writes; the built-in download address is used only when that key is
            // absent.
            String url = activity.getApplicationContext().getSharedPreferences("gzh_lic", 0).getString("upd_apk", "https://api.site.example/download/App.apk");
            activity.openUrl(url);
            return;
} case 21: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            activity.openUrl("https://telegram.me/example_helpdesk");
            return;
} case 22: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            // startScan(true) runs before retryAction, and retryAction must already be set or
            // run() throws NullPointerException.
            activity.startScan(true);
            activity.retryAction.run();
            return;
} case 23: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            HelpDialog.show(activity, false);
            return;
} case 24: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            activity.buildSetupScreen(true);
            return;
} case 25: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            // Ids 25 and 26 open the same site address.
            activity.openUrl("https://site.example");
            return;
} case 26: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            activity.openUrl("https://site.example");
            return;
} case 27: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            android.content.Intent intent = new android.content.Intent();
            intent.setClassName(activity, "com.obtebex.zerohour.GeneralsOnlineActivity");
            // The target activity is named by a string, as SetupActivity is in
            // GameSetupClickListener, so no class reference is needed here.
            activity.startActivity(intent);
            return;
} case 28: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            activity.showAccessSheet();
            return;
} default: {
            android.view.animation.PathInterpolator easing = LicenseActivity.STANDARD_EASING;
            // Any id without a case, such as 29 or -1, ends here and acts like id 5.
            activity.showFirstRunPicker(false);
            return;
}
        }
    }
}
