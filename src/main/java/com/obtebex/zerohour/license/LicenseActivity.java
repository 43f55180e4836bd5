package com.obtebex.zerohour.license;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.PathInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import org.json.JSONObject;

public class LicenseActivity extends Activity {

    public static final PathInterpolator STANDARD_EASING = new PathInterpolator(0.4f, 0.0f, 0.2f, 1.0f);

    public boolean wasSetupShown;
    public boolean pingFired;
    public boolean animating;
    public boolean awaitingReturn;
    public DeviceFlowDialog deviceDialog;
    public boolean isSubscribed;
    public long lastLoadTime;
    public ObjectAnimator fadeAnimator;
    public LicenseTask3 pendingTask;
    public volatile boolean stopRequested;
    public TextView titleText;
    public String pendingMessage;
    public FrameLayout contentLayout;
    public Runnable retryAction;
    public LicenseRequest pendingLicense;
    public long lastRefreshAt;
    public UpdateCard progressOverlay;
    public boolean dirty;
    public long screenShownAt;
    public long lastTapAt;
    public LinearLayout pageLayout;
    public TextView statusLabel;
    public String statusText;
    public ViewFactory ui;
    public boolean russian;
    public String errorText;
    public FrameLayout rootLayout;
    public FrameLayout bodyContainer;
    public byte screenState;
    public Runnable backAction;
    public Runnable folderAction;
    public int insetLeft;
    public int insetTop;
    public int insetRight;
    public int insetBottom;
    public TextView progressText;
    public StatusBanner statusBanner;
    public EditText callsignField;
    public LinearLayout actionRow;
    public LinearLayout buttonRow;
    public FrameLayout overlayLayout;
    public LinearLayout bottomDividers;
    public long checkStartedAt;
    public boolean isChecking;
    public boolean checkQueued;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ArrayList pendingItems = new ArrayList<>();
    public final ArrayList shownItems = new ArrayList<>();
    public final ActionRunnable refreshAction = new ActionRunnable(this, (byte) 22);
    public final ActivityCallback activityCallback = new ActivityCallback(this, (byte) 1);
    public volatile String workerResult = "";
    public final UpdateInstaller updateInstaller = new UpdateInstaller(this);
    public String inputText = "";

