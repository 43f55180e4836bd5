/*
 * Runnable that stores a newly fetched latest version on the activity and reacts to it on screen.
 * It compares update availability before and after storing the version. It rebuilds the home
 * screen if the update-required status differs from the value given when the task was created. It
 * reruns the pending retry action when availability flipped, and it may show a one-time download
 * prompt whose confirm action is a BackgroundTask wrapping the activity's UpdateInstaller.
 */
package com.obtebex.zerohour.license;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Objects;

public final class UpdatePromptTask implements Runnable {
    public final LicenseActivity activity;
    public final long latestVersion;
    public final boolean updateRequired;

    public UpdatePromptTask(LicenseActivity activity, long latestVersion, boolean updateRequired) {
        this.activity = activity;
        this.latestVersion = latestVersion;
        this.updateRequired = updateRequired;
    }

    @Override
    public final void run() {
        // Read before the next line overwrites the field, so the later comparison sees the old
        // value.
        boolean wasUpdate = activity.latestVersion > 202611061601L;
        activity.latestVersion = latestVersion;
        // The version is stored even when the activity is finishing; only the screen work is
        // skipped.
        if (activity.isFinishing()) return;
        // A status change since this task was scheduled rebuilds the screen.
        boolean updateRequiredNow = LicenseGuard.isUpdateRequired(activity);
        if (updateRequired != updateRequiredNow) {
            activity.showHome();
            return;
        }
        // Whether an update exists has changed; re-run the pending action.
        boolean isUpdate = activity.latestVersion > 202611061601L;
        if (wasUpdate != isUpdate && activity.retryAction != null) activity.retryAction.run();
        // An update is available: ask once per version, and only on screens 7, 6 and 1.
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("gzh_lic", Context.MODE_PRIVATE);
        // "upd_asked" holds the last version prompted for, so any newer version asks again; with
        // the default of 0, the first qualifying version always passes.
        if (activity.latestVersion > 202611061601L
                && prefs.getLong("upd_asked", 0) < activity.latestVersion
                && !LicenseGuard.isUpdateRequired(activity)
                && (activity.screenState == 7 || activity.screenState == 6
                || activity.screenState == 1)) {
            // This is saved before the card is shown, so the prompt is not repeated even if the
            // user dismisses it.
            prefs.edit().putLong("upd_asked", activity.latestVersion).apply();
            UpdateInstaller installer = activity.updateInstaller;
            Objects.requireNonNull(installer);
            activity.showMessageCard("download", 0xFFF0A830,
                    (activity.russian ? "Вышла новая версия" : "A new version is out"),
                    (activity.russian
                            ? "Скачайте и установите её прямо в приложении — ключ, папки и настройки сохранятся. Telegram-бот остаётся запасным способом."
                            : "Download and install it right in the app — your key, folders and settings stay. The Telegram bot is still available as a fallback."),
                    (activity.russian ? "Позже" : "Later"),
                    (activity.russian ? "Скачать и установить" : "Download and install"),
                    new BackgroundTask(installer, (byte) 0), null);
        }
    }
}
