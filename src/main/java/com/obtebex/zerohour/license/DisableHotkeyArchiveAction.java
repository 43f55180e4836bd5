/*
 * Turns off a list of hotkey files on a background thread and reports the outcome on the main
 * thread. The two constructors differ only in argument order, and that order selects the type.
 * Type 0 starts a named thread running a type 1 instance with the same fields. Type 1 disables the
 * files in list order and then posts a type 2 DisableConflictFileAction to the activity's main
 * handler.
 */
package com.obtebex.zerohour.license;

import android.view.animation.PathInterpolator;

import java.util.ArrayList;

public final class DisableHotkeyArchiveAction implements Runnable {
    public final byte type;
    public final LicenseActivity activity;
    public final String path;
    public final ArrayList files;
    public final Runnable onDone;

    public DisableHotkeyArchiveAction(LicenseActivity licenseActivity, String str, ArrayList arrayList, Runnable runnable) {
        this.type = (byte) 0;
        this.activity = licenseActivity;
        this.path = str;
        this.files = arrayList;
        this.onDone = runnable;
    }

    public DisableHotkeyArchiveAction(LicenseActivity licenseActivity, ArrayList arrayList, String str, Runnable runnable) {
        this.type = (byte) 1;
        this.activity = licenseActivity;
        this.files = arrayList;
        this.path = str;
        this.onDone = runnable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        byte b = this.type;
        ArrayList<String> files = this.files;
        switch (b) {
            case 0:
                LicenseActivity licenseActivity = this.activity;
                String str = this.path;
                Runnable runnable = this.onDone;
                PathInterpolator pathInterpolator = LicenseActivity.STANDARD_EASING;
                // The list reference itself is handed to the worker thread, so it must not be
                // changed while that thread runs.
                new Thread(new DisableHotkeyArchiveAction(licenseActivity, files, str, runnable), "zf-hotkeys-off").start();
                return;
            default:
                LicenseActivity licenseActivity2 = this.activity;
                Runnable runnable2 = this.onDone;
                PathInterpolator pathInterpolator2 = LicenseActivity.STANDARD_EASING;
                int size = files.size();
                String path = this.path;
                int i = 0;
                String str2 = null;
                // Stops at the first file that could not be disabled
                while (true) {
                    if (i < size) {
                        String str3 = (String) files.get(i);
                        // A null return from disableFile marks a failure. The loop records that
                        // name and stops, so later files in the list are left untouched.
                        if (GameFileScanner.disableFile(path, str3) == null) {
                            str2 = str3;
                            break;
                        }
                        i++;
                    } else {
                        break;
                    }
                }
                // str2 is still null when every file was disabled or the list was empty, and stage
                // 2 treats that as success.
                licenseActivity2.mainHandler.post(new DisableConflictFileAction(licenseActivity2, str2, path, runnable2, (byte) 2));
                return;
        }
    }
}
