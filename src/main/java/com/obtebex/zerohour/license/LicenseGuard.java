package com.obtebex.zerohour.license;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * The licence kept on this device. The prefs file gzh_lic holds the key as "k" ("TRIAL" for the
 * free day), the service's token as "t", the time it was stored as "m", and "tu" once the trial
 * has been used. The token is the service's word on the licence: base64url of a JSON object
 * {key, device, start, end, count}, with start and end in epoch seconds and count the minutes
 * between in-game checks. A token counts only for this device and only between its dates; only
 * the service hands one out, so nothing here makes one.
 */
public final class LicenseGuard {
    /** The build this copy is; a higher "upd_min" from the service means it must update first. */
    private static final long BUILD_STAMP = 202611061601L;

    private static volatile String fingerprint;

    public static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("gzh_lic", Context.MODE_PRIVATE);
    }

    /** The key last entered or activated; "" when there is none. */
    public static String getStoredKey(Context context) {
        return getPrefs(context).getString("k", "");
    }

    /** Lowercase hex, 16 characters: a hash of the Android ID and the model. */
    public static String deviceFingerprint(Context context) {
        String cached = fingerprint;
        if (cached != null) return cached;
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ignored) {
        }
        String source = androidId + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.DEVICE;
        StringBuilder hex = new StringBuilder();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < 8; i++) hex.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xFF));
        } catch (Exception e) {
            hex.append(Integer.toHexString(source.hashCode()));
        }
        fingerprint = hex.toString();
        return fingerprint;
    }

    /**
     * Reads a token; null when it is malformed, was issued for another device, or its dates or
     * check interval make no sense. Whether today lies between its dates is isLicenseValid's part.
     */
    public static LicenseInfo parseToken(String token, String deviceId) {
        if (token == null || token.isEmpty() || deviceId == null) return null;
        try {
            JSONObject o = new JSONObject(new String(
                    Base64.decode(token, Base64.URL_SAFE),
                    StandardCharsets.UTF_8));
            LicenseInfo info = new LicenseInfo();
            info.name = o.optString("key", "");
            info.start = o.optLong("start", 0L);
            info.end = o.optLong("end", 0L);
            info.count = o.optInt("count", 0);
            if (info.name.isEmpty() || !deviceId.equals(o.optString("device", null))
                    || info.start <= 0L || info.end <= info.start || info.count <= 0) {
                return null;
            }
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /** The stored token read for this device, or null; it may be past its end date. */
    public static LicenseInfo loadLicense(Context context) {
        return parseToken(getPrefs(context).getString("t", null), deviceFingerprint(context));
    }

    public static boolean isLicenseValid(Context context) {
        LicenseInfo info = loadLicense(context);
        long nowSec = System.currentTimeMillis() / 1000L;
        return info != null && nowSec >= info.start && nowSec < info.end;
    }

    /** A fresh install that may still take the free trial: no key, no token, trial not used. */
    public static boolean needsLicense(Context context) {
        SharedPreferences p = getPrefs(context);
        return !p.getBoolean("tu", false) && p.getString("k", "").isEmpty() && p.getString("t", "").isEmpty();
    }

    public static boolean isUpdateRequired(Context context) {
        return getPrefs(context).getLong("upd_min", 0L) > BUILD_STAMP;
    }

    /** Drops the token; the key stays, so key entry and renewal can show it. */
    public static void clearStoredToken(Context context) {
        getPrefs(context).edit().remove("t").remove("m").apply();
    }

    /** The callsign for network games. */
    public static String getDisplayName(Context context) {
        return getPrefs(context).getString("nick", "");
    }

    /**
     * From the in-game check: the message as a toast, then the game's process ends, since it may
     * not go on without a licence.
     */
    public static void showMessage(String message, Context context) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new LicenseTask4(context.getApplicationContext(), message, (byte) 9));
        main.postDelayed(new ExitTask((byte) 0), 4000L);
    }

    /** Back to the launcher's licence screen, reusing it if it is already in the task. */
    public static void ensureLicenseScreen(Activity activity) {
        Intent intent = new Intent(activity, LicenseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /** For a game screen: true with a valid licence, otherwise the licence screen and false. */
    public static boolean enforce(Activity activity) {
        if (isLicenseValid(activity)) return true;
        ensureLicenseScreen(activity);
        return false;
    }
}