    public static byte[] readFileBytes(File f) {
        try (FileInputStream in = new FileInputStream(f)) {
            // If the file is shorter than its reported length when read, the tail of the array
            // stays zero.
            int size = (int) f.length();
            byte[] out = new byte[size];
            for (int p = 0; p < size; ) {
                int n = in.read(out, p, size - p);
                if (n <= 0) break;
                p += n;
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    public static LicenseStatus detectInstall(Context ctx) {
        LicenseStatus status = new LicenseStatus();
        status.registered = Build.VERSION.SDK_INT >= 30
                ? Environment.isExternalStorageManager()
                : ctx.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        SharedPreferences p = ctx.getSharedPreferences("generalszh_setup", Context.MODE_PRIVATE);
        status.licenseKey = p.getString("game_path", null);
        status.owner   = p.getString("base_generals_path", null);
        // Without a saved path, fall back to the first line of a marker file on external storage.
        if (status.licenseKey == null) {
            File pathMarker = new File(Environment.getExternalStorageDirectory(), ".generalszh_gamepath.txt");
            byte[] b = pathMarker.isFile() ? readFileBytes(pathMarker) : null;
            String viaMarker = null;
            if (b != null) {
                String s = new String(b, StandardCharsets.UTF_8);
                int nl = s.indexOf('\n');
                viaMarker = (nl >= 0 ? s.substring(0, nl) : s).trim();
                if (viaMarker.isEmpty()) viaMarker = null;
            }
            // A marker path is taken only if that folder holds INIZH.big or INI.big; trial records
            // that the path came from the marker.
            if (viaMarker != null && containsAnyFile(viaMarker, "INIZH.big", "INI.big")) {
                status.licenseKey = viaMarker;
                status.trial = true;
            }
        }
        // getExternalFilesDir can return null; String.valueOf then gives "null/GameData", which
        // lists as nothing, so every check on it is false.
        String externalGame = String.valueOf(ctx.getExternalFilesDir(null)).concat("/GameData");
        String g = status.licenseKey;
        boolean gameHasIni = hasIniArchive(g);
        // checked means the game folder has an INI.big that failed the weather.ini test and no
        // INIZH.big, so it is present but not prepared.
        status.checked = !gameHasIni && containsAnyFile(g, "INI.big");
        status.licensed = !status.checked && (gameHasIni || hasIniArchive(externalGame));
        // The detected game folder wins over the external GameData when both qualify.
        status.deviceId = status.licensed ? (gameHasIni ? g : externalGame) : null;
        String[] base = {"Terrain.big", "Textures.big", "W3D.big"};
        // && binds before ||, so a complete set of base archives in the external GameData folder
        // sets offline even when checked is true.
        status.offline = !status.checked && containsAllFiles(g, base) || containsAllFiles(externalGame, base);
        // verified is true when offline is true or when the base folder holds all three archives.
        status.verified = !status.offline && !containsAllFiles(status.owner, base) ? false : true;
        return status;
    }

    public static void putUrls(SharedPreferences.Editor ed, JSONObject r) {
        String u = r.optString("url", "");
        // Only https URLs are stored; any other value leaves the previous entry unchanged.
        if (u.startsWith("https://")) ed.putString("upd_url", u);
        String a = r.optString("apk", "");
        if (a.startsWith("https://")) ed.putString("upd_apk", a);
    }

    /** Scans a BIG archive's file table for data\ini\default\weather.ini. */
    public static boolean hasWeatherIni(File f) {
        try (DataInputStream in =
                     new DataInputStream(new BufferedInputStream(new FileInputStream(f), 65536))) {
            byte[] m = new byte[4];
            in.readFully(m);
            // Only the first three magic bytes are compared; the fourth is read but not checked.
            if (m[0] != 'B' || m[1] != 'I' || m[2] != 'G') return false;
            // Of the three header ints only the entry count is used, read big-endian.
            in.readInt(); int n = in.readInt(); in.readInt();
            // A negative or huge count means a corrupt header, and stopping here avoids a long
            // scan.
            if (n < 0 || n > 500_000) return false;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < n; i++) {
                // Each table entry is two skipped ints followed by a NUL-terminated name.
                in.readInt(); in.readInt();
                sb.setLength(0);
                // At end of stream read gives -1 and ends the name; a truncated table then fails
                // in readInt, and the catch below returns false.
                for (int b; (b = in.read()) > 0; ) sb.append((char) b);
                // Slashes are normalized and the name is lowercased with Locale.ROOT, so the match
                // does not depend on separator style or device locale.
                if (sb.toString().replace('/', '\\').toLowerCase(Locale.ROOT)
                        .equals("data\\ini\\default\\weather.ini")) return true;
            }
        } catch (IOException ignored) {}
        return false;
    }

    public static boolean containsAllFiles(String dir, String... names) {
        HashSet<String> existing = listLowerCaseFiles(dir);
        if (existing == null) return false;
        for (String n : names) {
            if (!existing.contains(n.toLowerCase(Locale.ROOT))) return false;
        }
        return true;
    }

    public static boolean containsAnyFile(String dir, String... names) {
        HashSet<String> existing = listLowerCaseFiles(dir);
        if (existing == null) return false;
        for (String n : names) {
            if (existing.contains(n.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /** A folder counts as the prepared GameData when INIZH.big is there, or when its
     *  INI.big holds data\ini\default\weather.ini. */
    public static boolean hasIniArchive(String dir) {
        if (containsAnyFile(dir, "INIZH.big")) return true;
        String[] names = dir == null ? null : new File(dir).list();
        if (names == null) return false;
        for (String n : names) {
            // The first name matching INI.big in any case decides the result.
            if (n.equalsIgnoreCase("INI.big")) return hasWeatherIni(new File(dir, n));
        }
        return false;
    }

    /** Snapshot of a folder's file names lowercased, or null when {@code dir} is null /
     *  unreadable. */
    public static HashSet<String> listLowerCaseFiles(String dir) {
        if (dir == null) return null;
        String[] names = new File(dir).list();
        if (names == null) return null;
        HashSet<String> out = new HashSet<>();
        for (String n : names) out.add(n.toLowerCase(Locale.ROOT));
        return out;
    }

    public final void openSetupActivity(String action) {
        Intent intent = new Intent();
        intent.setClassName(this, "com.obtebex.zerohour.SetupActivity");
        if (action != null) intent.putExtra("zf_action", action);
        startActivity(intent);
    }

    public final void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            // When no app can open the link, the URL is shown so the user can still copy it.
            showSnackbar(url, "info", 0xFFF0A830);
        }
    }

    public final boolean handleUpdateRequired(ApiResponse response) {
        if (!"update_required".equals(response.status())) return false;
        SharedPreferences.Editor ed = getApplicationContext().getSharedPreferences("gzh_lic", Context.MODE_PRIVATE).edit()
                .putLong("upd_min", Math.max(response.body.optLong("min", 0L), 202611061602L));
        putUrls(ed, response.body);
        ed.apply();
        showScreen();
        return true;
    }

    public final void sendPing(String kind, LicenseStatus s, long secs) {
        JSONObject b = new JSONObject();
        try {
            b.put("kind", kind);
            // The locale is taken from the system configuration, not from the app's resources.
            b.put("locale", Resources.getSystem().getConfiguration().getLocales().get(0).toLanguageTag());
            if (s != null) {
                b.put("storage", s.registered);
                b.put("base", s.verified);
                b.put("game", s.licensed);
            }
            b.put("secs", secs);
            b.put("engine", ZeroFrontSupport.isReforgedEngine(this) ? "rf" : "classic");
        } catch (Exception ignored) {
            return;
        }
        String key = LicenseGuard.getStoredKey(this);
        new Thread(new LicenseTask3(this, key, b, (byte) 4), "zf-ping").start();
    }

    public final boolean applyDetectedPath(LicenseRequest req, boolean secondPass) {
        if (isFinishing() || rootLayout == null) return false;
        LicenseStatus state = detectInstall(this);
        if (isBaseMissing(state)) {
            // Project Raptor ships its own Generals folder; point the base path at it once.
            String raptor = ZeroFrontSupport.findGeneralsSibling(state.deviceId);
            String raptKey = state.deviceId + "|" + raptor;
            // The folder pair is remembered in a static field, so the redirect happens once per
            // pair rather than on every pass.
            if (raptor != null && !raptKey.equals(ZeroFrontSupport.pendingPath)) {
                ZeroFrontSupport.pendingPath = raptKey;
                Toast.makeText(this, ZeroFrontSupport.isRussianLocale(this)
                                ? "Для Project Raptor выбрана папка Generals из его архива"
                                : "Project Raptor: using the Generals folder from its archive",
                        Toast.LENGTH_LONG).show();
                pendingLicense = req;
                launchSetup("set_base", raptor);
                // The return is awaited only when this ran from screen state 6.
                awaitingReturn = screenState == 6;
                return true;
            }
            String key = state.deviceId + "|" + state.owner;
            // secondPass shows the dialog again even when it was already shown for this folder
            // pair.
            if (secondPass || !key.equals(ZeroFrontSupport.pendingText)) {
                ZeroFrontSupport.pendingText = key;
                LicenseTask3 task = new LicenseTask3(this, state, req, (byte) 9);
                ZeroFrontSupport.showRaptorDialog(this, task,
                        new ActionRunnable(this, (byte) 10));
                return true;
            }
        }
        return false;
    }

    public final boolean isBaseMissing(LicenseStatus state) {
        if (state.registered && state.licensed) {
            String gamePath = state.deviceId;
            if (gamePath != null && !state.offline && ModScanner2.isRaptorInstall(gamePath)) {
                ZeroFrontSupport.acknowledgeRaptorBase(this, state.owner);
                return !ZeroFrontSupport.isRaptorBaseAcknowledged(this, state.deviceId, state.owner);
            }
        }
        return false;
    }

    public final String readAsset(String name) {
        try (InputStream in = getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) > 0) out.write(buf, 0, read);
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public final void checkSubscription(boolean force) {
        LicenseInfo stored = LicenseGuard.loadLicense(this);
        String key = stored != null ? stored.name : LicenseGuard.getStoredKey(this);
        // Only one check runs at a time; without a key there is nothing to check.
        if (isChecking || key == null || key.isEmpty()) return;

        isChecking = true;
        checkStartedAt = System.currentTimeMillis();

        // A silent pass shows nothing; a manual one gives visible feedback.
        if (force && progressText != null && screenState != 7) {
            showStatus(russian ? "Проверяем подписку…"
                            : "Checking subscription…",
                    0xFF8E918A);
        }

        // The network work runs off the main thread.
        new Thread(new LicenseRefreshTask(this, key, force, stored)).start();
    }

    /** Stores the detected game folder as prev_game and returns the request carrying it. */
    public final LicenseRequest withCurrentGamePath(LicenseRequest req) {
        String gamePath = detectInstall(this).deviceId;
        getApplicationContext().getSharedPreferences("gzh_lic", Context.MODE_PRIVATE).edit()
                .putString("prev_game", gamePath == null ? "" : gamePath).apply();
        // All other fields are copied unchanged; only the game path is replaced.
        return new LicenseRequest(req.ok, req.message, req.canRetry, gamePath, req.kind);
    }
}
