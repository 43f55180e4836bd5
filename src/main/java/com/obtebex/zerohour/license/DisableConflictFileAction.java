/*
 * Disables one conflicting game file in three stages that share this class, selected by type.
 * Stage 0 starts a named background thread running stage 1. Stage 1 calls
 * GameFileScanner.disableFile off the main thread and posts a LicenseTask2 with the outcome to the
 * activity's main handler. Stage 2 runs on the main thread and reports a result.
 * DisableHotkeyArchiveAction also posts stage 2, with fileName holding the file that could not be
 * disabled, or null when none failed.
 */
package com.obtebex.zerohour.license;

import android.view.animation.PathInterpolator;

public final class DisableConflictFileAction implements Runnable {
    public final byte type;
    public final LicenseActivity activity;
    public final String fileName;
    public final String directory;
    public final Runnable onDone;

    public DisableConflictFileAction(LicenseActivity licenseActivity, String str, String str2, Runnable runnable, byte i) {
        this.type = i;
        this.activity = licenseActivity;
        this.fileName = str;
        this.directory = str2;
        this.onDone = runnable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                LicenseActivity licenseActivity = this.activity;
                String str = this.fileName;
                String str2 = this.directory;
                Runnable runnable = this.onDone;
                PathInterpolator pathInterpolator = LicenseActivity.STANDARD_EASING;
                // The file work must not block the UI thread, so the same fields are handed to a
                // new type 1 instance that runs on its own thread.
                new Thread(new DisableConflictFileAction(licenseActivity, str, str2, runnable, (byte) 1), "zf-base-ini-off").start();
                return;
            case 1:
                LicenseActivity licenseActivity2 = this.activity;
                String str3 = this.fileName;
                String str4 = this.directory;
                Runnable runnable2 = this.onDone;
                PathInterpolator pathInterpolator2 = LicenseActivity.STANDARD_EASING;
                // Any non-null return from disableFile counts as success.
                boolean z = GameFileScanner.disableFile(str3, str4) != null;
                licenseActivity2.mainHandler.post(new LicenseTask2(licenseActivity2, z, str3, str4, runnable2));
                return;
            default:
                LicenseActivity licenseActivity3 = this.activity;
                Runnable runnable3 = this.onDone;
                PathInterpolator pathInterpolator3 = LicenseActivity.STANDARD_EASING;
                // The activity may have closed while the background work ran. In that case nothing
                // is shown and onDone is not run.
                if (licenseActivity3.isFinishing()) {
                    return;
                }
                LicenseActivity licenseActivity4 = this.activity;
                String str5 = this.fileName;
                // A non-null fileName names a file that stayed in place, so a warning card asks
                // the user to move it by hand and shows its shortened directory/fileName path.
                if (str5 != null) {
                    String title = licenseActivity4.russian ? "Не получилось отключить" : "Couldn't turn it off";
                    String str6 = this.directory;
                    licenseActivity4.showMessageCard("warning", -2534577, title, licenseActivity4.russian ? Strings.concat("Переименуйте или уберите файл сами (например, в «Файлах»): ", licenseActivity4.shortenStoragePath(str6 + "/" + str5)) : Strings.concat("Rename or move the file yourself (for example, in Files): ", licenseActivity4.shortenStoragePath(str6 + "/" + str5)), licenseActivity4.russian ? "Закрыть" : "Close", licenseActivity4.russian ? "Помощь" : "Help", new ActionRunnable(licenseActivity4, (byte) 3), null);
                    return;
                }
                // onDone runs only on this success path, after the snackbar confirms.
                licenseActivity4.showSnackbar(licenseActivity4.russian ? "Горячие клавиши отключены" : "Hotkeys turned off", "check_circle", -8402566);
                runnable3.run();
                return;
        }
    }
}
