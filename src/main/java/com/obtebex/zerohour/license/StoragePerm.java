/*
 * Checks for broad storage access and, when it is missing, starts the request and returns false so
 * the caller can try again later. On API 30 and above it needs all-files access. It shows a
 * localized toast and opens the app-specific settings page, falling back to the general list if
 * that intent throws. Older versions request read and write storage permissions with request code
 * 7301, and the result arrives in the activity's permission callback.
 */
package com.obtebex.zerohour.license;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

public final class StoragePerm {

    public static boolean ensure(Activity activity) {
        if (Build.VERSION.SDK_INT >= 30) {
            if (!Environment.isExternalStorageManager()) {
                Toast.makeText(activity, ZeroFrontSupport.localized(activity,
                        "Разрешите «Доступ ко всем файлам» на следующем экране, затем вернитесь и снова выберите папку.",
                        "Allow all-files access on the next screen, then come back and pick the folder again."),
                        Toast.LENGTH_LONG).show();
                try {
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + activity.getPackageName())));
                } catch (Exception e) {
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                }
                return false;
            }
            return true;
        }
        // Only read access is checked here, but both permissions are requested together.
        if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) return true;
        activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7301);
        return false;
    }
}
