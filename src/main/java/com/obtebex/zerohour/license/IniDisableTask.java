/*
 * Performs one step picked by mode. Mode 0 stores the folder path as "folder_ack" in the "gzh_lic"
 * preferences and runs the callback at once. Mode 1 starts a thread that runs a copy of this task
 * in mode 2. Mode 2 finds the ini directory with GameFileScanner.findIniDir, renames it with a
 * ".off" suffix, and posts a LicenseRefreshTask with the result to activity.mainHandler. The file
 * work therefore stays off the caller's thread, and the outcome comes back through the main
 * handler.
 */
package com.obtebex.zerohour.license;

import java.io.File;

/** Acknowledges a game folder (mode 0) or renames its ini file to ".off" in the background (modes 1 and 2). */
public final class IniDisableTask implements Runnable {
    public final byte mode;
    public final LicenseActivity activity;
    public final String folderPath;
    public final Runnable callback;

    public IniDisableTask(LicenseActivity activity, String folderPath, Runnable callback, byte mode) {
        super();
        this.mode = mode;
        this.activity = activity;
        this.folderPath = folderPath;
        this.callback = callback;
    }

    @Override
    public void run() {
        byte mode = this.mode;
        String folderPath = this.folderPath;
        LicenseActivity activity = this.activity;
        Runnable callback = this.callback;
        switch (mode) {
        case 0:
            activity.getApplicationContext().getSharedPreferences("gzh_lic", 0).edit().putString("folder_ack", folderPath).apply();
            callback.run();
            break;
        case 1:
            new Thread(new IniDisableTask(activity, folderPath, callback, (byte) 2), "zf-ini-off").start();
            break;
        default:
            File dataDir = GameFileScanner.findIniDir(folderPath);
            File disabled = null;
            if (dataDir != null) {
                File target = new File(dataDir.getParentFile(), dataDir.getName() + ".off");
                int n = 2;
                // If "X.off" is taken, the loop tries "X.off2" through "X.off19". If all of those
                // exist, target still exists, so the rename is skipped and ok is false.
                while (target.exists() && n < 20) {
                    target = new File(dataDir.getParentFile(), dataDir.getName() + ".off" + n);
                    n++;
                }
                try {
                    if (!target.exists() && dataDir.renameTo(target)) disabled = target;
                } catch (SecurityException e) { disabled = null; }
            }
            // ok is false when no directory was found, every name was taken, or the rename failed
            // or was denied.
            final boolean ok = disabled != null;
            activity.mainHandler.post(new LicenseRefreshTask(activity, ok, folderPath, callback));
            break;
        }
    }
}
