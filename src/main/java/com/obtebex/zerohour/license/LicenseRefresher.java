/*
 * Type 0 makes one attempt to send a pending crash report and ignores any error. Any other type
 * loops: it sleeps for an interval taken from the stored licence, reloads the licence and posts to
 * /v1/refresh. When the server returns a token that parses for this device, that token is stored.
 * The loop ends only on interruption or after showing a message because the licence is missing,
 * was rejected or can no longer be checked.
 */
package com.obtebex.zerohour.license;

import android.content.Context;

import org.json.JSONObject;

/**
 * Background licence work: type 0 sends a pending crash report once, any other
 * type runs the periodic licence refresh loop.
 */
public final class LicenseRefresher implements Runnable {
    public final byte type;
    public final Context context;

    public LicenseRefresher(Context context, byte type) {
        this.type = type;
        this.context = context;
    }

    public final void run() {
        switch (type) {
            case 0 -> {
                try {
                    ZeroFrontSupport.sendCrashReportIfNeeded(context);
                } catch (Throwable ignored) {
                }
            }

            default -> {   // 1 = licence heartbeat
                while (true) {
                    LicenseInfo running = LicenseGuard.loadLicense(context);
                    long sleepMs = 30 * 60_000L;
                    // count is read as minutes, so a count of 10 gives a sleep of 600000 ms; with
                    // no stored licence the sleep is 30 minutes.
                    if (running != null) sleepMs = (long) running.count * 60_000L;
                    try {
                        Thread.sleep(sleepMs);
                    } catch (InterruptedException ex) {
                        return;
                    }
                    // Reloads after sleeping because the stored licence may have been cleared in
                    // the meantime.
                    LicenseInfo current = LicenseGuard.loadLicense(context);
                    if (current == null) {
                        LicenseGuard.showMessage("Лицензия не найдена.", context);
                        return;
                    }
                    String key = current.name;
                    String fingerprint = LicenseGuard.deviceFingerprint(context);
                    JSONObject body = new JSONObject();
                    try {
                        // put declares a checked JSONException, so it is wrapped even though the
                        // key and value are fixed.
                        body.put("src", "game");
                    } catch (Exception ignored) {
                    }
                    ApiResponse response = ZeroFrontSupport.postJson("/v1/refresh", key, fingerprint, body);
                    // On success, prefs are updated only if parseToken accepts the new token for
                    // this device's fingerprint. Either way the loop continues to the next sleep.
                    if (response.isSuccess()) {
                        String refreshedToken = response.body.optString("token");
                        LicenseInfo verified = LicenseGuard.parseToken(refreshedToken, LicenseGuard.deviceFingerprint(context));
                        if (verified != null) {
                            LicenseGuard.getPrefs(context).edit()
                                    .putString("k", current.name)
                                    .putString("t", refreshedToken)
                                    .putLong("m", System.currentTimeMillis())
                                    .apply();
                        }
                        continue;
                    }
                    int status = response.statusCode;
                    // Statuses 0 and 429, and 500 or above, count as transient. Any other status,
                    // such as 403, clears the token and ends the loop.
                    if (status != 0 && status != 429 && status < 500) {
                        String error = response.getError();
                        // A trial_used error also sets the "tu" flag in the "gzh_lic" prefs before
                        // the token is cleared.
                        if ("trial_used".equals(error)) {
                            context.getApplicationContext().getSharedPreferences("gzh_lic", 0)
                                    .edit().putBoolean("tu", true).apply();
                        }
                        LicenseGuard.clearStoredToken(context);
                        LicenseGuard.showMessage(response.getMessage("Доступ закончился."), context);
                        return;
                    }
                    // After a transient failure, the loop keeps running only while isLicenseValid
                    // still accepts the stored licence.
                    if (!LicenseGuard.isLicenseValid(context)) {
                        LicenseGuard.showMessage("Нужен интернет, чтобы проверить подписку.", context);
                        return;
                    }
                }
            }
        }
    }
}
