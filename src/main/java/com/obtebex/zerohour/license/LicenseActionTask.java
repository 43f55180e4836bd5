/*
 * Runs one UI action against a LicenseActivity, chosen by a byte code; each run() executes a
 * single switch branch. The branches show screens, open links, switch language or start background
 * work. Instances are handed to the activity as runnables, and some branches create further
 * instances with other codes: 21 becomes the back action after the panel, and 20 is the LGPL
 * dialog's back button. Branches 18 and 19 use activity flags to avoid starting twice and run
 * their work on named threads. Branch 5 posts its scan result to the activity's main handler.
 */
package com.obtebex.zerohour.license;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class LicenseActionTask implements Runnable {
    /**
     * Code read by the switch in run(); 0 through 28 have branches, and every other byte value,
     * negatives included, falls to the default link.
     */
    public final byte action;
    public final LicenseActivity activity;

    public LicenseActionTask(LicenseActivity activity, byte action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        String licenseText;
        switch (action) {
            case 0:
                activity.showFirstRunPicker(false);
                break;
            case 1:
                // Proceeds only while screenState is 6, the activity is not finishing, and install
                // detection reports ready with the base present; detectInstall is called once for
                // each of the two checks.
                if (activity.screenState == 6
                        && !activity.isFinishing()
                        && LicenseActivity.detectInstall(activity).isReady()
                        && !activity.isBaseMissing(LicenseActivity.detectInstall(activity))) {
                    // pendingMessage is assigned before showHome is called.
                    activity.pendingMessage = activity.russian ? "Всё готово — можно играть" : "All set — ready to play";
                    activity.showHome();
                }
                break;
            case 2:
                activity.showFirstRunPicker(false);
                break;
            case 3:
                activity.showFfmpegNotice();
                break;
            case 4:
                activity.openUrl("https://github.com/example-dev/CnCGeneralsZH-Reforged");
                break;
            case 5:
                ScanResult report;
                // Any Throwable while reading falls back to an empty ScanResult, so the
                // follow-up task is always posted.
                try {
                    // The result, real or empty, is wrapped in a LicenseTask4 with code 2 and
                    // posted to mainHandler, so the follow-up runs on that handler's thread, not
                    // on the thread running this task.
                    report = ModScanner2.scanForGameFiles(activity);
                } catch (Throwable e) {
                    report = new ScanResult();
                }
                activity.mainHandler.post(new LicenseTask4(activity, report, (byte) 2));
                break;
            case 6:
                activity.openUrl("https://telegram.me/example_bot");
                break;
            case 7:
                activity.removeOverlay();
                // Back from the panel returns to the main screen through code 21. The back action
                // is assigned only after showMain runs.
                LicenseActionTask backTask = new LicenseActionTask(activity, (byte) 21);
                activity.showMain(null);
                activity.backAction = backTask;
                break;
            case 8:
                activity.removeOverlay();
                Intent intent = new Intent();
                // Launches the target by class name within this app's own package, with no extras
                // attached.
                intent.setClassName(activity, "com.obtebex.zerohour.GeneralsOnlineActivity");
                activity.startActivity(intent);
                break;
            case 9:
                // Copies archivePath under the label "device id"; return has the same effect as
                // break here because nothing follows the switch.
                activity.copyToClipboard("device id", activity.archivePath);
                return;
            case 10:
                activity.openUrl("https://site.example");
                break;
            case 11:
                activity.setRussian(true);
                break;
            case 12:
                activity.setRussian(false);
                break;
            case 13:
                UpdateCard updateCard = activity.updateCard;
                if (updateCard != null) {
                    // Rebuilds the card when its state differs from FileUtils.state, and otherwise
                    // only refreshes progress while both are 1. For example, card 0 with global 1
                    // rebuilds, both 1 updates progress, and both equal to any other value does
                    // nothing.
                    if (updateCard.state != FileUtils.state) {
                        updateCard.rebuild();
                    } else if (FileUtils.state == 1) {
                        updateCard.updateProgress();
                    }
                }
                // The flag is cleared before the install, so one arming installs once even
                // if this task is posted repeatedly.
                if (FileUtils.state == FileUtils.READY && activity.installWhenReady && !activity.isFinishing()) {
                    activity.installWhenReady = false;
                    activity.updateInstaller.installUpdate();
                }
                break;
            case 14:
                // Does nothing at all when the activity is finishing, has no root layout, or an
                // update is required.
                if (activity.isFinishing()
                        || activity.rootLayout == null
                        || LicenseGuard.isUpdateRequired(activity)) {
                    return;
                }

                if (!LicenseActivity.detectInstall(activity).isReady()) {
                    // The setup screen is rebuilt only outside state 6 and when a license is valid
                    // or needed, with state 7 passed in as true. The snackbar below is shown in
                    // every not-ready case.
                    if (activity.screenState != 6
                            && (LicenseGuard.isLicenseValid(activity) || LicenseGuard.needsLicense(activity))) {
                        activity.buildSetupScreen(activity.screenState == 7);
                    }

                    activity.showSnackbar(
                            activity.russian
                                    ? "Сначала укажите папки игры — ниже поиск по телефону"
                                    : "Set the game folders first — see the search below",
                            "info",
                            0xFFF0A830);

                } else if (LicenseGuard.isLicenseValid(activity)) {
                    activity.showFirstRunPicker(false);

                } else if (LicenseGuard.needsLicense(activity)) {
                    activity.showFirstRunPicker(true);
                }
                break;
            case 15:
                activity.removeOverlay();
                activity.showSettingsPanel();
                break;
            case 16:
                activity.removeOverlay();
                activity.openSetupActivity(null);
                break;
            case 17:
                String lgplText = activity.readAsset("zf_rf/licenses/ffmpeg-LGPL-2.1.txt");
                // When the asset cannot be read, the dialog body becomes the license URL instead
                // of its text.
                licenseText = lgplText != null ? lgplText : "https://www.gnu.org/licenses/old-licenses/lgpl-2.1.html";
                activity.showDialogCard(
                        "GNU LGPL 2.1",
                        licenseText,
                        true,
                        activity.russian ? "Назад" : "Back",
                        new LicenseActionTask(activity, (byte) 20));
                break;
            case 18:
                // The flag is set before the popup and thread are created, so a repeated press
                // cannot start a second preparation thread; nothing in this branch resets it.
                if (!activity.preparingReforged) {
                    activity.preparingReforged = true;
                    // Install state is detected on this thread and passed, together with the
                    // application context, to the PingTask that runs on the new thread.
                    LicenseStatus detectedState = LicenseActivity.detectInstall(activity);
                    Context appContext = activity.getApplicationContext();
                    String localizedMessage = activity.russian ? "Подготовка Reforged…" : "Preparing Reforged…";

                    LinearLayout loadingPopup = activity.ui.createRow();
                    loadingPopup.setPadding(activity.ui.dp(20), activity.ui.dp(18), activity.ui.dp(20), activity.ui.dp(18));
                    loadingPopup.setBackground(
                            new RoundedRectDrawable(
                                    0xFF1C211E,
                                    0xFF343B36,
                                    Math.max(1, activity.ui.dp(1)),
                                    activity.ui.dp(14),
                                    0));
                    loadingPopup.setElevation(activity.ui.dp(16));
                    // A clickable view consumes its touch events, so taps on the popup are not
                    // passed to views beneath it.
                    loadingPopup.setClickable(true);

                    ImageView loadingSpinner = activity.ui.createIcon(28, 0xFFF0A830, "progress_activity");
                    loadingPopup.addView(loadingSpinner);
                    StateHolder.startRotation(loadingSpinner);

                    TextView loadingLabel = activity.ui.createText(localizedMessage, 16.0F, 0xFFD6D3C8, Brand.display());
                    loadingLabel.setPadding(activity.ui.dp(16), 0, 0, 0);
                    // Width 0 with weight 1 gives the label the row width left after the spinner;
                    // -2 is WRAP_CONTENT for the height.
                    loadingPopup.addView(loadingLabel, new LinearLayout.LayoutParams(0, -2, 1.0F));
                    activity.showOverlay(loadingPopup, false);

                    Thread preparationThread =
                            new Thread(new PingTask(activity, appContext, detectedState), "zf-rf-prep");
                    preparationThread.start();
                }
                break;
            case 19:
                // Like preparingReforged, the flag blocks a second startup thread; it is set
                // before the thread starts.
                if (!activity.isStartingUp) {
                    activity.isStartingUp = true;
                    LicenseStatus startupInstall = LicenseActivity.detectInstall(activity);
                    Thread backgroundWork =
                            new Thread(
                                    new LicenseTask4(activity, startupInstall, (byte) 6),
                                    "zf-stray");
                    backgroundWork.start();
                }
                break;
            case 20:
                activity.showFfmpegNotice();
                break;
            case 21:
                activity.showHome();
                break;
            case 22:
                activity.applyDetectedPath(null, false);
                break;
            case 23:
                try {
                    // If no app handles the market URI, startActivity throws, and the web store
                    // page is opened through openUrl instead.
                    activity.startActivity(
                            new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=ru.zdevs.zarchiver")));
                } catch (Exception ex) {
                    activity.openUrl("https://play.google.com/store/apps/details?id=ru.zdevs.zarchiver");
                }
                break;
            case 24:
                HelpDialog.show(activity, false);
                break;
            case 25:
                HelpDialog.show(activity, false);
                break;
            case 26:
                activity.openUrl("https://telegram.me/example_bot?start=guide");
                break;
            case 27:
                activity.openUrl("https://telegram.me/example_bot?start=files");
                break;
            case 28:
                activity.openUrl("https://telegram.me/example_bot?start=files");
                break;
            default:
                // Codes 27 and 28 also open this same link.
                activity.openUrl("https://telegram.me/example_bot?start=files");
                break;
        }
    }
}
