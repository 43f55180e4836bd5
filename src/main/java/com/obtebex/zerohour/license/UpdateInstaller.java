/*
 * Starts a background APK download and later hands the downloaded file to the system package
 * installer. Download state lives in static fields of FileUtils, shared with the ApkDownloader
 * thread and guarded by the FileUtils class lock. installUpdate proceeds only once that state is
 * READY and the file exists. Both entry points check the install-unknown-apps permission and show
 * a notice on the activity when it is missing.
 */
package com.obtebex.zerohour.license;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;

public final class UpdateInstaller {
    public final LicenseActivity activity;

    public UpdateInstaller(LicenseActivity activity) {
        this.activity = activity;
    }

    public final void startDownload() {
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            activity.showInstallPermissionNotice();
            return;
        }
        activity.installWhenReady = true;
        SharedPreferences p = activity.getApplicationContext().getSharedPreferences("gzh_lic", Context.MODE_PRIVATE);
        // The download URL can be overridden through the "upd_apk" preference; otherwise a fixed
        // default is used.
        String url = p.getString("upd_apk", "https://updates.example/download/app.apk");
        // The version is the larger of the activity's latest version and a fixed floor, and it
        // tags the download so that a finished file is reused only for the same version.
        long version = Math.max(activity.latestVersion, 202611061602L);
        synchronized (FileUtils.class) {
            if (FileUtils.state == 1) return; // already running
            Context ctx = activity.getApplicationContext();
            // Reusing a finished file skips the download but still posts a state change so
            // listeners refresh.
            if (FileUtils.state == FileUtils.READY && FileUtils.apkFile != null
                    && FileUtils.apkFile.isFile() && FileUtils.downloadedVersion == version) {
                FileUtils.postStateChange(); // already downloaded for this version
                return;
            }
            // The counters are reset and the version is recorded under the lock before the thread
            // starts, so a second call sees state 1 and returns.
            FileUtils.state = 1;
            FileUtils.downloadedBytes = 0L;
            FileUtils.totalBytes = 0L;
            FileUtils.progress = 0;
            FileUtils.downloadedVersion = version;
            FileUtils.cancelRequested = false;
            FileUtils.postStateChange();
            new Thread(new ApkDownloader(ctx, url, version), "zf-update").start();
        }
    }

    public final void installUpdate() {
        File apk = FileUtils.apkFile;
        if (FileUtils.state == FileUtils.READY && apk != null && apk.isFile()
                && activity.getPackageManager().canRequestPackageInstalls()) {
            Uri uri = ZeroFrontSupport.getShareUri(activity, apk);
            if (uri != null) {
                try {
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(uri, "application/vnd.android.package-archive");
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(install);
                    return;
                } catch (Throwable t) {
                    // installer handoff failed — fall through to a notice
                }
            }
        }
        // Every failure above ends here, including a non-READY state, a missing file, a null share
        // URI or an exception from startActivity; a missing permission is reported before the
        // generic warning.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            activity.showInstallPermissionNotice();
        } else {
            activity.showSnackbar(activity.russian
                            ? "Не удалось открыть установщик — скачайте обновление заново."
                            : "Could not open the installer — download the update again.", "warning",
                    0xFFD9534F);
        }
    }
}
