/*
 * Runs the launcher's entry screen. onCreate installs a crash logger, builds a root frame around
 * an inset-aware content frame and calls showHome. showHome checks the signature, a required
 * update and the stored license, then shows the activation, checking, expired, setup or home
 * screen. Each screen builder sets screenState, retryAction (which rebuilds the same screen on
 * language and configuration changes) and backAction, then passes its view tree to showScreen;
 * overlays and the snackbar sit on rootLayout above it. detectInstall works out storage, base and
 * game folder state from preferences and .big file listings, while scans, license refreshes, pings
 * and zip extraction run on background threads that post back through mainHandler.
 */
package com.obtebex.zerohour.license;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.PathInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that gates the launcher behind signature, update and license checks, then builds the
 * home screen when the game install checks out.
 *
 * Activity that builds the license, engine, mod and update screens in code. All Russian and
 * English text is chosen from the russian field or the device locale at build time.
 */
public class LicenseActivity extends Activity {

	/**
	 * Values of screenState set by the builders in this class: 1 activation, 2 checking, 3 trial
	 * ended, 4 key status, 5 modified copy, 6 setup, 7 home, 8 update required. Only 1 and 2 have
	 * named constants; the rest appear as literals in showScreen calls and in the checks in
	 * onResume, updateLayoutHeights and showPromoCards.
	 */
	static final int SCREEN_MAIN = 1;
	static final int SCREEN_CHECKING = 2;

	static final int REQUEST_FROM_SETTINGS = 1;

	/**
	 * Packed ARGB colour ints passed straight to the text, icon and background builders. Several
	 * of the same values also appear as inline literals further down, so a palette change has to
	 * touch both places.
	 */
	static final int MINT = -8402566;
	static final int SOFT = -2698296;
	static final int MUTED = -7433846;
	static final int ORANGE = -1005520;
	static final int DANGER = -2534577;

	/**
	 * Amounts in dp; every use passes them through ui.dp to get pixels for the current density.
	 */
	static final int DP_PAD_XS = 6;
	static final int DP_PAD_M = 8;
	static final int DP_CARD_PAD = 16;

	/**
	 * formatDeviceId cuts the upper-cased id into groups of CODE_GROUP_LEN characters joined by
	 * dashes. With CODE_PREFIX_LEN 12, the activation footer shows three groups such as
	 * ABCD-EF01-2345.
	 */
	static final int CODE_GROUP_LEN = 4;
	static final int CODE_PREFIX_LEN = 12;

    /**
     * Equal to SCREEN_MAIN, so refreshClipboardHint only acts while the activation screen is
     * showing.
     */
    private static final int STATE_CODE = 1;

    /**
     * Age limit for a scan result. startScan and showModPicker reuse scanResult while lastScanTime
     * is less than 30 000 ms in the past.
     */
    private static final long CHECK_FRESH_MS = 30_000L;

    /**
     * Shared easing for overlay, sheet and snackbar animations: a cubic curve through control
     * points (0.4, 0) and (0.2, 1) that speeds up early and settles gently into the end value.
     */
    public static final PathInterpolator STANDARD_EASING = new PathInterpolator(0.4f, 0.0f, 0.2f, 1.0f);
    public boolean preparingReforged;
    public boolean installWhenReady;
    /**
     * Set before leaving for SetupActivity. onResume on the setup screen reads it, clears it, and
     * only when it was set may post setupDoneTask after the rebuild.
     */
    public boolean awaitingReturn;
    /**
     * Keeps the promo download to one background thread per activity instance, however often the
     * home screen is rebuilt.
     */
    public boolean promoFetchStarted;
    public long lastScanTime;
    /**
     * One-shot snackbar text. The next home or setup screen build shows it and then sets it back
     * to null.
     */
    public String pendingMessage;
    public FrameLayout contentLayout;
    /**
     * Rebuilds whatever screen is current, including its arguments. setRussian,
     * onConfigurationChanged and onResume run it to redraw after a language or layout change.
     */
    public Runnable retryAction;
    /**
     * A folder request saved while SetupActivity runs. onResume takes it, clears the field and
     * posts a PageOpener for it, so each request is handled once.
     */
    public LicenseRequest pendingFolderRequest;
    public UpdateCard updateCard;
    /**
     * True from startScan until the scan thread finishes. While it is true, buildSetupScreen shows
     * the spinner instead of candidate rows.
     */
    public boolean scanRunning;
    /**
     * On the activation screen this is the clipboard paste row. It starts hidden, and
     * refreshClipboardHint shows it when the clipboard holds a usable key.
     */
    public LinearLayout pageLayout;
    public TextView statusLabel;
    /**
     * View factory and dp converter. It is created in onCreate before showHome, and every builder
     * depends on it.
     */
    public StateHolder ui;
    /**
     * Picks Russian or English text in every builder. onResume refreshes it from the locale, and
     * setRussian persists and applies a manual choice.
     */
    public boolean russian;
    public FrameLayout rootLayout;
    /**
     * Frame of the open overlay, or null. onBackPressed, dismissOverlay, removeOverlay and
     * showScreen all treat null as "no overlay open".
     */
    public FrameLayout bodyContainer;
    public byte screenState;
    /**
     * Run by onBackPressed when no overlay is open. A null value lets the system back behaviour
     * close the activity.
     */
    public Runnable backAction;
    /**
     * Runs once when the current overlay goes away, through either dismissOverlay or
     * removeOverlay. Both clear it before running it.
     */
    public Runnable overlayClosedAction;
    /**
     * Hidden status line of the current screen. buildLoadingScreen and showMain each replace it,
     * and setProgressMessage writes only to the latest one.
     */
    public TextView progressText;
    /**
     * On the activation screen this holds the access-key input. setProgressMessage switches its
     * background to the error style when the colour is DANGER.
     */
    public EditText callsignField;
    /**
     * The snackbar attached to rootLayout, or null. showSnackbar removes an old one at once, and
     * hideSnackbar fades it out.
     */
    public LinearLayout snackbarView;
    /**
     * Horizontal row of promo cards on the home screen. addPromoCard appends to it and
     * showPromoCards empties it first.
     */
    public LinearLayout promoRow;
    /**
     * Time the last subscription check started. onResume starts a silent check once more than 60
     * 000 ms have passed since then.
     */
    public long checkStartedAt;
    /**
     * Guards checkSubscription against starting a second refresh thread while one is running.
     */
    public boolean isChecking;
    /**
     * Main-thread handler used to post UI work from background threads and to schedule the
     * snackbar and setup-done timers.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final UpdateInstaller updateInstaller = new UpdateInstaller(this);

    public ObjectAnimator pulseAnimator;
    public FrameLayout bannerFrame;
    /**
     * System bar insets in pixels, supplied by the insets listener on rootLayout.
     * updateLayoutHeights copies them onto the tagged spacers and the content padding.
     */
    public int topInset;
    /**
     * The news section on the home screen. It stays hidden until showPromoCards adds at least one
     * card.
     */
    public LinearLayout newsSection;
    /**
     * Volatile because extractArchive writes progress text from its worker thread, while
     * buildSetupScreen reads it on the main thread.
     */
    public volatile String statusMessage = "";
    /**
     * Last storage/base/game triple sent in a ping. A change within the 60 s window sends a
     * "state" ping instead of an "open" one.
     */
    public String lastPingState = "";

	/**
	 * Time of the last "open" ping. onResume sends at most one per 60 000 ms.
	 */
	public long lastOpenPingAt;

    /**
     * Latest folder scan, with partial, ini, complete and archive path lists. A null value means
     * no scan has finished yet.
     */
    public ScanResult scanResult;
    /**
     * Callback set by showModPicker before startScan, so the sheet can redraw its list when the
     * scan completes.
     */
    public PingTask scanDoneCallback;
    /**
     * Newest known update stamp, read from upd_latest in onCreate before showHome. addUpgradeCard
     * shows the update card only when it is above a fixed stamp.
     */
    public long latestVersion;
    /**
     * Status text inside the scan card during extraction, kept so progress updates can change it
     * in place.
     */
    public TextView statusView;
    public int bottomInset;
    public int leftInset;
    public int rightInset;
    /**
     * Main button of the current screen. Each builder points it at a different button, such as
     * Activate, Retry, Play or Renew.
     */
    public LicenseButton actionButton;
    /**
     * Inset spacers of the shown screen. showScreen clears both lists and refills them from the
     * tags in the new view tree.
     */
    public final ArrayList<View> topSpacers = new ArrayList<>();
    public final ArrayList<View> bottomSpacers = new ArrayList<>();
    /**
     * Posted 1.5 s after returning from SetupActivity with a ready install. launchSetup and
     * onResume remove it first so only one copy is pending.
     */
    public final LicenseActionTask setupDoneTask = new LicenseActionTask(this, (byte) 1);

    /**
     * Last key offered by the clipboard paste row. It is set only while that row is visible.
     */
    public String clipboardKey;

    /**
     * Volatile so the main thread sees the extraction flag flip while buildSetupScreen decides
     * whether to show extraction progress.
     */
    public volatile boolean extracting;

    /**
     * Posted 3000 ms after each snackbar. showSnackbar removes the previous posting first, so the
     * timer restarts for every new message.
     */
    public final ActionRunnable hideSnackbarAction = new ActionRunnable(this, (byte) 22);

    /**
     * Holds the device fingerprint set in onCreate. formatDeviceId reads it without a null check,
     * so it must be assigned before any screen shows the device id.
     */
    public String archivePath;
    /**
     * Time of the last onResume. onPause turns it into whole seconds for the "hub" ping and resets
     * it to 0.
     */
    public long resumeTimeMillis;

    /**
     * Set by selectEngine before its folder thread starts; while it is set, further engine
     * selections start no new thread.
     */
    public boolean folderBusy = false;

    /** Set while the Classic launch check runs; StrayModTask clears it when the check is done. */
    public boolean isStartingUp;

    /**
     * Reads a whole file into an array sized from File.length. Any exception returns null,
     * including the NegativeArraySizeException that a file over 2 GiB causes when its length is
     * cast to int.
     */
    public static byte[] readFileBytes(File f) {
        try (FileInputStream in = new FileInputStream(f)) {
            int size = (int) f.length();
            byte[] out = new byte[size];
            // read may return fewer bytes than asked, so the loop advances p by each count. If the
            // file shrinks and read hits the end early, the tail of the array stays zero.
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
        // On API 30 and later, storage counts as granted only with all-files access; older
        // versions check the READ_EXTERNAL_STORAGE runtime permission.
        status.storageGranted = Build.VERSION.SDK_INT >= 30
                ? Environment.isExternalStorageManager()
                : ctx.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        // Both saved paths come from the setup preferences; either may be null when that step was
        // never done.
        SharedPreferences p = ctx.getSharedPreferences("generalszh_setup", Context.MODE_PRIVATE);
        status.savedGamePath = p.getString("game_path", null);
        status.basePath   = p.getString("base_generals_path", null);
        // Without a saved path, fall back to the first line of a marker file on external storage.
        if (status.savedGamePath == null) {
            File pathMarker = new File(Environment.getExternalStorageDirectory(), ".generalszh_gamepath.txt");
            byte[] b = pathMarker.isFile() ? readFileBytes(pathMarker) : null;
            String viaMarker = null;
            if (b != null) {
                String s = new String(b, StandardCharsets.UTF_8);
                int nl = s.indexOf('\n');
                // Only the first line of the marker counts, trimmed. For example
                // "/storage/emulated/0/ZH\nextra" gives "/storage/emulated/0/ZH", and a blank
                // first line gives no path.
                viaMarker = (nl >= 0 ? s.substring(0, nl) : s).trim();
                if (viaMarker.isEmpty()) viaMarker = null;
            }
            // A marker path is taken only if that folder holds INIZH.big or INI.big; pathFromMarker records
            // that the path came from the marker.
            if (viaMarker != null && containsAnyFile(viaMarker, "INIZH.big", "INI.big")) {
                status.savedGamePath = viaMarker;
                status.pathFromMarker = true;
            }
        }
        // The app's own external GameData folder is the fallback game location. If
        // getExternalFilesDir returns null, String.valueOf turns it into the text "null", so that
        // path names no real folder and its checks come out false.
        String externalGame = String.valueOf(ctx.getExternalFilesDir(null)).concat("/GameData");
        String g = status.savedGamePath;
        // Whether the saved folder is a prepared game folder. The next lines derive unprepared,
        // gameFound and gamePath from this one result.
        boolean gameHasIni = hasIniArchive(g);
        // unprepared means the game folder has an INI.big that failed the weather.ini test and no
        // INIZH.big, so it is present but not prepared.
        status.unprepared = !gameHasIni && containsAnyFile(g, "INI.big");
        // The fallback folder only counts when the saved folder is not in the unprepared state.
        status.gameFound = !status.unprepared && (gameHasIni || hasIniArchive(externalGame));
        // The saved folder wins whenever it passes hasIniArchive; otherwise the external GameData
        // folder is used. When neither passes, gamePath stays null.
        status.gamePath = status.gameFound ? (gameHasIni ? g : externalGame) : null;
        // All three archive names must be present, case-insensitively, for a folder to hold the
        // Generals base data.
        String[] base = {"Terrain.big", "Textures.big", "W3D.big"};
        // && binds before ||, so a complete set of base archives in the external GameData folder
        // sets selfContained even when unprepared is true.
        status.selfContained = !status.unprepared && containsAllFiles(g, base) || containsAllFiles(externalGame, base);
        // baseFound is true when selfContained is true or when the base folder holds all three archives.
        status.baseFound = !status.selfContained && !containsAllFiles(status.basePath, base) ? false : true;
        return status;
    }

    public static void putUrls(SharedPreferences.Editor ed, JSONObject r) {
        String u = r.optString("url", "");
        if (u.startsWith("https://")) ed.putString("upd_url", u);
        String a = r.optString("apk", "");
        if (a.startsWith("https://")) ed.putString("upd_apk", a);
    }

    /** Scans a BIG archive's file table for data\ini\default\weather.ini. */
    public static boolean hasWeatherIni(File f) {
        // A 64 KiB buffer keeps the byte-by-byte name reads below cheap. DataInputStream reads the
        // header ints big-endian.
        try (DataInputStream in =
                     new DataInputStream(new BufferedInputStream(new FileInputStream(f), 65536))) {
            byte[] m = new byte[4];
            in.readFully(m);
            // Only the first three bytes of the four-byte magic are checked, so any fourth byte is
            // accepted.
            if (m[0] != 'B' || m[1] != 'I' || m[2] != 'G') return false;
            // Of the three header ints, only the middle one, the entry count, is used.
            in.readInt(); int n = in.readInt(); in.readInt();
            // Rejects a negative or implausibly large count, at most 500 000, before looping over
            // the table.
            if (n < 0 || n > 500_000) return false;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < n; i++) {
                // Each table entry starts with two four-byte fields that the match does not need,
                // followed by a NUL-terminated name.
                in.readInt(); in.readInt();
                sb.setLength(0);
                // A zero byte ends the name. At end of stream read returns -1, which also ends it.
                for (int b; (b = in.read()) > 0; ) sb.append((char) b);
                // Slashes are turned into backslashes and the name is lower-cased in the root
                // locale, so "Data/INI/Default/Weather.ini" matches too. The scan stops at the
                // first match.
                if (sb.toString().replace('/', '\\').toLowerCase(Locale.ROOT)
                        .equals("data\\ini\\default\\weather.ini")) return true;
            }
        } catch (IOException ignored) {}
        return false;
    }

    /**
     * True only when dir is listable and contains every name, ignoring case. An empty names list
     * returns true for any readable folder, and a null or unreadable dir returns false.
     */
    public static boolean containsAllFiles(String dir, String... names) {
        HashSet<String> existing = listLowerCaseFiles(dir);
        if (existing == null) return false;
        for (String n : names) {
            if (!existing.contains(n.toLowerCase(Locale.ROOT))) return false;
        }
        return true;
    }

    /**
     * True when dir is listable and contains at least one of the names, ignoring case. An empty
     * names list or an unlistable dir returns false.
     */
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
        // A folder with INIZH.big passes without opening any archive.
        if (containsAnyFile(dir, "INIZH.big")) return true;
        String[] names = dir == null ? null : new File(dir).list();
        if (names == null) return false;
        for (String n : names) {
            // The first entry named INI.big in any letter case decides the result, based on
            // whether its table lists weather.ini. Listing order comes from File.list.
            if (n.equalsIgnoreCase("INI.big")) return hasWeatherIni(new File(dir, n));
        }
        return false;
    }

    /** Snapshot of a folder's file names lowercased, or null when {@code dir} is null /
     *  unreadable. */
    public static HashSet<String> listLowerCaseFiles(String dir) {
        // A null dir and a failed listing both return null, and the contains helpers treat null as
        // no match.
        if (dir == null) return null;
        String[] names = new File(dir).list();
        if (names == null) return null;
        HashSet<String> out = new HashSet<>();
        // Names are folded with Locale.ROOT so case-insensitive matching does not depend on the
        // device language.
        for (String n : names) out.add(n.toLowerCase(Locale.ROOT));
        return out;
    }

    /**
     * Starts SetupActivity by class name. The optional action travels in the zf_action extra, and
     * no path extra is added.
     */
    public final void openSetupActivity(String action) {
        Intent intent = new Intent();
        intent.setClassName(this, "com.obtebex.zerohour.SetupActivity");
        if (action != null) intent.putExtra("zf_action", action);
        startActivity(intent);
    }

    public final void openUrl(String url) {
        try {
            // Any failure to start a viewer, for example when no app handles the link, shows the
            // URL itself in an info snackbar.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            showSnackbar(url, "info", 0xFFF0A830);
        }
    }

    /**
     * Returns false without side effects unless the server error is "update_required". Otherwise
     * it stores the update data and redraws through showHome, so callers stop their own handling
     * on true.
     */
    public final boolean handleUpdateRequired(ApiResponse response) {
        if (!"update_required".equals(response.getError())) return false;
        SharedPreferences.Editor ed = getApplicationContext().getSharedPreferences("gzh_lic", Context.MODE_PRIVATE).edit()
                .putLong("upd_min", Math.max(response.body.optLong("min", 0L), 202611061602L));
        putUrls(ed, response.body);
        ed.apply();
        // The editor was committed with apply just before, so showHome runs its gate order again
        // with the new values.
        showHome();
        return true;
    }

    /**
     * Builds a small JSON report and sends it on a "zf-ping" thread through PingTask. A JSON error
     * abandons the ping silently.
     */
    public final void sendPing(String kind, LicenseStatus s, long secs) {
        JSONObject b = new JSONObject();
        try {
            b.put("kind", kind);
            // Uses the system configuration's first locale rather than the app's chosen language.
            b.put("locale", Resources.getSystem().getConfiguration().getLocales().get(0).toLanguageTag());
            // With no status, the storage, base and game fields are left out; the "hub" and "play"
            // pings pass null.
            if (s != null) {
                b.put("storage", s.storageGranted);
                b.put("base", s.baseFound);
                b.put("game", s.gameFound);
            }
            b.put("secs", secs);
            b.put("engine", ZeroFrontSupport.isReforgedEngine(this) ? "rf" : "classic");
        } catch (Exception ignored) {
            return;
        }
        String key = LicenseGuard.getStoredKey(this);
        new Thread(new PingTask(this, key, b, (byte) 4), "zf-ping").start();
    }

    /**
     * Returns true when it has taken over the flow, either by launching setup for the Raptor base
     * folder or by showing the base-folder dialog; callers must then stop. It returns false when
     * the activity is finishing, has no root layout, or the base is not missing.
     */
    public final boolean applyDetectedPath(LicenseRequest req, boolean alwaysShowDialog) {
        if (isFinishing() || rootLayout == null) return false;
        LicenseStatus state = detectInstall(this);
        if (isBaseMissing(state)) {
            // Project Raptor ships its own Generals folder; point the base path at it once.
            String raptor = ZeroFrontSupport.findGeneralsSibling(state.gamePath);
            // The redirect key pairs the game folder with the found sibling. It lives in a static
            // field, so the redirect happens once per pair for as long as the class stays loaded.
            String raptKey = state.gamePath + "|" + raptor;
            if (raptor != null && !raptKey.equals(ZeroFrontSupport.raptorRedirectKey)) {
                ZeroFrontSupport.raptorRedirectKey = raptKey;
                Toast.makeText(this, ZeroFrontSupport.isRussianLocale(this)
                                ? "Для Project Raptor выбрана папка Generals из его архива"
                                : "Project Raptor: using the Generals folder from its archive",
                        Toast.LENGTH_LONG).show();
                // The request is parked so onResume can reopen it after SetupActivity returns.
                pendingFolderRequest = req;
                launchSetup("set_base", raptor);
                // launchSetup has just set awaitingReturn to true. This line overrides it so the
                // flag stays set only when the setup screen (state 6) is showing.
                awaitingReturn = screenState == 6;
                return true;
            }
            String key = state.gamePath + "|" + state.basePath;
            // alwaysShowDialog shows the dialog again even when it was already shown for this
            // folder pair.
            if (alwaysShowDialog || !key.equals(ZeroFrontSupport.raptorDialogKey)) {
                ZeroFrontSupport.raptorDialogKey = key;
                // PingTask in mode 9 carries the detected state and request for the dialog's
                // positive action.
                PingTask task = new PingTask(this, state, req, (byte) 9);
                ZeroFrontSupport.showRaptorDialog(this, task,
                        new ActionRunnable(this, (byte) 10));
                return true;
            }
        }
        return false;
    }

    /**
     * Only a Raptor install that is not self-contained, with storage granted and the game found,
     * can report a missing base. The answer is the negation of isRaptorBaseAcknowledged, asked
     * after acknowledgeRaptorBase has run for the current base path.
     */
    public final boolean isBaseMissing(LicenseStatus state) {
        if (state.storageGranted && state.gameFound) {
            String gamePath = state.gamePath;
            if (gamePath != null && !state.selfContained && ModScanner2.isRaptorInstall(gamePath)) {
                ZeroFrontSupport.acknowledgeRaptorBase(this, state.basePath);
                return !ZeroFrontSupport.isRaptorBaseAcknowledged(this, state.gamePath, state.basePath);
            }
        }
        return false;
    }

    public final String readAsset(String name) {
        // Reads an asset fully into memory and decodes it as UTF-8. A missing asset or any read
        // error returns null, and showFfmpegNotice then uses built-in text.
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

    /**
     * Starts one background license refresh. The key is the stored license's name if a license
     * exists, else the saved key. No key, an empty key or a check already running makes it return
     * at once.
     */
    public final void checkSubscription(boolean force) {
        LicenseInfo stored = LicenseGuard.loadLicense(this);
        String key = stored != null ? stored.name : LicenseGuard.getStoredKey(this);
        if (isChecking || key == null || key.isEmpty()) return;

        isChecking = true;
        // onResume compares against this timestamp to avoid checking more often than once a
        // minute.
        checkStartedAt = System.currentTimeMillis();

        // A silent pass shows nothing; a manual one gives visible feedback.
        if (force && progressText != null && screenState != 7) {
            setProgressMessage(russian ? "Проверяем подписку…"
                            : "Checking subscription…",
                    0xFF8E918A);
        }

        // LicenseRefreshTask gets the stored record as well, so it can compare the server's answer
        // with it.
        new Thread(new LicenseRefreshTask(this, key, force, stored)).start();
    }

    /** Stores the detected game folder as prev_game and returns the request carrying it. */
    public final LicenseRequest withCurrentGamePath(LicenseRequest req) {
        // Detects the folder afresh so the saved value matches what the next setup screen sees. A
        // null path is stored as "", which buildSetupScreen treats as no previous folder.
        String gamePath = detectInstall(this).gamePath;
        getApplicationContext().getSharedPreferences("gzh_lic", Context.MODE_PRIVATE).edit()
                .putString("prev_game", gamePath == null ? "" : gamePath).apply();
        // Copies every field of the request except the path, which becomes the detected folder; a
        // new request is returned and req itself is not changed.
        return new LicenseRequest(req.trialPlay, req.engine, req.showFirst, gamePath, req.kind);
    }

    /**
     * Entry gate for every return to the launcher. Order matters: an invalid signature and a
     * required update each end the method before any license is read. Then no license leads to
     * setup or activation, an invalid license leads to the checking screen plus a forced refresh,
     * and a valid license with a ready install builds the home screen.
     */
    public final void showHome() {
        if (!ZeroFrontSupport.isSignatureValid(this)) {
            showModifiedCopyError();
            return;
        }
        if (LicenseGuard.isUpdateRequired(this)) {
            showUpdateRequired();
            return;
        }
        LicenseInfo license = LicenseGuard.loadLicense(this);
        // Without a stored license, needsLicense decides between the setup screen (which offers a
        // trial) and the key activation screen.
        if (license == null) {
            if (LicenseGuard.needsLicense(this)) {
                buildSetupScreen(false);
            } else {
                showMain(null);
            }
        } else {
            if (LicenseGuard.isLicenseValid(this)) {
                LicenseStatus sd = detectInstall(this);
                // A pending license relaxes the gate. The game only has to be found and storage
                // granted, even when isReady() is false.
                if (sd.isReady()
                        || (pendingFolderRequest != null && sd.gameFound && sd.storageGranted)) {
                    // retryAction rebuilds the home screen through showHome, and backAction is
                    // cleared so back leaves the activity.
                    retryAction = new ActionRunnable(this, (byte) 6);
                    backAction = null;
                    // 600 dp and wider switches to the side-by-side layout, with the hero on the
                    // left and the page on the right.
                    final boolean landscape = getResources().getConfiguration().screenWidthDp >= 600;
                    FrameLayout.LayoutParams sp;

                    // === Hero header: logo+title | settings | play ===
                    FrameLayout layout = new FrameLayout(this);
                    layout.setBackground(new RadialGradientDrawable());
                    ClippedBitmapView heroImage = new ClippedBitmapView(this, 0.0f, 0.0f);
                    // getIdentifier returns 0 when the drawable is missing, and the hero then
                    // shows no bitmap.
                    int heroId = getResources().getIdentifier("zf_hero", "drawable", getPackageName());
                    Bitmap hero = null;
                    try {
                        // Catching Throwable also covers OutOfMemoryError from decoding a large
                        // bitmap, so the screen still builds without the image.
                        if (heroId != 0) hero = BitmapFactory.decodeResource(getResources(), heroId);
                    } catch (Throwable oom) { hero = null; }
                    heroImage.setBitmap(hero, 0.6f, 0.4f);
                    layout.addView(heroImage, new FrameLayout.LayoutParams(-1, -1));
                    View grid = new View(this);
                    grid.setBackground(new GridDrawable(ui.dp(32), StateHolder.withAlpha(0.45f, 0xFF2A302C)));
                    layout.addView(grid, new FrameLayout.LayoutParams(-1, -1));
                    View bg = new View(this);
                    // Four-stop scrim: dark at the top edge for the bar, clear through the middle,
                    // and fully opaque near the bottom behind the hero text.
                    bg.setBackground(new LinearGradientDrawable(new int[]{StateHolder.withAlpha(0.7f, 0xFF0F1211), 0, 0, 0xFF0F1211}, new float[]{0f, 0.26f, 0.5f, 0.96f}));
                    layout.addView(bg, new FrameLayout.LayoutParams(-1, -1));

                    LinearLayout topBar = ui.createVerticalLayout();
                    topBar.addView(createInsetSpacer(true));
                    LinearLayout tr = ui.createRow();
                    tr.setPadding(ui.dp(16), ui.dp(8), ui.dp(4), ui.dp(8));
                    tr.addView(ui.createLogo());
                    TextView title = ui.createText("ZeroFront", 16f, 0xFFD6D3C8, Brand.display());
                    title.setPadding(ui.dp(10), 0, 0, 0);
                    tr.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
                    tr.addView(buildLanguageToggle(false));
                    View accountButton = ui.createIconButton("account_circle", 0xFFD6D3C8, new ActionClickListener2(this, (byte) 27));
                    accountButton.setContentDescription(russian ? "Сетевой профиль" : "Network profile");
                    ((LinearLayout.LayoutParams) accountButton.getLayoutParams()).leftMargin = ui.dp(4);
                    tr.addView(accountButton);
                    View menuButton = ui.createIconButton("more_vert", 0xFFD6D3C8, new ActionClickListener2(this, (byte) 28));
                    menuButton.setContentDescription(russian ? "Доступ" : "Access");
                    tr.addView(menuButton);
                    topBar.addView(tr, new LinearLayout.LayoutParams(-1, ui.dp(56)));
                    layout.addView(topBar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

                    LinearLayout heroBlock = ui.createVerticalLayout();
                    String modDisplayName = "Zero Hour";
                    TextView hint = ui.createText("COMMAND & CONQUER: GENERALS", 11.0f, 0xFFFFD58A, Brand.body());
                    hint.setLetterSpacing(0.08f);
                    hint.setSingleLine(true);
                    heroBlock.addView(hint);
                    TextView content = ui.createText(modDisplayName, (landscape ? 44.0f : 34.0f), 0xFFD6D3C8, Brand.display());
                    content.setLineSpacing(0, 1.05f);
                    ui.addWithTopMargin(heroBlock, content, 2);
                    // The main Play call to action. Its click listener is the same
                    // ActionClickListener2 family as the icon buttons, in mode 29.
                    LicenseButton cta = ui.createButton(0, "play_arrow", (russian ? "Играть" : "Play"), 18, 60, new ActionClickListener2(this, (byte) 29));
                    ui.addWithTopMargin(heroBlock, cta, 14);

                    // Shows what launching will do: the chosen engine and the game folder.
                    StateHolder heroUi = this.ui;
                    // ins.gamePath is used as a filesystem path. Only its last segment is shown.
                    LicenseStatus ins = detectInstall(this);
                    // The label reads "Reforged", "Classic" or "Choose engine" depending on the
                    // stored default. The Classic label's language follows the device locale, not
                    // the russian field.
                    String eng = ZeroFrontSupport.resolveDefaultEngine(this);
                    String engLabel = "reforged".equals(eng) ? "Reforged"
                            : "classic".equals(eng) ? (ZeroFrontSupport.isRussianLocale(this) ? "\u041a\u043b\u0430\u0441\u0441\u0438\u043a\u0430" : "Classic")
                            : (russian ? "Выбрать движок" : "Choose engine");
                    // Only the folder's own name is shown, for example "/storage/emulated/0/ZH"
                    // gives "ZH".
                    String folderName = (ins.gamePath == null)
                            ? (russian ? "папка не указана" : "no folder set")
                            : new File(ins.gamePath).getName();
                    // getName is empty for a root path such as "/", so the whole path is shown
                    // instead.
                    if (folderName.isEmpty()) folderName = ins.gamePath != null ? ins.gamePath : folderName;
                    LinearLayout engineRow = ui.createRow();
                    engineRow.setGravity(Gravity.CENTER);
                    engineRow.setMinimumHeight(ui.dp(44));
                    engineRow.setBackground(ui.createRipple(new DrawableSupplier((byte) 9), new DrawableSupplier((byte) 10), 0, 2, false));
                    engineRow.setClickable(true);
                    TextView engineText = ui.createText(engLabel + " · " + folderName, 13, 0xFFB4B2A8, Brand.body());
                    engineText.setSingleLine(true);
                    engineText.setEllipsize(TextUtils.TruncateAt.END);
                    int hwp = getResources().getDisplayMetrics().widthPixels;
                    int landScreenWidthDp = getResources().getConfiguration().screenWidthDp;
                    // In wide layouts the text may use half the screen width. For example, 1080 px
                    // wide at 2 px per dp gives 540 - 312 = 228 px as the maximum text width.
                    int hp = (int)(hwp * (landScreenWidthDp >= 600 ? 0.5f : 1f));
                    engineText.setMaxWidth(hp - ui.dp(156));
                    engineRow.addView(engineText, new LinearLayout.LayoutParams(-2, -2));
                    String chTxt = ZeroFrontSupport.isRussianLocale(this) ? "сменить" : "change";
                    TextView changeBtn = ui.createText(chTxt, 12, 0xFFFFD58A, Brand.bold());
                    changeBtn.setGravity(Gravity.CENTER);
                    changeBtn.setSingleLine(true);
                    changeBtn.setPadding(ui.dp(10), 0, ui.dp(10), 0);
                    // The chip uses 12 % and 40 % alpha versions of the accent colour for fill and
                    // border, with a border at least 1 px wide.
                    changeBtn.setBackground(new RoundedRectDrawable(StateHolder.withAlpha(0.12f, 0xFFF0A830), StateHolder.withAlpha(0.4f, 0xFFF0A830), Math.max(1, ui.dp(1)), ui.dp(6), 0));
                    changeBtn.setClickable(true);
                    changeBtn.setContentDescription(ZeroFrontSupport.isRussianLocale(this) ? "Сменить мод" : "Change mod");
                    changeBtn.setOnClickListener(new ActionClickListener2(this, (byte) 4));
                    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, ui.dp(28));
                    cp.leftMargin = ui.dp(10);
                    engineRow.addView(changeBtn, cp);
                    String ariLabel = (russian ? "Что запустится: " : "What will start: ") + engLabel + ", " + folderName;
                    engineRow.setContentDescription(ariLabel);
                    engineRow.setOnClickListener(new ActionClickListener2(this, (byte) 5));
                    engineRow.setLayoutParams(new LinearLayout.LayoutParams(-1, ui.dp(44)));
                    heroUi.addWithTopMargin(heroBlock, engineRow, 4);

                    LinearLayout second = ui.createRow();
                    // Settings and Help share one row with equal weights, so each takes half the
                    // width minus the 8 dp gap.
                    LicenseButton tools = ui.createButton(1, "tune", (russian ? "Настройки" : "Settings"), 14, 44, new LicenseClickListener(this, (byte) 0));
                    tools.applyBackground(StateHolder.withAlpha(0.75f, 0xFF0F1211));
                    second.addView(tools, new LinearLayout.LayoutParams(0, ui.dp(44), 1));
                    LicenseButton help = ui.createButton(1, "help", (russian ? "Помощь" : "Help"), 14, 44, new LicenseClickListener(this, (byte) 1));
                    help.applyBackground(StateHolder.withAlpha(0.75f, 0xFF0F1211));
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ui.dp(44), 1);
                    layoutParams.leftMargin = ui.dp(8);
                    second.addView(help, layoutParams);
                    ui.addWithTopMargin(heroBlock, second, 12);

                    // In landscape the hero block ends with its own bottom inset spacer, because
                    // the hero column reaches the bottom edge.
                    if (landscape) {
                        heroBlock.addView(createInsetSpacer(false));
                    }
                    sp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
                    sp.leftMargin = ui.dp(16);
                    sp.rightMargin = ui.dp(16);
                    sp.bottomMargin = ui.dp(16);
                    layout.addView(heroBlock, sp);
                    LinearLayout.LayoutParams pcp;
                    // bannerFrame is set only in portrait, where the hero is a fixed-height banner
                    // (364 dp plus topInset) inside the scroll view. In landscape it stays
                    // null, and the hero gets its size from the side-by-side row.
                    bannerFrame = null;
                    if (!landscape) {
                        // Portrait banner height is 364 dp plus the status bar inset, so the hero
                        // art extends under the transparent status bar.
                        pcp = new LinearLayout.LayoutParams(-1, ui.dp(364) + topInset);
                        layout.setLayoutParams(pcp);
                        bannerFrame = layout;
                    }

                    // === Page content ===
                    LinearLayout page = ui.createVerticalLayout();
                    page.setPadding(ui.dp(16), ui.dp(landscape ? 16.0f : 8.0f), ui.dp(16), ui.dp(24));
                    if (landscape) {
                        page.addView(createInsetSpacer(true));
                    }

                    // The update card comes first on the page, and only when latestVersion is new
                    // enough.
                    addUpgradeCard(page);

                    // License status card
                    LinearLayout subCard = ui.createVerticalLayout();
                    subCard.setPadding(ui.dp(16), ui.dp(14), ui.dp(12), ui.dp(14));
                    StateHolder subUi = this.ui;
                    subCard.setBackground(subUi.createRipple(new StyleSupplier(this, (byte) 7), new StyleSupplier(this, (byte) 0), subUi.dp(14), 0, false));
                    subCard.setClickable(true);
                    subCard.setOnClickListener(new ActionClickListener2(this, (byte) 0));

                    // computeLicenseView supplies the badge, the end date, the remaining amount,
                    // the bar fraction and the ending-soon flag for this card.
                    SubscriptionLabel ml = computeLicenseView(license);
                    LinearLayout subRow = ui.createRow();
                    subRow.addView(ml.buildLabel());
                    TextView subName = ui.createText(ml.primaryText, 13.0f, 0xFFB4B2A8, Brand.body());
                    subName.setSingleLine(true);
                    subName.setEllipsize(TextUtils.TruncateAt.END);
                    subName.setPadding(ui.dp(8), 0, ui.dp(8), 0);
                    subRow.addView(subName, new LinearLayout.LayoutParams(0, -2, 1));
                    // Fewer than about three days (or a trial) uses the orange colour instead of
                    // the brighter amber.
                    TextView remainingText = ui.createText(ml.secondaryText, 14.0f, ml.endingSoon ? 0xFFF0A830 : 0xFFFFBE4D, Brand.bold());
                    subRow.addView(remainingText);
                    View subArrow = ui.createIcon(24, 0xFF72756E, "chevron_right");
                    ((LinearLayout.LayoutParams) subArrow.getLayoutParams()).leftMargin = ui.dp(4);
                    subRow.addView(subArrow);
                    subCard.addView(subRow);
                    View remainingBar = new View(this);
                    // The bar fills remainingFraction of its width, so a card with 45 days left on
                    // a 90-day scale is half full.
                    remainingBar.setBackground(new DividerDrawable(ml.remainingFraction, 0xFFF0A830));
                    LinearLayout.LayoutParams d = new LinearLayout.LayoutParams(-1, ui.dp(4));
                    d.topMargin = ui.dp(10);
                    d.rightMargin = ui.dp(4);
                    subCard.addView(remainingBar, d);
                    page.addView(subCard);

                    StateHolder buttonBar = this.ui;
                    LinearLayout ready = buttonBar.createCard();
                    ready.setOrientation(LinearLayout.HORIZONTAL);
                    ready.setGravity(Gravity.CENTER_VERTICAL);
                    ready.setPadding(ui.dp(16), ui.dp(14), ui.dp(8), ui.dp(14));
                    ready.addView(ui.createIcon(22, 0xFF7FC97A, "check_circle"));
                    LinearLayout readyText = ui.createVerticalLayout();
                    readyText.setPadding(ui.dp(12), 0, 0, 0);
                    readyText.addView(ui.createBoldText(russian ? "Игра готова к запуску" : "Ready to play"));
                    // The "3/3" text is fixed; this card is only built once isReady or the
                    // pending-request condition above has passed.
                    readyText.addView(ui.createText((russian ? "СТАТУС: ГОТОВ · 3/3" : "STATUS: READY · 3/3"), 12, 0xFF8E918A, Brand.body()));
                    ready.addView(readyText, new LinearLayout.LayoutParams(0, -2, 1));
                    View readyArrow = ui.createIconButton("chevron_right", 0xFFF0A830, new ActionClickListener2(this, (byte) 24));
                    readyArrow.setLayoutParams(new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
                    ready.addView(readyArrow);
                    buttonBar.addWithTopMargin(page, ready, 12);

                    LinearLayout callsign = ui.createSection(page, (russian ? "Позывной" : "Callsign"));
                    TextView callsignEdit = ui.createEditText(null, false);
                    callsignEdit.setText(LicenseGuard.getDisplayName(this));
                    // The callsign is capped at 11 characters; NickTextWatcher receives each edit.
                    callsignEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                    callsignEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    callsignEdit.addTextChangedListener(new NickTextWatcher(this));
                    ui.addWithTopMargin(callsign, callsignEdit, 8);
                    StateHolder captionBar = this.ui;
                    captionBar.addWithTopMargin(callsign, captionBar.createCaption((russian ? "Ник в сетевой игре. Применится при следующем запуске." : "Your name in network games. Applies on next launch.")), 6);

                    // Local network diagnostics: the Wi-Fi address, and whether a VPN or
                    // mobile data is active.
                    LinearLayout lan = ui.createSection(page, (russian ? "Локальная сеть" : "Local network"));
                    final String lanAddress = NetworkUtils.getLocalIpAddress();

                    boolean vpnActive = false;
                    boolean cellularOnly = false;
                    try {
                        // Walks every network, not just the default one, so a VPN or a cellular
                        // link is seen even while Wi-Fi carries traffic.
                        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                        for (Network net : cm.getAllNetworks()) {
                            NetworkCapabilities nc = cm.getNetworkCapabilities(net);
                            if (nc == null) continue;
                            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) vpnActive = true;
                            // cellularOnly becomes true whenever any network has the cellular
                            // transport and internet capability, even if Wi-Fi is also up.
                            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                    && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                                cellularOnly = true;
                            }
                        }
                    } catch (Exception ignored) {
                        // Diagnostics must never break the screen.
                    }

                    LinearLayout lanStatus = ui.createCard();
                    lanStatus.setPadding(ui.dp(16), ui.dp(14), ui.dp(16), ui.dp(14));

                    LinearLayout wifiRow = ui.createRow();
                    // A null Wi-Fi address switches the row to the grey wifi_off icon and the "LAN
                    // play needs Wi-Fi" text.
                    wifiRow.addView(ui.createIcon(22, lanAddress != null ? 0xFF7FC97A : 0xFF8E918A,
                            lanAddress != null ? "wifi" : "wifi_off"));
                    LinearLayout wifiText = ui.createVerticalLayout();
                    wifiText.setPadding(ui.dp(12), 0, 0, 0);
                    wifiText.addView(ui.createBoldText(lanAddress != null
                            ? (russian ? "Wi-Fi подключён" : "Wi-Fi connected")
                            : (russian ? "Wi-Fi не подключён" : "Wi-Fi is off")));
                    wifiText.addView(lanAddress != null
                            ? ui.createEllipsizedText(lanAddress, 13, 0xFF8E918A)
                            : ui.createText(russian ? "Без Wi-Fi игра по локальной сети недоступна" : "LAN play needs Wi-Fi", 13, 0xFF8E918A, Brand.body()));
                    wifiRow.addView(wifiText, new LinearLayout.LayoutParams(0, -2, 1));
                    lanStatus.addView(wifiRow);

                    // Warning chips for an active VPN and for mobile data.
                    if (vpnActive || (cellularOnly && lanAddress != null)) {
                        LinearLayout chips = ui.createRow();
                        if (vpnActive) {
                            chips.addView(ui.createChip(
                                    russian ? "Включён VPN" : "VPN is on",
                                    0xFFF0A830, StateHolder.withAlpha(0.14f, 0xFFF0A830), "vpn_lock"));
                        }
                        if (cellularOnly && lanAddress != null) {
                            LinearLayout.LayoutParams cel = new LinearLayout.LayoutParams(-2, -2);
                            // The second chip gets a 6 dp gap only when the VPN chip sits before
                            // it.
                            cel.leftMargin = vpnActive ? ui.dp(6) : 0;
                            chips.addView(ui.createChip(
                                    russian ? "Мобильные данные" : "Mobile data",
                                    0xFFF0A830, StateHolder.withAlpha(0.14f, 0xFFF0A830), "signal_cellular_alt"), cel);
                        }
                        ui.addWithTopMargin(lanStatus, chips, 12);
                    }

                    TextView lanHelp = ui.createText(russian
                            ? "Оба телефона должны быть в одной сети: у адресов совпадают первые три числа (192.168.1.15 и 192.168.1.23). Гостевой Wi-Fi часто изолирует устройства — тогда раздайте точку доступа с одного из телефонов. VPN на время игры выключите."
                            : "Both phones must be on the same network: the first three numbers of the addresses match (192.168.1.15 and 192.168.1.23). Guest Wi-Fi often isolates devices — then share a hotspot from one of the phones. Turn VPN off while playing.",
                            13, 0xFF8E918A, Brand.body());
                    lanHelp.setLineSpacing(0, 1.25f);
                    ui.addWithTopMargin(lanStatus, lanHelp, 12);
                    ui.addWithTopMargin(lan, lanStatus, 8);

                    LinearLayout news = ui.createSection(page, (russian ? "Новости" : "News"));

                    // Horizontal shelf for promo cards; the padding keeps the first card aligned
                    // with the page text while later cards can scroll to the edges.
                    SnapScrollView hsv = new SnapScrollView(this, this);
                    hsv.setHorizontalScrollBarEnabled(false);
                    hsv.setClipToPadding(false);
                    hsv.setPadding(ui.dp(16), 0, ui.dp(16), 0);

                    promoRow = ui.createRow();
                    promoRow.setGravity(Gravity.TOP);
                    hsv.addView(promoRow, new FrameLayout.LayoutParams(-2, -2));

                    LinearLayout.LayoutParams shelfParams = new LinearLayout.LayoutParams(-1, -2);
                    // Negative margins cancel the page's 16 dp side padding, so the shelf runs
                    // edge to edge while its own padding realigns the cards.
                    shelfParams.leftMargin = -ui.dp(16);
                    shelfParams.rightMargin = -ui.dp(16);
                    shelfParams.topMargin = ui.dp(8);
                    news.addView(hsv, shelfParams);
                    // The news section starts hidden. newsSection and promoRow keep references to
                    // it for later updates.
                    news.setVisibility(View.GONE);
                    newsSection = news;
                    LinearLayout websiteRow = ui.createRow();
                    websiteRow.setPadding(ui.dp(16), 0, ui.dp(16), 0);
                    websiteRow.setBackground(ui.createRippleButton(1, 0));
                    websiteRow.setClickable(true);
                    websiteRow.setFocusable(true);
                    websiteRow.addView(ui.createIcon(20, 0xFFF0A830, "language"));
                    TextView websiteRowLabel = ui.createUppercaseText((russian ? "Официальный сайт" : "Official website"), 15.0f, 0.03f, 0xFFF0A830);
                    websiteRowLabel.setPadding(ui.dp(12), 0, ui.dp(12), 0);
                    websiteRow.addView(websiteRowLabel, new LinearLayout.LayoutParams(0, -2, 1));
                    websiteRow.addView(ui.createIcon(18, 0xFF8E918A, "open_in_new"));
                    websiteRow.setOnClickListener(new ActionClickListener2(this, (byte) 26));
                    websiteRow.setLayoutParams(new LinearLayout.LayoutParams(-1, ui.dp(52)));
                    ui.addWithTopMargin(page, websiteRow, 24);
                    LinearLayout aboutSection = ui.createSection(page, (russian ? "О программе" : "About"));
                    LinearLayout aboutCard = ui.createCard();
                    ui.addWithTopMargin(aboutSection, aboutCard, 8);
                    // The About rows use LicenseActionTask modes 3 and 4 for their actions; mode
                    // 17 is what showFfmpegNotice wires to its Full text button.
                    aboutCard.addView(buildMenuRow((russian ? "Reforged использует FFmpeg (LGPL 2.1+)" : "Reforged uses FFmpeg (LGPL 2.1+)"), "chevron_right", new LicenseActionTask(this, (byte) 3)));
                    aboutCard.addView(ui.createDivider());
                    aboutCard.addView(buildMenuRow("Zero Hour Reforged (GPL-3.0) — github.com/reforged-dev/CnCGeneralsZH-Reforged", "open_in_new", new LicenseActionTask(this, (byte) 4)));
                    ScrollView scrollView = new ScrollView(this);
                    scrollView.setVerticalScrollBarEnabled(false);
                    LinearLayout scrollContent = ui.createVerticalLayout();
                    // In portrait the hero banner scrolls with the page; in landscape it is placed
                    // next to the scroll view below.
                    if (!landscape) {
                        scrollContent.addView(layout);
                    }
                    scrollContent.addView(page);
                    scrollView.addView(scrollContent, new FrameLayout.LayoutParams(-1, -2));
                    LinearLayout root = ui.createVerticalLayout();
                    root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));
                    root.addView(createInsetSpacer(false));
                    if (landscape) {
                        LinearLayout wf = ui.createRow();
                        wf.setGravity(Gravity.TOP);
                        // Weights 1.25 and 1 split the width, so the hero takes 5/9 and the
                        // scrolling page 4/9.
                        wf.addView(layout, new LinearLayout.LayoutParams(0, -1, 1.25f));
                        wf.addView(root, new LinearLayout.LayoutParams(0, -1, 1));
                        root = wf;
                    }
                    // Cached news is filled in after the page is shown. promoRow and newsSection
                    // are assigned above, so they already point at this page.
                    showScreen(7, root, false);
                    // Mode 0 is MODE_PRIVATE, the same preferences file as "gzh_lic" elsewhere.
                    String cachedContent = getApplicationContext().getSharedPreferences("gzh_lic", 0).getString("promo_json", null);
                    if (cachedContent != null) {
                        showPromoCards(cachedContent);
                    }
                    if (!promoFetchStarted) {
                        promoFetchStarted = true;
                        new Thread(new ActionRunnable(this, (byte) 18)).start();
                    }
                    // A message left by an earlier step is shown once over the new home screen and
                    // then cleared.
                    if (pendingMessage != null) {
                        showSnackbar(pendingMessage, "check_circle", 0xFF7FC97A);
                        pendingMessage = null;
                    }
                } else {
                    // A valid license but an install that is not ready falls back to the setup
                    // screen.
                    buildSetupScreen(false);
                }
            } else {
                // An invalid stored license shows the checking screen and forces a visible
                // refresh, whose result decides the next screen.
                showChecking();
                checkSubscription(true);
            }
        }
    }

	/**
	 * Routes a finished engine or folder request by its kind. Kind 1 reopens the settings panel.
	 * Kind 2 only reacts when isTemp is true, by closing the overlay and naming the detected mod.
	 * Any other kind reopens the engine picker with the request's values.
	 */
	public final void presentEngineResult(LicenseRequest r, boolean isTemp) {
		if (r.kind == REQUEST_FROM_SETTINGS) {
			showSettingsPanel();
			return;
		}
		if (r.kind == 2) {
			if (isTemp) {
				removeOverlay();
				showSnackbar(ModScanner2.describeMod(detectInstall(this).gamePath, russian), "check_circle", MINT);
			}
		} else {
			showEnginePicker(r.trialPlay, r.engine, r.showFirst);
		}
	}

	/**
	 * A non-temporary result just rebuilds the setup screen. A temporary one parks the request
	 * without its path in pendingFolderRequest and sends the path to SetupActivity as "set_game";
	 * onResume later reopens the parked request.
	 */
	public final void handleSetupResult(LicenseRequest result, boolean isTemp) {
		if (!isTemp) {
			buildSetupScreen(false);
			return;
		}
		pendingFolderRequest = new LicenseRequest(result.trialPlay, result.engine, result.showFirst, null, result.kind);
		Intent setup = new Intent();
		setup.setClassName(this, "com.obtebex.zerohour.SetupActivity");
		setup.putExtra("zf_action", "set_game");
		setup.putExtra("zf_path", result.path);
		startActivity(setup);
	}

	/**
	 * Muted 13 sp text with 1.25 line spacing, used for the explanations inside the scan card.
	 */
	public final TextView buildStatusText(String text) {
		TextView tv = ui.createText(text, 13, MUTED, Brand.body());
		tv.setLineSpacing(0, 1.25F);
		return tv;
	}

	public final void setRussian(boolean ru) {
		// Only a real change is saved and redrawn. retryAction rebuilds whichever screen is showing.
		if (ru != russian) {
			// apply writes the language_tag choice asynchronously, and the field changes before
			// the rebuild so the new screen reads the new language.
			getSharedPreferences("generalszh_setup", 0).edit().putString("language_tag", ru ? "ru" : "en").apply();
			russian = ru;
			if (retryAction != null) {
				retryAction.run();
			}
		}
	}

	/**
	 * Swaps the whole screen. The state is set first, any overlay is removed (which runs its close
	 * action), the old content is dropped, and the spacer lists are rebuilt from "top" and
	 * "bottom" tags in the new tree before insets are applied. Spacers that builders registered
	 * but that are not in the shown tree are dropped by the clear.
	 */
	public final void showScreen(int state, LinearLayout layout, boolean centered) {
		screenState = (byte) state;
		removeOverlay();
		contentLayout.removeAllViews();
		topSpacers.clear();
		bottomSpacers.clear();
		// Gravity 1 centres the content horizontally when its width is capped below.
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(-1, -1, 1);
		if (centered) {
			// Centred screens are at most 520 dp wide. On a 1080 px phone at density 3 (1560 px
			// cap), they use the full width.
			flp.width = Math.min(getResources().getDisplayMetrics().widthPixels, ui.dp(520));
		}
		contentLayout.addView(layout, flp);
		collectTaggedViews(layout);
		updateLayoutHeights();
	}

	/**
	 * Does nothing when the current screen has no progress line. When it writes, the line becomes
	 * visible even if the text is empty.
	 */
	public final void setProgressMessage(String text, int color) {
		if (progressText != null) {
			progressText.setText(text);
			progressText.setTextColor(color);
			progressText.setVisibility(View.VISIBLE);
			if (callsignField != null) {
				// Error colour marks the key field as invalid.
				ui.applyEditBackground(callsignField, color == DANGER);
			}
		}
	}

	/**
	 * Bottom-sheet shell with a rounded top, a drag handle and bottom padding. Callers add content
	 * and pass it to showOverlay or addScrollSheet.
	 */
	public final LinearLayout createSheet() {
		LinearLayout sheet = ui.createVerticalLayout();
		sheet.setBackground(new RoundedRectDrawable(-15328744, -13354186, Math.max(1, ui.dp(1)), ui.dp(16), 1));
		sheet.setElevation(ui.dp(16));
		sheet.setClickable(true);
		sheet.setPadding(0, ui.dp(DP_PAD_M), 0, ui.dp(20));
		View handle = new View(this);
		handle.setBackground(new DividerDrawable(1.0F, -13354186));
		LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(ui.dp(36), ui.dp(4));
		// Gravity 1 centres the 36 dp handle horizontally.
		handleLp.gravity = 1;
		handleLp.bottomMargin = ui.dp(12);
		sheet.addView(handle, handleLp);
		return sheet;
	}

	/**
	 * One 56 dp row for a bottom sheet. A colour of 0 selects the default icon and text colours; a
	 * value string adds a muted right-hand label; a content_copy trailing icon is drawn in the
	 * accent colour, any other one in grey.
	 */
	public final LinearLayout createSheetRow(String icon, String label, int color, String trailingIcon, String value, Runnable action) {
		LinearLayout row = ui.createRow();
		row.setPadding(ui.dp(20), 0, ui.dp(20), 0);
		row.setMinimumHeight(ui.dp(56));
		row.setBackground(ui.createRipple(new DrawableSupplier((byte) 7), new DrawableSupplier((byte) 8), 0, 2, false));
		row.setClickable(true);
		row.addView(ui.createIcon(22, color != 0 ? color : -4935000, icon));
		TextView title = ui.createText(label, 15, color != 0 ? color : SOFT, Brand.body());
		title.setPadding(ui.dp(16), 0, ui.dp(DP_PAD_M), 0);
		row.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
		if (value != null) {
			TextView valueView = ui.createEllipsizedText(value, 13, MUTED);
			valueView.setPadding(0, 0, ui.dp(DP_PAD_M), 0);
			row.addView(valueView);
		}
		if (trailingIcon != null) {
			row.addView(ui.createIcon(22, "content_copy".equals(trailingIcon) ? ORANGE : -9276050, trailingIcon));
		}
		row.setOnClickListener(new RunnableClickListener(action, (byte) 1));
		row.setLayoutParams(new LinearLayout.LayoutParams(-1, ui.dp(56)));
		return row;
	}

	/* Upper-cased prefix of the device id, split into dash-separated groups. */
	public final String formatDeviceId(int length) {
		String id = archivePath;
		String head = id.substring(0, Math.min(length, id.length())).toUpperCase(Locale.ROOT);
		StringBuilder builder = new StringBuilder();
		int next;
		for (int start = 0; start < head.length(); start = next) {
			if (builder.length() > 0) {
				builder.append('-');
			}
			next = start + CODE_GROUP_LEN;
			builder.append(head, start, Math.min(head.length(), next));
		}
		return builder.toString();
	}

	public final String shortenStoragePath(String path) {
		// Replaces the primary storage prefix with a readable label. For example,
		// "/storage/emulated/0/Games/ZH" becomes "Storage/Games/ZH" (or "Память/Games/ZH"); other
		// paths are unchanged and null gives "".
		return path == null ? "" : path.replaceFirst("^/storage/emulated/0/?", russian ? "Память/" : "Storage/");
	}

	/**
	 * Builds the key activation screen (state 1). error, when given, appears under the key field
	 * in the error colour. retryAction rebuilds with the same error, and back returns home only
	 * when a valid license exists.
	 */
	public final void showMain(String error) {
		retryAction = new LicenseTask(this, error, (byte) 8);
		backAction = (LicenseGuard.loadLicense(this) != null && LicenseGuard.isLicenseValid(this)) ? new ActionRunnable(this, (byte) 6) : null;

		LinearLayout page = ui.createVerticalLayout();
		page.addView(createInsetSpacer(true));
		LinearLayout chrome = ui.createRow();
		chrome.setPadding(ui.dp(16), ui.dp(8), ui.dp(8), ui.dp(8));
		chrome.addView(ui.createLogo());
		LinearLayout titles = ui.createVerticalLayout();
		titles.setPadding(ui.dp(10), 0, 0, 0);
		titles.addView(ui.createText("ZeroFront", 16, SOFT, Brand.display()));
		titles.addView(ui.createText(russian ? "Тактический лаунчер" : "Tactical launcher", 11, MUTED, Brand.body()));
		chrome.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
		chrome.addView(HelpDialog.helpButton(this, ui));
		LinearLayout locale = buildLanguageToggle(true);
		LinearLayout.LayoutParams localeLp = new LinearLayout.LayoutParams(-2, -2);
		localeLp.setMarginEnd(ui.dp(DP_PAD_M));
		chrome.addView(locale, localeLp);
		page.addView(chrome, new LinearLayout.LayoutParams(-1, ui.dp(56)));

		LinearLayout column = ui.createVerticalLayout();
		ScrollView scroller = new ScrollView(this);
		scroller.setFillViewport(true);
		scroller.setVerticalScrollBarEnabled(false);
		scroller.addView(column, new FrameLayout.LayoutParams(-1, -2));
		page.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));

		// An empty bottom bar slot keeps the same page structure as the setup screen, which puts
		// its Play footer here.
		page.addView(ui.createVerticalLayout(), new LinearLayout.LayoutParams(-1, -2));
		page.addView(createInsetSpacer(false));

		FrameLayout hero = new FrameLayout(this);
		final int heroH = ui.dp(168);
		final int heroRadius = ui.dp(14);
		hero.setBackground(new RoundedRectDrawable(-14933730, 0, 0, heroRadius, 0));
		ClippedBitmapView art = new ClippedBitmapView(this, heroRadius, heroRadius);
		int heroId = getResources().getIdentifier("zf_onb", "drawable", getPackageName());
		Bitmap heroBmp = null;
		if (heroId != 0) {
			try {
				heroBmp = BitmapFactory.decodeResource(getResources(), heroId);
			} catch (Throwable t) {
				heroBmp = null;
			}
		}
		art.setBitmap(heroBmp, 0.7F, 0.5F);
		hero.addView(art, new FrameLayout.LayoutParams(-1, -1));
		View scrim = new View(this);
		scrim.setBackground(new LinearGradientDrawable(new int[] { 0, 0, StateHolder.withAlpha(0.75F, -15789551) }, new float[] { 0, 0.45F, 1 }));
		hero.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
		LinearLayout heroTexts = ui.createVerticalLayout();
		TextView eyebrow = ui.createUppercaseText("C&C: Generals", 11, 0.08F, -10870);
		eyebrow.setTypeface(Brand.body());
		heroTexts.addView(eyebrow);
		heroTexts.addView(ui.createText("Zero Hour", 24, SOFT, Brand.display()));
		// 8388691 is a gravity value used for the hero text block, pinned with 16 dp left and 14
		// dp bottom margins.
		FrameLayout.LayoutParams heroLp = new FrameLayout.LayoutParams(-2, -2, 8388691);
		heroLp.leftMargin = ui.dp(16);
		heroLp.bottomMargin = ui.dp(14);
		hero.addView(heroTexts, heroLp);
		LinearLayout.LayoutParams heroFrame = new LinearLayout.LayoutParams(-1, heroH);
		heroFrame.leftMargin = ui.dp(DP_CARD_PAD);
		heroFrame.rightMargin = ui.dp(DP_CARD_PAD);
		column.addView(hero, heroFrame);

		LinearLayout card = ui.createVerticalLayout();
		card.setPadding(ui.dp(DP_CARD_PAD), ui.dp(20), ui.dp(DP_CARD_PAD), 0);
		column.addView(card);

		addUpgradeCard(card);
		card.addView(buildProgressBar(1, 3, russian ? "Активация" : "Activation"));
		ui.addWithTopMargin(card, buildTitle(russian ? "Активация доступа" : "Activate access", russian ? "Ключ привязывается к этому устройству." : "The key is bound to this device."), 16);

		TextView caption = ui.createText(russian ? "Ключ доступа" : "Access key", 13, -4935000, Brand.body());
		ui.addWithTopMargin(card, caption, 16);
		// callsignField holds the access key here. AllCaps and a 32-character limit apply as the
		// user types.
		callsignField = ui.createEditText("ZF-XXXX-XXXX-XXXX", true);
		callsignField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		callsignField.setFilters(new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter(32) });
		callsignField.setTextSize(14);
		String saved = LicenseGuard.getStoredKey(this);
		// A stored "TRIAL" marker is not a key, so the field starts empty.
		callsignField.setText("TRIAL".equals(saved) ? "" : saved);
		EditText field = callsignField;
		field.addTextChangedListener(new LicenseCodeWatcher(this));
		LinearLayout inputRow = ui.createRow();
		inputRow.addView(field, new LinearLayout.LayoutParams(0, ui.dp(48), 1));
		View pasteBtn = ui.createButton(1, "content_paste", russian ? "Вставить" : "Paste", 12, 48, new ActionClickListener2(this, (byte) 13));
		pasteBtn.setPadding(ui.dp(12), 0, ui.dp(12), 0);
		LinearLayout.LayoutParams pasteLp = new LinearLayout.LayoutParams(-2, ui.dp(48));
		pasteLp.leftMargin = ui.dp(DP_PAD_M);
		inputRow.addView(pasteBtn, pasteLp);
		ui.addWithTopMargin(card, inputRow, 6);

		pageLayout = ui.createRow();
		pageLayout.setPadding(ui.dp(12), 0, ui.dp(12), 0);
		pageLayout.setMinimumHeight(ui.dp(44));
		pageLayout.setBackground(ui.createRipple(new StyleSupplier(this, (byte) 5), new StyleSupplier(this, (byte) 6), ui.dp(8), 0, false));
		pageLayout.setClickable(true);
		pageLayout.addView(ui.createIcon(18, ORANGE, "content_paste"));
		statusLabel = ui.createText("", 13, -10870, Brand.body());
		statusLabel.setSingleLine(true);
		statusLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		statusLabel.setPadding(ui.dp(10), 0, ui.dp(DP_PAD_M), 0);
		pageLayout.addView(statusLabel, new LinearLayout.LayoutParams(0, -2, 1));
		pageLayout.addView(ui.createText(russian ? "Вставить" : "Paste", 13, ORANGE, Brand.bold()));
		pageLayout.setOnClickListener(new LicenseKeyClickListener(this, field, (byte) 0));
		// The paste row stays hidden until the focus listener or onResume calls
		// refreshClipboardHint and it finds a key.
		pageLayout.setVisibility(View.GONE);
		ui.addWithTopMargin(card, pageLayout, DP_PAD_M);
		field.setOnFocusChangeListener(new LicenseFocusListener(this));
		TextView hint = ui.createText("", 13, MUTED, Brand.body());
		hint.setLineSpacing(0, 1.2F);
		hint.setVisibility(View.GONE);
		// The hint under the field becomes this screen's progress line, so setProgressMessage
		// writes errors and progress here.
		progressText = hint;
		ui.addWithTopMargin(card, hint, DP_PAD_XS);

		actionButton = ui.createButton(0, null, russian ? "Активировать" : "Activate", 15, 48, new LicenseKeyClickListener(this, field, (byte) 1));
		ui.addWithTopMargin(card, actionButton, 16);

		// Only users who still need a license get the free-trial button.
		if (LicenseGuard.needsLicense(this)) {
			View trial = ui.createButton(1, null, russian ? "Попробовать бесплатно" : "Try for free", 15, 48, new ActionClickListener2(this, (byte) 14));
			ui.addWithTopMargin(card, trial, DP_PAD_M);
		}

		View buyBtn = ui.createButton(2, "send", russian ? "Купить ключ в Telegram" : "Buy a key in Telegram", 14, 44, new ActionClickListener2(this, (byte) 15));
		ui.addWithTopMargin(card, buyBtn, DP_PAD_M);

		// This must run after progressText and callsignField are assigned above. Otherwise
		// setProgressMessage would skip the hint and the error state.
		if (error != null) {
			setProgressMessage(error, DANGER);
		}

		// A weighted empty view pushes the footer to the bottom when the content is shorter than
		// the screen; setFillViewport makes that possible.
		column.addView(new View(this), new LinearLayout.LayoutParams(-1, 0, 1));
		LinearLayout footer = ui.createVerticalLayout();
		footer.setPadding(ui.dp(DP_CARD_PAD), ui.dp(24), ui.dp(DP_CARD_PAD), ui.dp(12));
		LinearLayout deviceRow = ui.createRow();
		deviceRow.setPadding(ui.dp(12), 0, ui.dp(12), 0);
		deviceRow.setBackground(ui.createRipple(new StyleSupplier(this, (byte) 1), new StyleSupplier(this, (byte) 2), 0, 2, false));
		deviceRow.addView(ui.createText(russian ? "ID устройства" : "Device ID", 13, -4935000, Brand.body()), new LinearLayout.LayoutParams(0, -2, 1));
		// The footer shows only the first 12 characters of the device id, as three dash-joined
		// groups.
		deviceRow.addView(ui.createEllipsizedText(formatDeviceId(CODE_PREFIX_LEN), 13, SOFT));
		View copy = ui.createIcon(16, ORANGE, "content_copy");
		((LinearLayout.LayoutParams) copy.getLayoutParams()).leftMargin = ui.dp(DP_PAD_M);
		deviceRow.addView(copy);
		deviceRow.setClickable(true);
		deviceRow.setOnClickListener(new ActionClickListener2(this, (byte) 3));
		deviceRow.setLayoutParams(new LinearLayout.LayoutParams(-1, ui.dp(44)));
		footer.addView(deviceRow);
		LinearLayout legal = ui.createRow();
		legal.addView(ui.createText(russian ? "Открытый код · GPL-3.0" : "Open source · GPL-3.0", 11, -9276050, Brand.body()), new LinearLayout.LayoutParams(0, -2, 1));
		String webLabel = russian ? "Официальный сайт" : "Official website";
		TextView link = ui.createText(webLabel, 13, -16819, Brand.body());
		link.setSingleLine(true);
		Drawable globe = ui.loadIcon("language", -16819);
		if (globe != null) {
			globe.setBounds(0, 0, ui.dp(18), ui.dp(18));
			link.setCompoundDrawablesRelative(globe, null, null, null);
			link.setCompoundDrawablePadding(ui.dp(4));
		}
		link.setGravity(16);
		link.setPadding(0, ui.dp(8), 0, ui.dp(8));
		link.setOnClickListener(new ActionClickListener2(this, (byte) 25));
		legal.addView(link);
		ui.addWithTopMargin(footer, legal, DP_PAD_M);
		column.addView(footer);

		// true centres the page with the 520 dp width cap.
		showScreen(SCREEN_MAIN, page, true);
	}

	public final void showChecking() {
		// On this screen actionButton now points to the Retry button, not the Activate button from
		// the main screen.
		retryAction = new ActionRunnable(this, (byte) 5);
		backAction = null;
		// buildLoadingScreen also installs a fresh hidden progressText for this screen.
		LicenseLayout loading = buildLoadingScreen(null, -1005520, true, russian ? "Проверяем подписку…" : "Checking subscription…", russian ? "Обычно это занимает пару секунд." : "It usually takes a couple of seconds.", false);
		LinearLayout card = loading.contentContainer;
		actionButton = ui.createButton(1, "refresh", russian ? "Повторить" : "Retry", 15, 48, new ActionClickListener2(this, (byte) 11));
		ui.addWithTopMargin(card, actionButton, 24);
		// The secondary button leads back to entering a different key through ActionClickListener2
		// mode 12.
		ui.addWithTopMargin(card, ui.createButton(2, null, russian ? "Ввести другой ключ" : "Enter another key", 14, 44, new ActionClickListener2(this, (byte) 12)), DP_PAD_M);
		// State 2. checkSubscription skips progress text only on state 7, so a visible refresh
		// writes into this screen's line.
		showScreen(SCREEN_CHECKING, loading.rootContainer, true);
	}

    /**
     * Builds a modal card with a title, a body and two buttons, then hands it to showOverlay.
     * onSecondary may be null; showInstallPermissionNotice passes null.
     */
    public final void showMessageCard(String iconName, int iconColor, String title, String body, String secondary, String primary, Runnable onPrimary, Runnable onSecondary) {
        LinearLayout card = ui.createVerticalLayout();
        card.setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(20));
        card.setBackground(new RoundedRectDrawable(0xFF1C211E, 0xFF343B36, Math.max(1, ui.dp(1)), ui.dp(14), 0));
        card.setElevation(ui.dp(16));
        card.setClickable(true);
        // The accent colour gets an untinted frame, alpha 0, because the next lines give it a
        // solid dark background instead.
        card.addView(ui.createIconFrame(iconName, iconColor, 44, 22, iconColor == 0xFFF0A830 ? 0 : 0.14f, 0));
        if (iconColor == 0xFFF0A830) {
            card.getChildAt(0).setBackground(new RoundedRectDrawable(0xFF241C0E, 0, 0, ui.dp(8), 0));
        }
        TextView titleView = ui.createText(title, 19, 0xFFD6D3C8, Brand.display());
        titleView.setLineSpacing(0.0f, 1.15f);
        ui.addWithTopMargin(card, titleView, 16);
        TextView bodyView = ui.createText(body, 14, 0xFFB4B2A8, Brand.body());
        bodyView.setLineSpacing(0, 1.3f);
        ui.addWithTopMargin(card, bodyView, 6);
        LinearLayout buttonRow = ui.createRow();
        buttonRow.setGravity(Gravity.END);
        // The secondary button's listener receives onSecondary, which may be null, as with the
        // install-permission notice.
        LicenseButton secondaryButton = ui.createButton(1, null, secondary, 12, 44, new LicenseClickListener2(this, onSecondary, (byte) 1));
        buttonRow.addView(secondaryButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(44)));
        // The primary listener gets both runnables, so it can act on the primary choice while
        // knowing the secondary one.
        LicenseButton primaryButton = ui.createButton(0, null, primary, 14, 44, new DialogClickListener(this, onSecondary, onPrimary, (byte) 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(44));
        params.leftMargin = ui.dp(8);
        buttonRow.addView(primaryButton, params);
        ui.addWithTopMargin(card, buttonRow, 20);
        showOverlay(card, false);
    }

    /**
     * Full-width tappable row with wrapping text and a trailing icon; a tap runs action through
     * RunnableClickListener mode 2.
     */
    public final LinearLayout buildMenuRow(String title, String iconName, Runnable action) {
        LinearLayout row = ui.createRow();
        row.setPadding(ui.dp(16), ui.dp(12), ui.dp(12), ui.dp(12));
        row.setMinimumHeight(ui.dp(52));
        row.setBackground(ui.createRipple(new DrawableSupplier((byte) 11), new DrawableSupplier((byte) 12), 0, 2, false));
        row.setClickable(true);
        TextView label = ui.createText(title, 14, 0xFFD6D3C8, Brand.body());
        label.setLineSpacing(0, 1.2f);
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View chevron = ui.createIcon(20, 0xFF72756E, iconName);
        LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) chevron.getLayoutParams();
        iconParams.leftMargin = ui.dp(12);
        row.addView(chevron);
        row.setOnClickListener(new RunnableClickListener(action, (byte) 2));
        return row;
    }

    /**
     * Opens the engine picker preselected with the stored default engine and the "show first" box
     * unticked.
     */
    public final void showFirstRunPicker(boolean moveToMod) {
        String stored = ZeroFrontSupport.resolveDefaultEngine(this);
        showEnginePicker(moveToMod, stored, false);
    }

    /**
     * Adds one promo card to the promoRow field, not to a local row. optString yields "" for a
     * missing key, so an absent link or image counts as empty.
     */
    public final void addPromoCard(JSONObject promo, int position) {
        LinearLayout card = ui.createCard();
        String link = promo.optString("link");
        if (!link.isEmpty()) {
            card.setBackground(ui.createRipple(new StyleSupplier(this, (byte) 3), new StyleSupplier(this, (byte) 4), ui.dp(14), 0, false));
            card.setClickable(true);
            card.setOnClickListener(new ActionClickListener(this, link, (byte) 4));
        }
        String imagePath = promo.optString("image");
        if (!imagePath.isEmpty()) {
            ClippedBitmapView imageView = new ClippedBitmapView(this, ui.dp(14), 0);
            card.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(120)));
            // The cache file name keeps only letters, digits, underscores and dots. For example
            // "img/news 1.png" becomes "img_news_1.png" under the cache's promo folder.
            File cached = new File(new File(getCacheDir(), "promo"), imagePath.replaceAll("[^A-Za-z0-9_.]", "_"));
            // The image is loaded off the main thread by BackgroundTask2, which gets the cache
            // file, the source and the view to fill.
            new Thread(new BackgroundTask2(this, cached, imagePath, imageView)).start();
        }
        LinearLayout body = ui.createVerticalLayout();
        body.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(14));
        body.addView(ui.createBoldText(promo.optString("title")));
        String description = promo.optString("body");
        if (!description.isEmpty()) {
            TextView desc = ui.createText(description, 13, 0xFF8E918A, Brand.body());
            desc.setLineSpacing(0,1.2f);
            desc.setMaxLines(4);
            desc.setEllipsize(TextUtils.TruncateAt.END);
            ui.addWithTopMargin(body, desc, 4);
        }
        if (!link.isEmpty()) {
            String hint = russian ? "Подробнее" : "Read more";
            TextView cta = ui.createText(hint, 13, 0xFFFFBE4D, Brand.body());
            ui.addWithTopMargin(body, cta, 8);
        }
        card.addView(body);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ui.dp(272), LinearLayout.LayoutParams.WRAP_CONTENT);
        // Cards after the first get a 12 dp gap; each card is 272 dp wide so the next one peeks in
        // from the edge.
        if (position > 0) params.leftMargin = ui.dp(12);
        promoRow.addView(card, params);
    }

    /**
     * Shows the engine bottom sheet. One-element arrays hold the current choice and the "show
     * first" flag so ModListBuilder, the check row and the rebuild can change them in place.
     * rebuilder refers to itself, so the list can redraw after each tap.
     */
    public final void showEnginePicker(boolean blocked, String stored, boolean forceAsset) {
        String unavailable = ZeroFrontSupport.getUnavailableReason(this);
        LicenseStatus status = detectInstall(this);
        String[] choiceHolder = {stored};
        boolean[] forceHolder = {forceAsset};
        LinearLayout scroll = createSheet();
        LinearLayout layout = ui.createVerticalLayout();
        LinearLayout title = ui.createVerticalLayout();
        title.setPadding(ui.dp(20), ui.dp(4), ui.dp(20), ui.dp(12));
        String titleText = ZeroFrontSupport.isRussianLocale(this) ? "На каком движке играть?" : "Which engine?";
        title.addView(ui.createText(titleText, 18, 0xFFD6D3C8, Brand.display()));
        layout.addView(title);
        LinearLayout container = ui.createVerticalLayout();
        container.setPadding(ui.dp(16), 0, ui.dp(16), 0);
        layout.addView(container);
        final Runnable[] rebuilder = new Runnable[1];
        rebuilder[0] = new ModListBuilder(this, container, unavailable, choiceHolder, status, blocked, forceHolder, rebuilder);
        // The first run draws the cards for the current choice, unavailable reason and install
        // status.
        rebuilder[0].run();
        String checkTitle = ZeroFrontSupport.isRussianLocale(this) ? "Раскрывать первым" : "Show first";
        String checkSub = ZeroFrontSupport.isRussianLocale(this) ?
                "Эта карточка будет раскрыта при следующем «Играть»" : "This card will be expanded next time you tap Play";
        // The check row starts from forceAsset and writes changes into forceHolder through
        // ResultHandler mode 2.
        layout.addView(buildCheckRow(checkTitle, checkSub, forceAsset, new ResultHandler(forceHolder, (byte) 2)));
        addScrollSheet(scroll, layout);
    }

    public final void addUpgradeCard(LinearLayout container) {
        long stamp = latestVersion;
        // Only a stamp above this constant adds the card. checkDownloaded is told the stamp before
        // the card reads the download state.
        if (stamp > 202611061601L) {
            FileUtils.checkDownloaded(this, stamp);
            updateCard = new UpdateCard(ui, updateInstaller, russian);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = ui.dp(16);
            container.addView(updateCard.container, params);
        }
    }

    /**
     * Shows the expired-subscription screen (state 4). retryAction redraws it with the same record
     * and note. inactiveNote replaces the default message only in Russian, so English users always
     * see the built-in text.
     */
    public final void showKeyStatus(LicenseInfo record, String inactiveNote) {
        retryAction = new PendingActionRunnable(this, record, inactiveNote, (byte) 0);
        backAction = null;
        String title = russian ? "Подписка закончилась" : "Subscription has ended";
        String message = (inactiveNote != null && !inactiveNote.isEmpty() && russian) ? inactiveNote
                : (russian ? "Продлите её в боте — ключ останется прежним." : "Renew it in the bot — your key stays the same.");
        LicenseLayout layout = buildLoadingScreen("event_busy", 0xFFF0A830, false, title, message, false);
        LinearLayout box = layout.contentContainer;
        String keyValue = record.name;
        // A record with a key offers copy, renew and re-check; without a key, only a buy button is
        // shown.
        if (keyValue != null && !keyValue.isEmpty()) {
            LinearLayout row = ui.createCard();
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(ui.dp(16), ui.dp(12), ui.dp(4), ui.dp(12));
            LinearLayout textColumn = ui.createVerticalLayout();
            String label = russian ? "Ваш ключ" : "Your key";
            textColumn.addView(ui.createText(label, 12, 0xFF8E918A, Brand.body()));
            TextView keyText = ui.createEllipsizedText(keyValue, 15, 0xFFD6D3C8);
            keyText.setLetterSpacing(0.04f);
            ui.addWithTopMargin(textColumn, keyText, 2);
            row.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(ui.createIconButton("content_copy", 0xFFF0A830, new ActionClickListener(this, keyValue, (byte) 2)));
            ui.addWithTopMargin(box, row, 24);
            String renewTitle = russian ? "Продлить в Telegram" : "Renew in Telegram";
            LicenseButton renewBtn  = ui.createButton(0, "send", renewTitle, 15, 48,  new ActionClickListener(this, keyValue, (byte) 3));
            actionButton = renewBtn;
            ui.addWithTopMargin(box, renewBtn, 24);
            String verifyTitle = russian ? "Я продлил — проверить" : "I've renewed — check";
            ui.addWithTopMargin(box, ui.createButton(1, null, verifyTitle, 15, 48, new ActionClickListener2(this, (byte) 7)), 8);
        } else {
            String buyTitle = russian ? "Купить ключ в Telegram" : "Buy a key in Telegram";
            LicenseButton buyBtn = ui.createButton(0, "send", buyTitle, 15, 48, new ActionClickListener2(this, (byte) 8));
            actionButton = buyBtn;
            ui.addWithTopMargin(box, buyBtn, 24);
        }
        String otherKey = russian ? "Ввести другой ключ" : "Enter another key";
        // DialogClickListener mode 0 gets the record and note for the "Enter another key" path.
        ui.addWithTopMargin(box, ui.createButton(2, null, otherKey, 14, 44, new DialogClickListener(this, record, inactiveNote, (byte) 0)), 8);
        showScreen(4, layout.rootContainer, true);
    }

    public final void launchSetup(String action, String data) {
        // The return flag is set and any pending setupDoneTask is cancelled before leaving for
        // SetupActivity.
        awaitingReturn = true;
        // Removing any pending setupDoneTask stops an earlier delayed completion from firing while
        // the user is away in SetupActivity.
        mainHandler.removeCallbacks(setupDoneTask);
        Intent intent = new Intent();
        intent.setClassName(this, "com.obtebex.zerohour.SetupActivity");
        intent.putExtra("zf_action", action);
        intent.putExtra("zf_path", data);
        startActivity(intent);
    }

    public final void showFfmpegNotice() {
        // Text comes from the bundled notice asset; when it cannot be read, a short built-in
        // summary is used instead.
        String text = readAsset("zf_rf/licenses/ffmpeg-NOTICE.txt");
        if (text == null) {
            text = russian
                    ? "Reforged использует библиотеки FFmpeg 8.1.2 на условиях GNU LGPL 2.1 или новее.\n"
                        + "https://ffmpeg.org"
                    : "Reforged uses libraries from FFmpeg 8.1.2 under the GNU LGPL, version 2.1 or later.\n"
                        + "https://ffmpeg.org";
        }
        String title = russian ? "Лицензия FFmpeg" : "FFmpeg license";
        String fullText = russian ? "Полный текст" : "Full text";
        showDialogCard(title, text, false, fullText, new LicenseActionTask(this, (byte) 17));
    }

    /**
     * Reapplies the current insets. Content gets side padding, top and bottom spacers get their
     * heights, and the portrait banner is resized on the home screen. Layout params change only
     * when a height differs, so unchanged views trigger no layout pass.
     */
    public final void updateLayoutHeights() {
        View content = contentLayout;
        content.setPadding(leftInset, 0, rightInset, 0);
        for (View view : topSpacers) {
            int targetHeight = topInset;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null && params.height != targetHeight) {
                params.height = targetHeight;
                view.setLayoutParams(params);
            }
        }

        for (View view : bottomSpacers) {
            int targetHeight = bottomInset;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null && params.height != targetHeight) {
                params.height = targetHeight;
                view.setLayoutParams(params);
            }
        }

        View root = bannerFrame;
        // Only in screenState 7 is the hero banner (bannerFrame, portrait only) resized. For
        // example, at 2 px per dp with topInset 48, the height is 728 + 48 = 776 px.
        if (root != null && screenState == 7) {
            int totalHeight = ui.dp(364) + topInset;
            ViewGroup.LayoutParams params = root.getLayoutParams();
            if (params != null && params.height != totalHeight) {
                params.height = totalHeight;
                root.setLayoutParams(params);
            }
        }
    }

    /**
     * Shows the mod list sheet, redraws it at once from any existing scan, and starts a new scan
     * unless the last one is fresh. Its close action reopens the request through PageOpener mode
     * 2.
     */
    public final void showModPicker(final LicenseRequest request) {
        final LicenseStatus status = detectInstall(this);
        final LinearLayout scroll = createSheet();
        LinearLayout layout = ui.createVerticalLayout();
        LinearLayout titleBlock = ui.createVerticalLayout();
        titleBlock.setPadding(ui.dp(20), ui.dp(4), ui.dp(20), ui.dp(8));
        String title = ZeroFrontSupport.isRussianLocale(this) ? "Выберите мод" : "Choose a mod";
        titleBlock.addView(ui.createText(title, 18, 0xFFD6D3C8, Brand.display()));
        String caption = russian
                ? "Один выбор для Классики и Reforged: Contra, Project Raptor или чистый Zero Hour."
                : "One choice for Classic and Reforged: Contra, Project Raptor or plain Zero Hour.";
        ui.addWithTopMargin(titleBlock, ui.createCaption(caption), 4);
        layout.addView(titleBlock);
        LinearLayout container = ui.createVerticalLayout();
        layout.addView(container);
        String browseLabel = russian ? "Другая папка…" : "Another folder…";
        // The browse row opens the same request through PageOpener mode 1.
        layout.addView(createSheetRow("folder_open", browseLabel, 0, "chevron_right", null,
                new PageOpener(this, request, (byte) 1)));

        addScrollSheet(scroll, layout);
        // overlayClosedAction is stored here, and it differs from the row's own opener in its mode byte.
        overlayClosedAction = new PageOpener(this, request, (byte) 2);

        // All three archives must be present in status.basePath; one missing file makes this false.
        final boolean hasAssets  = containsAllFiles(status.basePath, "Terrain.big", "Textures.big", "W3D.big");
        // The rebuild task keeps the container, request, status and asset flag, so the scan
        // callback can redraw with the same inputs.
        final LicenseTask2 rebuild = new LicenseTask2(this, container, request, status, hasAssets);
        rebuild.run();
        // A scan result younger than 30 seconds is reused instead of scanning again.
        if (scanResult != null && !scanRunning && System.currentTimeMillis() - lastScanTime < CHECK_FRESH_MS) return;

        // scanDoneCallback is assigned before startScan, so it is already in place when the scan begins.
        scanDoneCallback = new PingTask(this, container, rebuild, (byte) 10);
        startScan(false);
    }

    /**
     * Explains why installing the update needs the per-source install permission. The primary
     * button runs ActionRunnable mode 20; Later passes null as its action.
     */
    public final void showInstallPermissionNotice() {
        String title = russian ? "Разрешите установку обновления"
                : "Allow installing the update";
        String message = russian
                ? "Android ставит приложения только с вашего разрешения. Откроется настройка: включите "
                    + "«Разрешить для этого источника» и вернитесь в ZeroFront — скачивание начнётся само."
                : "Android installs apps only with your permission. A settings page opens: turn on "
                    + "“Allow from this source” and come back to ZeroFront — the download starts by itself.";
        String dismiss = russian ? "Позже" : "Later";
        String confirm = russian ? "Открыть настройку" : "Open settings";
        showMessageCard("lock", 0xFFF0A830,
                title, message, dismiss, confirm, new ActionRunnable(this, (byte) 20), null);
    }

    /**
     * Puts a dimmed full-window frame with one panel on rootLayout. A bottom sheet slides up from
     * the bottom, capped at 640 dp wide on wide windows; a dialog fades and scales in at the
     * centre. Only one overlay exists at a time because the previous one is removed first.
     */
    public final void showOverlay(LinearLayout panel, boolean bottomSheet) {
        removeOverlay();
        FrameLayout frame = new FrameLayout(this);
        View dim = new View(this);
        dim.setBackgroundColor(StateHolder.withAlpha(bottomSheet ? 0.70f : 0.75f, -14933730));
        dim.setOnClickListener(new ActionClickListener2(this, (byte) 2));
        frame.addView(dim, new FrameLayout.LayoutParams(-1, -1));

        int sheetMax = ui.dp(640);
        // rootLayout.getWidth is 0 before the first layout pass, which gives a full-width sheet.
        boolean wideWindow = rootLayout.getWidth() > sheetMax;
        FrameLayout.LayoutParams sheetParams =
                bottomSheet
                        ? new FrameLayout.LayoutParams(
                                wideWindow ? sheetMax : -1, -2, 81)
                        : new FrameLayout.LayoutParams(
                                Math.min(getResources().getDisplayMetrics().widthPixels - ui.dp(48), ui.dp(400)),
                                -2,
                                17);
        frame.addView(panel, sheetParams);
        rootLayout.addView(frame, new FrameLayout.LayoutParams(-1, -1));
        // The tag records whether this is a sheet; dismissOverlay reads it to choose the matching
        // exit animation.
        bodyContainer = frame;
        frame.setTag(bottomSheet);

        dim.setAlpha(0f);
        dim.animate().alpha(1f).setDuration(200).start();
        if (bottomSheet) {
            // The sheet starts 480 dp below its place and slides up in 250 ms.
            panel.setTranslationY(ui.dp(480));
            panel.animate().translationY(0f).setDuration(250).setInterpolator(STANDARD_EASING).start();
        } else {
            panel.setAlpha(0f);
            panel.setScaleX(0.96f);
            panel.setScaleY(0.96f);
            panel.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200).setInterpolator(STANDARD_EASING).start();
        }
    }

    /**
     * Builds the Reforged settings sheet. It holds the mod row, the interface toggle, three
     * preference check rows and the classic-settings row, all inside a scroll view with a bottom
     * inset spacer.
     */
    public final void showSettingsPanel() {
        LinearLayout panel = ui.createVerticalLayout();
        panel.setBackground(new RoundedRectDrawable(-15328744, -13354186, Math.max(1, ui.dp(1)), ui.dp(16), 1));
        panel.setElevation(ui.dp(16));
        panel.setClickable(true);
        panel.setPadding(0, ui.dp(8), 0, ui.dp(20));

        View handle = new View(this);
        handle.setBackground(new DividerDrawable(1f, -13354186));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(ui.dp(36), ui.dp(4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = ui.dp(12);
        panel.addView(handle, handleParams);

        LinearLayout section = ui.createVerticalLayout();
        LinearLayout header = ui.createVerticalLayout();
        header.setPadding(ui.dp(20), ui.dp(4), ui.dp(20), ui.dp(8));
        header.addView(ui.createText(russian ? "Настройки Reforged" : "Reforged settings", 18, -2698296, Brand.display()));
        TextView subtitle = ui.createText(
                russian
                        ? "Применяются при следующем запуске игры."
                        : "Applied the next time the game starts.",
                13,
                -7433846,
                Brand.body());
        ui.addWithTopMargin(header, subtitle, 4);
        section.addView(header);

        section.addView(createSheetRow(
                "folder_open",
                ZeroFrontSupport.isRussianLocale(this) ? "Сменить мод" : "Change mod",
                0,
                "chevron_right",
                null,
                new ActionRunnable(this, (byte) 15)));
        LicenseStatus install = detectInstall(this);
        TextView engineLabel = ui.createText(
                ModScanner2.describeMod(install.gamePath, russian),
                12,
                -7433846,
                Brand.body());
        engineLabel.setPadding(ui.dp(58), 0, ui.dp(20), ui.dp(6));
        section.addView(engineLabel);

        LinearLayout interfaceSection = ui.createVerticalLayout();
        interfaceSection.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(8));
        interfaceSection.addView(ui.createBoldText(russian ? "Интерфейс" : "Interface"));
        TextView interfaceHint = ui.createText(
                russian
                        ? "Классика — левая кнопка отдаёт приказ. Reforged — консоль по центру, приказ правой кнопкой."
                        : "Classic — left button gives orders. Reforged — console in the middle, right button gives orders.",
                12,
                -7433846,
                Brand.body());
        interfaceHint.setLineSpacing(0, 1.2f);
        ui.addWithTopMargin(interfaceSection, interfaceHint, 2);
        SharedPreferences setupPrefs = getSharedPreferences("generalszh_setup", 0);
        // zf_rf_ui_v2 defaults to true, so the Reforged interface cell is active until the user
        // picks Classic.
        boolean v2Active = setupPrefs.getBoolean("zf_rf_ui_v2", true);
        String[] labels = { russian ? "Классика" : "Classic", "Reforged" };
        TextView[] uiToggles = new TextView[2];
        int[] activeIdx = { v2Active ? 1 : 0 };
        // Both toggle cells are allowed; SelectOnClickListener checks this array before switching.
        boolean[] allowed = { true, true };
        UiVersionSaver uiSaver = new UiVersionSaver(this);
        InterpolatorSink easing = new InterpolatorSink();
        LinearLayout toggleRow = ui.createRow();
        toggleRow.setPadding(ui.dp(3), ui.dp(3), ui.dp(3), ui.dp(3));
        toggleRow.setBackground(
                new RoundedRectDrawable(
                        StateHolder.withAlpha(0.75f, -15789551),
                        -13354186,
                        Math.max(1, ui.dp(1)),
                        ui.dp(8),
                        0));
        BackgroundTask2 updateToggles = new BackgroundTask2(this, uiToggles, activeIdx, allowed, (byte) 4);
        for (int i = 0; i < 2; i++) {
            TextView cell = ui.createUppercaseText(labels[i], 13, 0.04f, -4935000);
            cell.setGravity(Gravity.CENTER);
            cell.setClickable(true);
            cell.setOnClickListener(new SelectOnClickListener(allowed, i, easing, activeIdx, updateToggles, uiSaver));
            uiToggles[i] = cell;
            toggleRow.addView(cell, new LinearLayout.LayoutParams(0, ui.dp(40), 1));
        }
        // Runs once to paint the initial selected cell before the panel is shown.
        updateToggles.run();
        ui.addWithTopMargin(interfaceSection, toggleRow, 10);
        section.addView(interfaceSection);

        section.addView(
                buildCheckRow(
                        russian ? "Упрощённая графика (быстрее)" : "Simple graphics (faster)",
                        russian
                                ? "Свет и тени как в оригинале 2003 года — меньше нагрузка на телефон. Выключите, чтобы включить новую графику Reforged: мягкие тени, свет от взрывов и огня, земля вдвое детальнее. Это не меняет движок и интерфейс, только картинку."
                                : "Lighting and shadows as in the 2003 original — lighter on the phone. Turn off for Reforged's new graphics: soft shadows, light from blasts and fire, twice the terrain detail. It changes only the picture, not the engine or the interface.",
                        getSharedPreferences("generalszh_setup", 0).getBoolean("zf_rf_classic_gfx", true),
                        new PrefBooleanConsumer(this, "zf_rf_classic_gfx")));
        section.addView(
                buildCheckRow(
                        russian ? "Звук" : "Sound",
                        null,
                        getSharedPreferences("generalszh_setup", 0).getBoolean("zf_rf_sound", true),
                        new PrefBooleanConsumer(this, "zf_rf_sound")));
        section.addView(
                buildCheckRow(
                        russian ? "Показывать FPS" : "Show FPS",
                        russian ? "Счётчик кадров и отладка поверх игры." : "Frame counter and debug overlay on top of the game.",
                        getSharedPreferences("generalszh_setup", 0).getBoolean("zf_rf_fps", false),
                        new PrefBooleanConsumer(this, "zf_rf_fps")));

        section.addView(
                createSheetRow(
                        "tune",
                        russian ? "Настройки классической игры" : "Classic game settings",
                        0,
                        "chevron_right",
                        null,
                        new ActionRunnable(this, (byte) 16)));

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(section, new FrameLayout.LayoutParams(-1, -2));
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        panel.addView(createInsetSpacer(false));
        // Gives the just-added bottom spacer the current inset before the sheet is shown.
        updateLayoutHeights();
        showOverlay(panel, true);
    }

    /**
     * Builds a centred status layout with a spinning or static icon, a title and subtitle, and a
     * hidden progress line. fillScreen centres the column vertically with extra padding.
     */
    public final LicenseLayout buildLoadingScreen(
            String iconName, int iconColor, boolean spinning, String text, String subText, boolean fillScreen) {
        LicenseLayout layout = new LicenseLayout(this, fillScreen);
        LinearLayout container = layout.contentContainer;
        if (fillScreen) {
            container.setGravity(Gravity.CENTER_VERTICAL);
            container.setPadding(ui.dp(16), ui.dp(24), ui.dp(16), ui.dp(24));
        }
        View indicator;
        if (spinning) {
            FrameLayout wrap = new FrameLayout(this);
            wrap.setBackground(new RoundedRectDrawable(-14410738, -12767726, Math.max(1, ui.dp(1)), ui.dp(8), 0));
            ImageView iconView = new ImageView(this);
            iconView.setImageDrawable(ui.loadIcon("progress_activity", -1005520));
            wrap.addView(iconView, new FrameLayout.LayoutParams(ui.dp(28), ui.dp(28), Gravity.CENTER));
            wrap.setLayoutParams(new LinearLayout.LayoutParams(ui.dp(56), ui.dp(56)));
            // Rotation starts now; the spinner keeps turning until the view is discarded.
            StateHolder.startRotation(iconView);
            indicator = wrap;
        } else {
            indicator = ui.createIconFrame(iconName, iconColor, 56, 28, 0.14f, 0.35f);
        }
        container.addView(indicator);
        LinearLayout header = buildTitle(text, subText);
        ui.addWithTopMargin(container, header, 24);
        TextView progress = ui.createText("", 13, -7433846, Brand.body());
        progress.setLineSpacing(0, 1.2f);
        progress.setVisibility(View.GONE);
        // Replaces the screen's progress line, so later setProgressMessage calls write to this
        // screen.
        progressText = progress;
        ui.addWithTopMargin(container, progress, 8);
        return layout;
    }

    /**
     * Shows or hides the activation screen's paste row. The row stays hidden when the clipboard
     * has no key, holds the key already typed (after normalizeCode), or holds the saved key.
     */
    public final void refreshClipboardHint() {
        if (screenState != STATE_CODE || pageLayout == null) return;
        if (callsignField == null) return;
        String code = readClipboardKey(false);
        if (code == null
                || code.equals(ZfCodeUtils.normalizeCode(callsignField.getText().toString()))
                || code.equals(LicenseGuard.getStoredKey(this))) {
            pageLayout.setVisibility(View.GONE);
            return;
        }
        clipboardKey = code;
        statusLabel.setText((russian ? "Ключ из буфера: " : "Key in clipboard: ") + code);
        pageLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Modal text dialog with a scrolling body, a Close button and one action button. mono switches
     * to 11 sp monospace text.
     */
    public final void showDialogCard(String title, String body, boolean mono, String actionLabel, Runnable onAction) {
        LinearLayout panel = ui.createVerticalLayout();
        panel.setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(20));
        panel.setBackground(new RoundedRectDrawable(-14933730, -13354186, Math.max(1, ui.dp(1)), ui.dp(14), 0));
        panel.setElevation(ui.dp(16));
        panel.setClickable(true);

        TextView heading = ui.createText(title, 19, -2698296, Brand.display());
        panel.addView(heading);

        // The body height is the screen height minus the insets and 210 dp, then clamped to
        // 120–380 dp. At 2400 px tall, insets of 100 and 50 px and density 3: 2400-150-630 = 1620,
        // giving 1140 px.
        int maxHeight = getResources().getDisplayMetrics().heightPixels - topInset - bottomInset - ui.dp(210);
        int bodyMax = Math.max(ui.dp(120), Math.min(ui.dp(380), maxHeight));
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(true);
        TextView text = ui.createText(
                body,
                mono ? 11 : 13,
                -4935000,
                mono ? Brand.monospace() : Brand.body());
        text.setLineSpacing(0, 1.25f);
        scroll.addView(text, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, bodyMax);
        scrollParams.topMargin = ui.dp(12);
        panel.addView(scroll, scrollParams);

        LinearLayout actions = ui.createRow();
        actions.setGravity(Gravity.END);
        LicenseButton close = ui.createButton(
                1,
                null,
                russian ? "Закрыть" : "Close",
                12,
                44,
                new ActionClickListener2(this, (byte) 9));
        actions.addView(close, new LinearLayout.LayoutParams(-2, ui.dp(44)));
        LicenseButton primary = ui.createButton(
                0, null, actionLabel, 14, 44, new LicenseClickListener2(this, onAction, (byte) 0));
        LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(-2, ui.dp(44));
        primaryParams.leftMargin = ui.dp(8);
        actions.addView(primary, primaryParams);
        ui.addWithTopMargin(panel, actions, 16);
        showOverlay(panel, false);
    }

    /**
     * Builds the setup screen (state 6) from a fresh detectInstall. It shows step progress, an
     * optional trial card, three step rows, a previous-folder card, a scan card with candidate
     * folders or archives when storage is granted, and a Play footer. canScan only decides whether
     * back goes home.
     */
    public final void buildSetupScreen(boolean canScan) {
        retryAction = new ToggleTask(this, canScan);
        backAction = canScan ? new ActionRunnable(this, (byte) 6) : null;

        LicenseStatus info = detectInstall(this);
        // A user who still needs a license sees a two-step bar with a trial card; others see step
        // 2 of 3.
        boolean fresh = LicenseGuard.needsLicense(this);

        LinearLayout page = ui.createVerticalLayout();
        page.addView(createInsetSpacer(true));

        LinearLayout header = ui.createRow();
        header.setPadding(ui.dp(16.0F), ui.dp(8.0F), ui.dp(8.0F), ui.dp(8.0F));
        header.addView(ui.createLogo());

        LinearLayout titles = ui.createVerticalLayout();
        titles.setPadding(ui.dp(10.0F), 0, 0, 0);
        titles.addView(ui.createText("ZeroFront", 16.0F, -2698296, Brand.display()));
        titles.addView(ui.createText(this.russian ? "Тактический лаунчер" : "Tactical launcher", 11.0F, -7433846, Brand.body()));
        header.addView(titles, new LinearLayout.LayoutParams(0, -2, 1.0F));
        header.addView(HelpDialog.helpButton(this, this.ui));

        LinearLayout langToggle = this.buildLanguageToggle(true);
        LinearLayout.LayoutParams langParams = new LinearLayout.LayoutParams(-2, -2);
        langParams.setMarginEnd(ui.dp(8.0F));
        header.addView(langToggle, langParams);

        page.addView(header, new LinearLayout.LayoutParams(-1, ui.dp(56.0F)));

        LinearLayout scrollContent = ui.createVerticalLayout();
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(scrollContent, new FrameLayout.LayoutParams(-1, -2));
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0F));

        LinearLayout footer = ui.createVerticalLayout();
        page.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        page.addView(createInsetSpacer(false));

        LinearLayout steps = ui.createVerticalLayout();
        steps.setPadding(ui.dp(16.0F), ui.dp(8.0F), ui.dp(16.0F), ui.dp(8.0F));
        scrollContent.addView(steps);

        addUpgradeCard(steps);

        // The setup screen reuses the progress bar from activation, continuing at step 2 of 3 when
        // a license step came first.
        View progress = fresh
                ? buildProgressBar(1, 2, this.russian ? "Файлы игры" : "Game files")
                : buildProgressBar(2, 3, this.russian ? "Файлы игры" : "Game files");
        steps.addView(progress);

        LinearLayout title = this.buildTitle(
                this.russian ? "Подготовим игру" : "Let's set up the game",
                this.russian
                        ? "Укажите, где лежит ваша копия. Мы проверим архивы."
                        : "Show where your copy is. We'll check the archives.");
        ui.addWithTopMargin(steps, title, 16);

        if (fresh) {
            LinearLayout trialCard = ui.createCard();
            trialCard.setOrientation(LinearLayout.HORIZONTAL);
            trialCard.setGravity(Gravity.CENTER_VERTICAL);
            trialCard.setPadding(ui.dp(16.0F), ui.dp(14.0F), ui.dp(16.0F), ui.dp(14.0F));
            trialCard.addView(ui.createIcon(22, -1005520, "hourglass_bottom"));

            LinearLayout trialInfo = ui.createVerticalLayout();
            trialInfo.setPadding(ui.dp(12.0F), 0, 0, 0);
            trialInfo.addView(ui.createBoldText(
                    this.russian ? "24 часа бесплатно" : "24 hours free"));
            TextView trialHint = ui.createText(
                    this.russian
                            ? "Ключ не нужен. Отсчёт начнётся, когда нажмёте «Играть»."
                            : "No key needed. The clock starts when you tap Play.",
                    13.0F, -7433846, Brand.body());
            trialHint.setLineSpacing(0.0F, 1.2F);
            ui.addWithTopMargin(trialInfo, trialHint, 2);
            trialCard.addView(trialInfo, new LinearLayout.LayoutParams(0, -2, 1.0F));

            ui.addWithTopMargin(steps, trialCard, 16);
        }

        // Guide and video buttons are shown only while the setup is not ready.
        if (!info.isReady()) {
            LicenseButton guideBtn = ui.createButton(
                    1, "download",
                    this.russian ? "Где взять файлы игры?" : "Where to get the game files?",
                    14.0F, 44, new ActionClickListener2(this, (byte) 16));
            ui.addWithTopMargin(steps, guideBtn, 12);

            LicenseButton videoBtn = ui.createButton(
                    2, "play_arrow",
                    this.russian ? "Видео: как указать папки" : "Video: how to set the folders",
                    14.0F, 44, new ActionClickListener2(this, (byte) 17));
            ui.addWithTopMargin(steps, videoBtn, 4);
        }

        LinearLayout stepsContainer = ui.createVerticalLayout();
        ui.addWithTopMargin(steps, stepsContainer, 20);

        // Current step; 0 once all three are done
        int completedStep;
        // Worked cases: storage granted but neither folder set gives 2; Generals set but no game folder
        // gives 3; game folder set while Generals is missing falls back to 2, since step 2 still
        // blocks launch.
        if (!info.storageGranted) {
            completedStep = 1;
        } else if (!info.baseFound && !info.gameFound) {
            completedStep = 2;
        } else if (!info.gameFound) {
            completedStep = 3;
        } else {
            completedStep = info.baseFound ? 0 : 2;
        }

        String accessStepText;
        // Step 1 counts as done once storage is granted; pickLabel is then null, so the row has no button.
        accessStepText = this.russian
                ? (info.storageGranted ? "Разрешён" : "Игра читает архивы .big из выбранной папки.")
                : (info.storageGranted ? "Granted" : "The game reads .big archives from the chosen folder.");

        String pickLabel = info.storageGranted
                ? null
                : (this.russian ? "Разрешить" : "Allow");

        // Step 1 never wants a separate action once done, because pickLabel is null then.
        addStepRow(stepsContainer, 1, info.storageGranted, completedStep, false,
                this.russian ? "Доступ к файлам" : "File access",
                accessStepText, pickLabel, null,
                new ActionRunnable(this, (byte) 7));

        String changeText = this.russian ? "Изменить" : "Change";
        String chooseText = this.russian ? "Указать" : "Choose";
        // Four texts: baseFound and selfContained says the archives sit in the Zero Hour folder;
        // baseFound alone shows the base path; game folder set but Generals missing gives the short
        // file list; nothing set gives the long explanation.
        String baseStepText = info.baseFound ? (info.selfContained ? 1 : 0) != 0
                ? (this.russian ? "Архивы Generals есть в папке Zero Hour" : "Generals archives are in the Zero Hour folder")
                : shortenStoragePath(info.basePath)
                : info.gameFound
                ? (this.russian ? "Нужны Terrain.big, Textures.big и W3D.big." : "Needs Terrain.big, Textures.big and W3D.big.")
                : (this.russian
                ? "Папка с Terrain.big, Textures.big и W3D.big. Если эти архивы уже лежат в папке мода, шаг закроется сам — просто укажите папку игры ниже."
                : "The folder with Terrain.big, Textures.big and W3D.big. If these archives are already in the mod folder, this step closes by itself — just set the game folder below.");

        addStepRow(stepsContainer, 2, info.baseFound, completedStep, false,
                this.russian ? "Папка оригинальной Generals" : "Original Generals folder",
                baseStepText, info.baseFound ? ((info.baseFound && !info.selfContained) ? 1 : 0) != 0 ? changeText : null : chooseText, "folder_open",
                new ActionRunnable(this, (byte) 8));

        String gameStepText;
        if (info.gameFound) {
            String gameDir = info.savedGamePath;
            // With a game folder: its path, a "remembered" suffix when pathFromMarker is set, and a
            // second line asking for Generals when it is missing. A null savedGamePath means the built-in
            // folder.
            gameStepText = gameDir != null
                    ? shortenStoragePath(gameDir) + ((info.pathFromMarker ? (this.russian ? " · запомнена с прошлой установки" : " · remembered from a previous install") : "")
                    + (!info.baseFound
                    ? "\n" + (ZeroFrontSupport.isRussianLocale(this)
                    ? "Этому моду нужна оригинальная Generals — укажите её выше."
                    : "This mod needs the original Generals — set it above.")
                    : ""))
                    : (this.russian ? "Встроенная папка" : "Built-in folder");
        } else {
            // Not gameFound but unprepared means the picked folder was rejected as original Generals;
            // its path is still shown with the reason.
            gameStepText = info.unprepared
                    ? shortenStoragePath(info.savedGamePath) + (this.russian
                    ? " — это оригинальная Generals, игра с ней не запустится. Укажите Zero Hour или папку мода (с INIZH.big)"
                    : " is the original Generals — the game won't start from it. Choose Zero Hour or a mod folder (with INIZH.big)")
                    : (this.russian ? "Не указана · нужен INIZH.big" : "Not set · needs INIZH.big");
        }
        // "Choose" only when no game folder was ever picked, neither accepted nor rejected; a
        // rejected folder (unprepared) already has a path, so it reads "Change".
        String gameStepAction = (!info.gameFound && !info.unprepared) ? chooseText : changeText;
        addStepRow(stepsContainer, 3, info.gameFound, completedStep, true,
                this.russian ? "Папка игры (Zero Hour или мод)" : "Game folder (Zero Hour or mod)",
                gameStepText, gameStepAction, "folder_open", new ActionRunnable(this, (byte) 9));

        // prev_game is written by withCurrentGamePath. An empty value means no earlier folder to
        // offer.
        String prevGamePath = getApplicationContext().getSharedPreferences("gzh_lic", Context.MODE_PRIVATE)
                .getString("prev_game", "");
        if (info.gameFound && !info.baseFound && !prevGamePath.isEmpty()) {
            String currentGameDir = info.gamePath;
            // Trailing slashes are stripped on both sides, so "/a/ZH/" and "/a/ZH" count as the
            // same folder and no card is shown.
            if (currentGameDir == null || !prevGamePath.replaceFirst("/+$", "").equals(currentGameDir.replaceFirst("/+$", ""))) {
                LinearLayout prevCard = ui.createVerticalLayout();
                prevCard.setPadding(ui.dp(16.0F), ui.dp(14.0F), ui.dp(16.0F), ui.dp(14.0F));
                prevCard.setBackground(new RoundedRectDrawable(
                        StateHolder.withAlpha(0.1F, -1005520),
                        StateHolder.withAlpha(0.3F, -1005520),
                        Math.max(1, ui.dp(1.0F)),
                        ui.dp(14.0F), 0));

                LinearLayout prevHeader = ui.createRow();
                prevHeader.addView(ui.createIcon(20, -1005520, "warning"));

                TextView prevMsg = ui.createText(
                        Strings.concat3(ZeroFrontSupport.isRussianLocale(this)
                                ? "Этому моду нужна оригинальная Generals — укажите её выше."
                                : "This mod needs the original Generals — set it above.",
                                this.russian ? " Или верните прежнюю папку: " : " Or go back to the previous folder: ",
                                new File(prevGamePath).getName()),
                        13.0F, -661816, Brand.body());
                prevMsg.setLineSpacing(0.0F, 1.2F);
                prevMsg.setPadding(ui.dp(10.0F), 0, 0, 0);
                prevHeader.addView(prevMsg, new LinearLayout.LayoutParams(0, -2, 1.0F));
                prevCard.addView(prevHeader);

                LicenseButton prevBtn = ui.createButton(
                        1, "refresh",
                        this.russian ? "Вернуть прежнюю папку" : "Go back to the previous folder",
                        13.0F, 44, new ActionClickListener(this, prevGamePath, (byte) 5));
                ui.addWithTopMargin(prevCard, prevBtn, 12);
                ui.addWithTopMargin(steps, prevCard, 12);
            }
        }

        String gameOrModLabel = "Zero Hour or a mod";
        if (info.storageGranted) {
            // Each rebuild asks for a scan; startScan returns at once while one runs or the last
            // is under 30 s old.
            startScan(false);

            // The old card's spinner animation is cancelled before a new card is built.
            if (pulseAnimator != null) {
                pulseAnimator.cancel();
                pulseAnimator = null;
            }

            LinearLayout scanCard = ui.createCard();
            scanCard.setPadding(ui.dp(16.0F), ui.dp(14.0F), ui.dp(16.0F), ui.dp(14.0F));

            LinearLayout scanHeader = ui.createRow();
            // Still scanning, or no result yet: show the spinner
            boolean searching = scanRunning || scanResult == null;
            ImageView scanIcon = ui.createIcon(20, -1005520,
                    searching ? "progress_activity" : "folder_open");
            scanHeader.addView(scanIcon);

            TextView scanTitle = ui.createBoldText(
                    info.isReady()
                            ? (this.russian ? "Папки игры на телефоне" : "Game folders on this phone")
                            : (this.russian ? "Файлы игры на телефоне" : "Game files on this phone"));
            scanTitle.setPadding(ui.dp(10.0F), 0, 0, 0);
            scanHeader.addView(scanTitle, new LinearLayout.LayoutParams(0, -2, 1.0F));
            scanCard.addView(scanHeader);

            // Breaking out of this block also skips the "Search again" and help buttons, so they
            // are absent while scanning and while an archive is extracted.
            scanList:
            {
                // picked and original are normalised without trailing slashes so they compare
                // equal to the scan's paths.
                String picked = info.gamePath == null ? null : info.gamePath.replaceFirst("/+$", "");
                String original = (info.baseFound && !info.selfContained)
                        ? (info.basePath == null ? null : info.basePath.replaceFirst("/+$", ""))
                        : null;

                if (searching) {
                    pulseAnimator = StateHolder.startRotation(scanIcon);

                    TextView searchingText = buildStatusText(
                            this.russian ? "Ищем во всей памяти и на SD-карте…" : "Looking through the storage and SD card…");
                    ui.addWithTopMargin(scanCard, searchingText, 8);

                    if (picked != null) {
                        addPathRow(scanCard, picked,
                                this.russian ? "Zero Hour или мод" : gameOrModLabel,
                                "set_game", true, false);
                    }
                    break scanList;
                }

                int unselectedCount = 0;
                int shown = 0;

                // selfContained means the Generals archives sit in the game folder, so no Generals
                // candidates are listed.
                if (!info.selfContained) {
                    // LinkedHashSet drops duplicates and keeps order, so the current base folder,
                    // if any, is listed first.
                    Set<String> originals = new LinkedHashSet<>();
                    if (original != null) originals.add(original);

                    for (String partial : scanResult.partialPaths) {
                        originals.add(partial == null ? null : partial.replaceFirst("/+$", ""));
                    }

                    int baseOffered = 0;
                    for (String p : originals) {
                        // The current base is shown as selected. Only the first other candidate is
                        // highlighted, and only while no base is set.
                        boolean good = p.equals(original);
                        addPathRow(scanCard, p,
                                this.russian ? "Оригинальная Generals" : "Original Generals",
                                "set_base", good,
                                !good && !info.baseFound && baseOffered == 0);
                        shown++;
                        if (!good) {
                            unselectedCount++;
                            baseOffered++;
                        }
                    }
                }

                Set<String> games = new LinkedHashSet<>();
                if (picked != null) games.add(picked);
                for (String m : scanResult.iniPaths) {
                    games.add(m == null ? null : m.replaceFirst("/+$", ""));
                }

                int gameOffered = 0;
                for (String p : games) {
                    boolean gameSelected = p.equals(picked);
                    // A game folder the scan also listed as complete, with or without a trailing
                    // slash, is labelled as carrying the Generals archives too.
                    boolean isCorrectGameDir = scanResult.completePaths.contains(p)
                            || scanResult.completePaths.contains(p + "/");

                    String gameLabel;
                    if (isCorrectGameDir) {
                        gameLabel = this.russian
                                ? "Zero Hour + архивы Generals"
                                : "Zero Hour + Generals archives";
                    } else {
                        gameLabel = this.russian ? "Zero Hour или мод" : "Zero Hour or a mod";
                    }
                    addPathRow(scanCard, p, gameLabel, "set_game",
                            gameSelected, !gameSelected && !info.gameFound && info.baseFound && gameOffered == 0);
                    shown++;
                    if (!gameSelected) {
                        unselectedCount++;
                        gameOffered++;
                    }
                }

                // Hint order: unchosen rows exist, then every row is already chosen, then a running
                // extraction, then the archive fallback; the first match wins.
                if (unselectedCount > 0) {
                    ui.addWithTopMargin(scanCard, buildStatusText(this.russian
                            ? "Нажмите «Выбрать» — проверим папку и сохраним, как при выборе вручную."
                            : "Tap Use — we'll check the folder and save it, same as picking it by hand."), 10);
                } else if (shown > 0) {
                    ui.addWithTopMargin(scanCard, buildStatusText(this.russian
                            ? "Других папок с игрой не нашли. Мод в необычном месте — «Изменить» в шаге выше."
                            : "No other game folders found. A mod in an unusual place — use Change in the step above."), 10);
                } else if (extracting) {
                    statusView = buildStatusText(statusMessage);
                    ui.addWithTopMargin(scanCard, statusView, 8);
                    break scanList;
                } else {
                    if (scanResult.archivePaths.isEmpty()) {
                        TextView empty = buildStatusText(
                                this.russian
                                        ? "Папок с файлами игры не нашли. Частые причины:\n"
                                        + "• архив скачан, но не распакован;\n"
                                        + "• файл скачан в Telegram — его папку другие приложения не видят:"
                                        + " в Telegram ⋮ → «Сохранить в загрузки», распакуйте там;\n"
                                        + "• распаковка ещё идёт — большой архив распаковывается несколько минут."
                                        : "No game folders found. Common reasons:\n"
                                        + "• the archive is downloaded but not extracted;\n"
                                        + "• the file was downloaded in Telegram — other apps can't see its folder:"
                                        + " in Telegram ⋮ → Save to Downloads, extract it there;\n"
                                        + "• extraction is still running — a big archive takes a few minutes.");
                        ui.addWithTopMargin(scanCard, empty, 8);
                    } else {
                        ui.addWithTopMargin(scanCard, buildStatusText(this.russian
                                ? "Нашли архив с игрой, но он не распакован:"
                                : "Found the game archive, but it isn't extracted:"), 8);

                        // Archives with the same size are treated as copies; at most three
                        // distinct sizes are listed.
                        Set<Long> seenSizes = new HashSet<>();
                        for (int i = 0; i < scanResult.archivePaths.size() && seenSizes.size() < 3; i++) {
                            if (!seenSizes.add(scanResult.archiveSizes.get(i))) continue;

                            String archiveFilePath = scanResult.archivePaths.get(i);
                            long size = scanResult.archiveSizes.get(i);
                            String ext = scanResult.archiveTypes.get(i);
                            File archive = new File(archiveFilePath);

                            // An archive counts as disguised when its name does not end with "."
                            // plus the detected type, for example game.zip.bin with type zip.
                            boolean disguised = !archive.getName().toLowerCase(Locale.ROOT).endsWith("." + ext);

                            String note;
                            if (disguised) {
                                note = this.russian
                                        ? Strings.concat3("Это архив ", ext.toUpperCase(Locale.ROOT),
                                        ", браузер сохранил его с другим расширением — исправим сами.")
                                        : Strings.concat3("It's a ", ext.toUpperCase(Locale.ROOT),
                                        " archive saved with a wrong extension — we'll fix that.");
                            } else {
                                note = this.russian ? Strings.concat("Архив ", ext.toUpperCase(Locale.ROOT))
                                        : ext.toUpperCase(Locale.ROOT) + " archive";
                            }

                            TextView archiveRef = ui.createText(
                                    archive.getName() + " · " + ZeroFrontSupport.formatBytes(size)
                                            + "\n" + shortenStoragePath(archive.getParent()),
                                    12.0F, -4935000, Brand.monospace());
                            archiveRef.setLineSpacing(0.0F, 1.2F);
                            ui.addWithTopMargin(scanCard, archiveRef, 10);
                            ui.addWithTopMargin(scanCard, buildStatusText(note), 4);

                            // Zip archives are extracted in-app through ActionClickListener mode
                            // 0; other types are handed to an external archiver.
                            if ("zip".equals(ext)) {
                                LicenseButton extractBtn = ui.createButton(
                                        0, "inventory_2",
                                        this.russian ? "Распаковать" : "Extract",
                                        14.0F, 44, new ActionClickListener(this, archiveFilePath, (byte) 0));
                                ui.addWithTopMargin(scanCard, extractBtn, 8);
                            } else {
                                ui.addWithTopMargin(scanCard, buildStatusText(this.russian
                                        ? "Откроем его в архиваторе: нажмите там «Извлечь» (в эту же папку), дождитесь конца"
                                        + " и вернитесь — папки найдём сами. Нет архиватора — предложим бесплатный ZArchiver."
                                        : "We'll open it in an archiver: tap Extract there (into the same folder),"
                                        + " wait until it finishes and come back — we'll find the folders."
                                        + " No archiver — we'll suggest the free ZArchiver."), 6);
                                LicenseButton openBtn = ui.createButton(
                                        0, "inventory_2",
                                        this.russian ? "Открыть в архиваторе" : "Open in an archiver",
                                        14.0F, 44, new ArchiveOpenListener(this, archiveFilePath, ext, (byte) 1));
                                ui.addWithTopMargin(scanCard, openBtn, 8);
                            }
                        }
                    }
                }

                LicenseButton searchAgain = ui.createButton(
                        1, "refresh",
                        this.russian ? "Искать снова" : "Search again",
                        13.0F, 44, new ActionClickListener2(this, (byte) 22));
                ui.addWithTopMargin(scanCard, searchAgain, 12);

                LicenseButton helpBtn = ui.createButton(
                        2, "help",
                        this.russian ? "Не получается? Помощь" : "Stuck? Get help",
                        13.0F, 44, new ActionClickListener2(this, (byte) 23));
                ui.addWithTopMargin(scanCard, helpBtn, 6);
            }

            ui.addWithTopMargin(steps, scanCard, 4);
        }

        footer.setPadding(ui.dp(16.0F), ui.dp(12.0F), ui.dp(16.0F), ui.dp(8.0F));

        int clear = Color.TRANSPARENT;
        int footerColor = -15789551;
        // The footer fades from clear at the top to solid from 30 % down, so scrolled content
        // fades out behind the Play button.
        int[] grad = {clear, footerColor, footerColor};
        float[] gradStops = {0.0F, 0.3F, 1.0F};
        LinearGradientDrawable bg = new LinearGradientDrawable(grad, gradStops);
        footer.setBackground(bg);

        LicenseButton playBtn = ui.createButton(
                0, "play_arrow",
                this.russian ? "Играть" : "Play",
                17.0F, 56, new BackClickListener(this, fresh));
        // Play stays disabled until the setup is ready; the footer text below says how many steps
        // remain.
        playBtn.setEnabled(info.isReady());
        footer.addView(playBtn);
        actionButton = playBtn;

        int remaining;
        String label = fresh
                ? (this.russian
                ? "Все шаги пройдены · 24 часа начнутся с запуска"
                : "All steps done · 24 hours start on launch")
                : (this.russian ? "Все шаги пройдены" : "All steps done");

        StateHolder viewFactory = this.ui;
        boolean active = info.isReady();
        if (!active) {
            // One point per unfinished step, at most 3; storage granted with neither folder set gives
            // 2, "2 steps left". The Russian "шага" form fits both 2 and 3.
            remaining = (info.storageGranted ? 0 : 1) + (info.baseFound ? 0 : 1) + (info.gameFound ? 0 : 1);
            label = this.russian
                    ? (remaining == 1
                    ? "Остался 1 шаг"
                    : "Осталось " + remaining + " шага")
                    : (remaining == 1
                    ? "1 step left"
                    : remaining + " steps left");
        }

        // The label is green when ready and muted otherwise.
        int statusColor = active ? -8402566 : -7433846;
        TextView stepsLeftText = viewFactory.createText(label, 12.0F, statusColor, Brand.body());
        stepsLeftText.setGravity(Gravity.CENTER);
        ui.addWithTopMargin(footer, stepsLeftText, 8);

        if (fresh) {
            LicenseButton keyBtn = ui.createButton(
                    2, "key",
                    this.russian ? "У меня есть ключ" : "I have a key",
                    14.0F, 44, new ActionClickListener2(this, (byte) 18));
            ui.addWithTopMargin(footer, keyBtn, 4);
        }

        // Any pending message appears only after showScreen, so the snackbar lands above the new
        // screen.
        showScreen(6, page, true);
        if (pendingMessage != null) {
            showSnackbar(pendingMessage, "check_circle", -8402566);
            pendingMessage = null;
        }
    }

    /** Returns a key copied to the clipboard, or null. With acceptBarePayload a bare 12-character code is accepted too. */
    public final String readClipboardKey(boolean acceptBarePayload) {
        // Any error, including a security exception from reading the clipboard in the background,
        // returns null.
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null || !cm.hasPrimaryClip()) return null;
            ClipDescription description = cm.getPrimaryClipDescription();
            // A clip whose description lacks a text type is ignored without reading its content.
            if (description != null && !description.hasMimeType("text/*")) return null;
            ClipData clip = cm.getPrimaryClip();
            if (clip == null || clip.getItemCount() <= 0) return null;
            CharSequence text = clip.getItemAt(0).coerceToText(this);
            String code = ZfCodeUtils.extractCode(text);
            // A code found by extractCode is returned as is. Without one, the bare fallback runs
            // only when acceptBarePayload is set and the text exists.
            if (code != null || !acceptBarePayload || text == null) return code;
            String compact = text.toString().replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
            // Every non-alphanumeric character is dropped; "abcd 1234 efgh" becomes
            // "ABCD1234EFGH", which has 12 characters and is passed to formatCode. Any other
            // length returns null.
            return compact.length() == 12 ? ZfCodeUtils.formatCode(compact) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Shows the access sheet with the license status summary and rows for buying or renewing,
     * entering a key, the network profile, the device id and the website. Without a stored license
     * it shows nothing.
     */
    public final void showAccessSheet() {
        LicenseInfo rec = LicenseGuard.loadLicense(this);
        if (rec == null) return;
        SubscriptionLabel view = computeLicenseView(rec);

        LinearLayout panel = ui.createVerticalLayout();
        panel.setBackground(new RoundedRectDrawable(-15328744, -13354186, Math.max(1, ui.dp(1)), ui.dp(16), 1));
        panel.setElevation(ui.dp(16));
        panel.setClickable(true);
        panel.setPadding(0, ui.dp(8), 0, ui.dp(20));

        View handle = new View(this);
        handle.setBackground(new DividerDrawable(1f, -13354186));
        LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(ui.dp(36), ui.dp(4));
        handleLp.gravity = Gravity.CENTER_HORIZONTAL;
        handleLp.bottomMargin = ui.dp(12);
        panel.addView(handle, handleLp);

        LinearLayout head = ui.createVerticalLayout();
        head.setPadding(ui.dp(20), ui.dp(4), ui.dp(20), ui.dp(12));
        head.addView(ui.createText(russian ? "Доступ" : "Access", 18f, -2698296, Brand.display()));
        LinearLayout status = ui.createRow();
        status.addView(view.buildLabel());
        TextView summary = ui.createText(view.primaryText + " · " + view.tertiaryText,
                13f, -4935000, Brand.body());
        summary.setPadding(ui.dp(8), 0, 0, 0);
        summary.setSingleLine(true);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        status.addView(summary, new LinearLayout.LayoutParams(0, -2, 1f));
        ui.addWithTopMargin(head, status, 8);
        panel.addView(head);

        // The stored name "TRIAL" marks a trial, which gets a buy row instead of a renew row.
        boolean trialActive = "TRIAL".equals(rec.name);
        if (trialActive) {
            panel.addView(createSheetRow("send", russian ? "Купить подписку" : "Buy subscription",
                    -10870, "open_in_new", null,
                    new LicenseActionTask(this, (byte) 6)));
        } else {
            panel.addView(createSheetRow("send", russian ? "Продлить подписку" : "Renew subscription",
                    -10870, "open_in_new", null,
                    new LicenseTask4(this, rec, (byte) 1)));
        }

        panel.addView(createSheetRow("key", russian ? "У меня есть ключ" : "I have a key",
                0, null, null,
                new LicenseActionTask(this, (byte) 7)));

        panel.addView(createSheetRow("account_circle", russian ? "Сетевой профиль" : "Network profile",
                0, null, null,
                new LicenseActionTask(this, (byte) 8)));

        // The sheet shows the first 8 characters of the device id, as two groups.
        String deviceId = formatDeviceId(8);
        panel.addView(createSheetRow("smartphone", russian ? "ID устройства" : "Device ID",
                0, "content_copy", deviceId,
                new LicenseActionTask(this, (byte) 9)));

        panel.addView(createSheetRow("language", russian ? "Официальный сайт" : "Official website",
                0, "open_in_new", null,
                new LicenseActionTask(this, (byte) 10)));

        // --- Footer ---
        TextView footer = ui.createText(russian
                        ? "Открытый код · GPL-3.0 · модифицированная сборка GeneralsZH-Android-Port"
                        : "Open source · GPL-3.0 · modified build of GeneralsZH-Android-Port",
                11f, -9276050, Brand.body());
        footer.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), 0);
        panel.addView(footer);

        panel.addView(createInsetSpacer(false));

        updateLayoutHeights();
        showOverlay(panel, true);
    }


// =========================================================================
// Bottom sheet
// =========================================================================

    public final void dismissOverlay() {
        // Animated close. bodyContainer is cleared at once, so a second call or back press does
        // nothing; the frame itself is removed by ViewRemover when the animation ends.
        final FrameLayout body = bodyContainer;
        if (body == null) return;
        bodyContainer = null;

        // Child 0 is the dim view and child 1 the panel, in the order showOverlay added them.
        View overlay = body.getChildAt(0);
        View panel   = body.getChildAt(1);
        overlay.animate().alpha(0f).setDuration(200).start();
        boolean sheet = Boolean.TRUE.equals(body.getTag());
        if (sheet) {
            // A sheet slides down by its own height in 200 ms; a dialog fades and shrinks in 150
            // ms.
            panel.animate().translationY(panel.getHeight())
                    .setDuration(200)
                    .setInterpolator(STANDARD_EASING)
                    .withEndAction(new ViewRemover(this, body, (byte) 0))
                    .start();
        } else {
            panel.animate().alpha(0f).scaleX(0.96f).scaleY(0.96f)
                    .setDuration(150)
                    .withEndAction(new ViewRemover(this, body, (byte) 1))
                    .start();
        }

        // overlayClosedAction is cleared before it runs, so the action can set a new one without
        // that one being wiped.
        Runnable action = overlayClosedAction;
        overlayClosedAction = null;
        if (action != null) action.run();
    }

    /**
     * Wraps the column in a scroll view, adds a bottom inset spacer, applies insets and opens the
     * panel as a bottom sheet.
     */
    public final void addScrollSheet(LinearLayout panel, LinearLayout column) {
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        FrameLayout.LayoutParams scrollLp = new FrameLayout.LayoutParams(-1, -2);
        scroll.addView(column, scrollLp);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, -2));

        panel.addView(createInsetSpacer(false));

        updateLayoutHeights();
        showOverlay(panel, true);
    }

    /**
     * Instant removal without animation, used before a new overlay or screen replaces the old one.
     * It runs the close action like dismissOverlay does.
     */
    public final void removeOverlay() {
        if (bodyContainer == null) return;
        rootLayout.removeView(bodyContainer);
        bodyContainer = null;

        Runnable action = overlayClosedAction;
        overlayClosedAction = null;
        if (action != null) action.run();
    }

    /**
     * Shows the repackaged-app screen (state 5) with a single button whose action is
     * ActionClickListener2 mode 21.
     */
    public final void showModifiedCopyError() {
        retryAction = new ActionRunnable(this, (byte) 17);
        backAction = null;
        LicenseLayout v = buildLoadingScreen("gpp_bad", -2534577, false,
                russian ? "Эта копия изменена" : "This copy was modified",
                russian ? "Приложение было перепаковано и не запустится. Скачайте оригинальную версию — ссылка есть в боте."
                        : "The app was repackaged and won't start. Download the original version — the link is in the bot.", false);
        LinearLayout column = v.contentContainer;
        actionButton = ui.createButton(0, "send", russian ? "Открыть бота" : "Open the bot", 15f, 48,
                new ActionClickListener2(this, (byte) 21));
        ui.addWithTopMargin(column, actionButton, 24);
        showScreen(5, v.rootContainer, true);
    }

    /**
     * Depth-first walk that puts every view tagged "top" or "bottom" into the matching list; other
     * tags and untagged views are skipped.
     */
    public final void collectTaggedViews(View v) {
        Object tag = v.getTag();
        if ("top".equals(tag)) topSpacers.add(v);
        else if ("bottom".equals(tag)) bottomSpacers.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) collectTaggedViews(group.getChildAt(i));
        }
    }

// =========================================================================
// Snackbar (floating card with slide-up + fade animation)
// =========================================================================

    public final void showSnackbar(String message, String iconName, int iconColor) {
        // Remove the old one instantly (without animation)
        if (snackbarView != null) {
            rootLayout.removeView(snackbarView);
            snackbarView = null;
        }

        LinearLayout snackbar = ui.createRow();
        snackbar.setPadding(ui.dp(16), ui.dp(6), ui.dp(8), ui.dp(6));
        snackbar.setMinimumHeight(ui.dp(52));
        snackbar.setBackground(new RoundedRectDrawable(-14933730, -13354186, Math.max(1, ui.dp(1)), ui.dp(14), 0));
        snackbar.setElevation(ui.dp(16));

        snackbar.addView(ui.createIcon(20, iconColor, iconName));

        TextView text = ui.createText(message, 14f, -2698296, Brand.body());
        text.setPadding(ui.dp(12), 0, ui.dp(8), 0);
        snackbar.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));

        // The OK button's action is ActionClickListener2 mode 10.
        View ok = ui.createButton(2, null, "OK", 13f, 36, new ActionClickListener2(this, (byte) 10));
        ok.setPadding(ui.dp(10), 0, ui.dp(10), 0);
        snackbar.addView(ok, new LinearLayout.LayoutParams(-2, ui.dp(36)));

        // Width is the root width, or the screen width before first layout, minus 32 dp, capped at
        // 560 dp. For example 1080 px at density 3 gives min(984, 1680) = 984 px.
        int maxWidth = Math.min((rootLayout.getWidth() > 0
                        ? rootLayout.getWidth() : getResources().getDisplayMetrics().widthPixels) - ui.dp(32),
                ui.dp(560));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(maxWidth, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Sits 16 dp above the bottom inset so it clears the navigation bar.
        lp.bottomMargin = ui.dp(16) + bottomInset;
        rootLayout.addView(snackbar, lp);
        snackbarView = snackbar;

        snackbar.setAlpha(0f);
        snackbar.setTranslationY(ui.dp(16));
        snackbar.animate().alpha(1f).translationY(0f)
                .setDuration(200).setInterpolator(STANDARD_EASING).start();

        mainHandler.removeCallbacks(hideSnackbarAction);
        mainHandler.postDelayed(hideSnackbarAction, 3000);
    }

    /** Copies text to the clipboard and confirms it with a snackbar. */
    public final void copyToClipboard(String label, String text) {
        // The label goes to the system clip description; the snackbar only confirms the copy.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        showSnackbar(russian ? "Скопировано" : "Copied", "check_circle", -8402566);
    }

    public final void showTrialEnded(final String trialMessage) {
        retryAction = new LicenseTask(this, trialMessage, (byte) 2);
        backAction = null;
        String desc = trialMessage != null && !trialMessage.isEmpty() && russian
                ? trialMessage
                : (russian
                ? "Оформите подписку в Telegram-боте — ключ придёт сразу после оплаты."
                : "Get a subscription in the Telegram bot — the key arrives right after payment.");
        LicenseLayout v = buildLoadingScreen("hourglass_bottom", -1005520, false,
                russian ? "Пробный период закончился" : "Free trial has ended", desc, false);
        LinearLayout column = v.contentContainer;
        actionButton = ui.createButton(0, "send",
                russian ? "Купить подписку в Telegram" : "Buy in Telegram", 15f, 48,
                new ActionClickListener2(this, (byte) 6));
        ui.addWithTopMargin(column, actionButton, 24);
        ui.addWithTopMargin(column, ui.createButton(1, null,
                russian ? "У меня есть ключ" : "I have a key", 15f, 48,
                new ActionClickListener(this, trialMessage, (byte) 1)), 8);
        showScreen(3, v.rootContainer, true);
    }

    public final void hideSnackbar() {
        // The field is cleared before the fade, so a new showSnackbar during the animation does
        // not remove the fading view twice.
        final LinearLayout snackbar = snackbarView;
        if (snackbar == null) return;
        snackbarView = null;
        snackbar.animate().alpha(0f).translationY(ui.dp(16))
                .setDuration(200)
                .withEndAction(new ViewRemover(this, snackbar, (byte) 2))
                .start();
    }

    /**
     * Shows the update-required screen (state 8) with the update card, a re-check button and a
     * direct-link button. onResume rebuilds it only when the language changed.
     */
    public final void showUpdateRequired() {
        retryAction = new ActionRunnable(this, (byte) 12);
        backAction = null;

        LicenseLayout view = buildLoadingScreen("download", -1005520, false,
                russian ? "Нужно обновить приложение" : "Please update the app",
                russian
                        ? "Эта версия больше не запускает игру. Скачайте новую и установите поверх этой — ключ, папки и настройки сохранятся."
                        : "This version can no longer start the game. Download the new one and install it over this one — your key, folders and settings stay.",
                true);
        LinearLayout column = view.contentContainer;

        // The recorded build time is never lower than this constant, even if latestVersion is older or
        // zero.
        FileUtils.checkDownloaded(this, Math.max(latestVersion, 202611061602L));
        // The card is created after checkDownloaded has been given the stamp.
        updateCard = new UpdateCard(ui, updateInstaller, russian);
        ui.addWithTopMargin(column, updateCard.container, 24);

        ui.addWithTopMargin(column, ui.createButton(2, "refresh",
                russian ? "Проверить снова" : "Check again", 14f, 44,
                new ActionClickListener2(this, (byte) 19)), 8);

        ui.addWithTopMargin(column, ui.createButton(2, "open_in_new",
                russian ? "Прямая ссылка (браузер)" : "Direct link (browser)", 13f, 44,
                new ActionClickListener2(this, (byte) 20)), 0);

        TextView hint = ui.createText(russian
                        ? "Если телефон спросит, разрешите установку из ZeroFront — это наш APK с того же сервера."
                        : "If the phone asks, allow installing from ZeroFront — it's our APK from the same server.",
                13f, -7433846, Brand.body());
        hint.setGravity(Gravity.CENTER);
        ui.addWithTopMargin(column, hint, 16);
        showScreen(8, view.rootContainer, true);
    }

    @Override
    public final void onBackPressed() {
        // Back first closes an open overlay, then runs the screen's back action, and only then
        // falls back to the default.
        if (bodyContainer != null) { dismissOverlay(); return; }
        if (backAction != null) { backAction.run(); return; }
        super.onBackPressed();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuild the current screen.
        if (retryAction != null) retryAction.run();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Once per process: an uncaught exception leaves zf-crash-java.log for the crash upload
        // and the log zip, then reaches the handler that was there before.
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The check stops a second CrashLogger being chained when the activity is created again in
        // the same process.
        if (!(previousHandler instanceof CrashLogger)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(new File(getFilesDir(), "zf-crash-java.log"), previousHandler, (byte) 0));
        }
        Brand.loadFonts(this);
        // ui must exist before showHome, since every builder uses it.
        this.ui = new StateHolder(this);
        this.russian = ZeroFrontSupport.isRussianLocale(this);
        // The device fingerprint is stored in archivePath; formatDeviceId reads it on the
        // activation screen and the access sheet.
        this.archivePath = LicenseGuard.deviceFingerprint(this);
        Window window = getWindow();
        // Transparent system bars with the decor extended under them; the inset listener then
        // drives the spacers and padding.
        window.setStatusBarColor(0);
        window.setNavigationBarColor(0);
        if (Build.VERSION.SDK_INT >= 29) {
            WindowHelper2.disableNavBarContrast(window);
        }
        if (Build.VERSION.SDK_INT >= 30) {
            WindowHelper.extendDecorIntoBars(window);
        } else {
            window.getDecorView().setSystemUiVisibility(1792);
        }
        window.getDecorView().setBackgroundColor(-15789551);
        this.rootLayout = new FrameLayout(this);
        this.rootLayout.setBackgroundColor(-15789551);
        this.contentLayout = new FrameLayout(this);
        this.rootLayout.addView(this.contentLayout, new FrameLayout.LayoutParams(-1, -1));
        // The listener feeds the four inset fields, and updateLayoutHeights applies them.
        this.rootLayout.setOnApplyWindowInsetsListener(new InsetsListener(this));
        setContentView(this.rootLayout);
        // latestVersion is read before showHome because addUpgradeCard checks it during the first
        // build.
        this.latestVersion = getApplicationContext().getSharedPreferences("gzh_lic", 0).getLong("upd_latest", 0L);
        Handler updateHandler = FileUtils.mainHandler;
        // Background threads start around the first screen build: a clean-up before it, and after
        // it one more ActionRunnable plus the diagnostics and graphics tasks.
        new Thread(new ActionRunnable(this, (byte) 23), "zf-update-clean").start();
        showHome();
        new Thread(new ActionRunnable(this, (byte) 11)).start();
        new Thread(new LicenseRefresher(getApplicationContext(), (byte) 0), "zf-diag").start();
        new Thread(new LicenseTask4(this, getApplicationContext()), "zf-gfx").start();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (this.rootLayout != null) {
            // The locale is compared before russian is refreshed, so a change made in system
            // settings while away triggers a rebuild.
            boolean langChanged = ZeroFrontSupport.isRussianLocale(this) != this.russian;
            this.russian = ZeroFrontSupport.isRussianLocale(this);
            if (LicenseGuard.isUpdateRequired(this)) {
                // A required update always wins; its screen is rebuilt only when not already shown
                // or when the language changed.
                if (this.screenState != 8 || langChanged) {
                    showHome();
                }
            } else if (this.screenState == 6 && (LicenseGuard.isLicenseValid(this) || LicenseGuard.needsLicense(this))) {
                // On the setup screen the flag is read and cleared before the rebuild. A ready
                // install with a base that is not missing then schedules setupDoneTask 1.5 s
                // later.
                boolean wasWaiting = this.awaitingReturn;
                this.awaitingReturn = false;
                this.retryAction.run();
                if (wasWaiting && detectInstall(this).isReady()) {
                    if (!isBaseMissing(detectInstall(this))) {
                        this.mainHandler.removeCallbacks(this.setupDoneTask);
                        this.mainHandler.postDelayed(this.setupDoneTask, 1500L);
                    }
                }
            } else if (this.screenState == 7 && LicenseGuard.isLicenseValid(this)) {
                showHome();
            } else if (langChanged) {
                Runnable action = this.retryAction;
                if (action != null) {
                    action.run();
                }
            }
            // Only with a stored license, and at most once a minute, a silent refresh runs without
            // touching the screen.
            if (LicenseGuard.loadLicense(this) != null && System.currentTimeMillis() - this.checkStartedAt > 60000L) {
                checkSubscription(false);
            }
            // The update state listener is set here and cleared in onPause, so download updates
            // reach only a resumed activity.
            FileUtils.stateListener = new LicenseActionTask(this, (byte) 13);
            this.mainHandler.post(new LicenseActionTask(this, (byte) 13));
            // A pending install request is consumed once. It proceeds only if the app may now
            // request installs: a ready download installs, anything else starts downloading.
            if (FileUtils.installRequested) {
                FileUtils.installRequested = false;
                if (getPackageManager().canRequestPackageInstalls()) {
                    if (FileUtils.state == FileUtils.READY) {
                        this.updateInstaller.installUpdate();
                    } else {
                        this.updateInstaller.startDownload();
                    }
                }
            }
            this.resumeTimeMillis = System.currentTimeMillis();
            LicenseStatus status = detectInstall(this);
            // The key is three 0/1 digits, e.g. storageGranted, not baseFound, gameFound gives "101".
            String key = Strings.concat3(status.storageGranted ? "1" : "0", status.baseFound ? "1" : "0", status.gameFound ? "1" : "0");
            long now = System.currentTimeMillis();
            // At most one "open" ping per minute; inside that window a changed state triple such
            // as "101" sends a "state" ping instead.
            if (now - this.lastOpenPingAt > 60000L) {
                this.lastOpenPingAt = now;
                this.lastPingState = key;
                sendPing("open", status, 0L);
            } else if (!key.equals(this.lastPingState)) {
                this.lastPingState = key;
                sendPing("state", status, 0L);
            }
            // The autoplay extra is removed before posting so a later resume with the same intent
            // does not start play again.
            if (getIntent() != null && getIntent().getBooleanExtra("zf_autoplay", false)) {
                getIntent().removeExtra("zf_autoplay");
                this.mainHandler.post(new LicenseActionTask(this, (byte) 14));
            }
            // A parked folder request takes priority; otherwise the setup and home screens get a
            // LicenseActionTask mode 13 refresh and a mode 22 follow-up.
            if (this.pendingFolderRequest != null) {
                LicenseRequest request = this.pendingFolderRequest;
                this.pendingFolderRequest = null;
                this.mainHandler.post(new PageOpener(this, request, (byte) 0));
            } else if (this.screenState == 7 || this.screenState == 6) {
                this.mainHandler.post(new LicenseActionTask(this, (byte) 22));
            }
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Any open overlay is closed whenever the window regains focus, for example after a
            // system dialog.
            dismissOverlay();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        FileUtils.stateListener = null;
        if (this.resumeTimeMillis > 0) {
            // Whole seconds since resume; a stay under one second sends no "hub" ping. For example
            // 95 400 ms gives 95.
            long elapsed = (System.currentTimeMillis() - this.resumeTimeMillis) / 1000L;
            this.resumeTimeMillis = 0L;
            if (elapsed > 0) {
                sendPing("hub", null, elapsed);
            }
        }
    }

    /**
     * Builds one engine card: "ask" means no preselection, "reforged" or anything else is Classic.
     * Only Reforged can be locked, which dims it and shows the requirement. Details appear only
     * when asked for on a selected engine card, and the card is clickable only when onTap is
     * given.
     */
    public final LinearLayout buildOptionCard(String engine, boolean selected, boolean showDetails, String lockReason, LinearLayout actions, Runnable onTap) {
        boolean isReforged = "reforged".equals(engine);
        boolean isDefault = "ask".equals(engine);
        boolean locked = isReforged && lockReason != null;
        float radius = this.ui.dp(14.0f);
        float strokeWidth = Math.max(1, this.ui.dp(1.0f));
        LinearLayout card = this.ui.createVerticalLayout();
        // A selected card has 2 dp more bottom padding than an unselected one.
        card.setPadding(this.ui.dp(16.0f), this.ui.dp(14.0f), this.ui.dp(16.0f), this.ui.dp(selected ? 16.0f : 14.0f));
        card.setBackground(this.ui.createRipple(new GradientBackgroundSupplier(this, selected, strokeWidth, radius), new FillPainter(selected, strokeWidth, radius), radius, 0, false));
        LinearLayout header = this.ui.createRow();
        LinearLayout titleColumn = this.ui.createVerticalLayout();
        String title = isDefault ? (ZeroFrontSupport.isRussianLocale(this) ? "Без выбора по умолчанию" : "No preselection") : (isReforged ? "Reforged" : (ZeroFrontSupport.isRussianLocale(this) ? "Классика" : "Classic"));
        TextView titleText = this.ui.createText(title, 16.0f, selected ? -10870 : -2698296, Brand.display());
        titleColumn.addView(titleText);
        if (!isDefault) {
            String description;
            if (isReforged) {
                description = ZeroFrontSupport.isRussianLocale(this) ? "Новый движок на исходниках EA" : "The new engine built from EA's source";
            } else {
                description = ZeroFrontSupport.isRussianLocale(this) ? "Проверенный движок ZeroFront" : "The proven ZeroFront engine";
            }
            TextView subtitleText = this.ui.createText(description, 13.0f, -4935000, Brand.body());
            subtitleText.setLineSpacing(0.0f, 1.2f);
            this.ui.addWithTopMargin(titleColumn, subtitleText, 2);
        }
        titleColumn.setAlpha(locked ? 0.5f : 1.0f);
        header.addView(titleColumn, new LinearLayout.LayoutParams(0, -2, 1.0f));
        View chevron = this.ui.createIcon(22, selected ? -1005520 : -9276050, selected ? "check_circle" : "expand_more");
        chevron.setAlpha(locked ? 0.5f : 1.0f);
        ((LinearLayout.LayoutParams) chevron.getLayoutParams()).leftMargin = this.ui.dp(8.0f);
        header.addView(chevron);
        card.addView(header);
        if (locked) {
            TextView lockText = this.ui.createText(ZeroFrontSupport.isRussianLocale(this) ? "Недоступно: нужен Android 10+ и Vulkan 1.1" : "Unavailable: needs Android 10+ and Vulkan 1.1", 12.0f, -1005520, Brand.body());
            lockText.setLineSpacing(0.0f, 1.2f);
            this.ui.addWithTopMargin(card, lockText, 8);
        } else if (showDetails && !isDefault) {
            String text;
            if (isReforged) {
                text = ZeroFrontSupport.isRussianLocale(this)
                        ? "Плюсы: ИИ строит базы и разведывает, а не читерит. Физика машин и пехоты. Ветеранство за весь нанесённый урон. Панель под широкий экран. 64 бита и Vulkan.\nЧем чревато: нужен Vulkan 1.1 и 4+ ГБ памяти, на дешёвых телефонах может тормозить или не запуститься. Моды проверены не все. Сеть пока недоступна. Сохранения и реплеи у движков раздельные."
                        : "Pros: the AI builds bases and scouts instead of cheating. Vehicle and infantry physics. Veterancy for all damage dealt. A command bar made for wide screens. 64-bit and Vulkan.\nCaveats: needs Vulkan 1.1 and 4+ GB RAM; cheap phones may stutter or fail to start. Not all mods are tested. Network play not available yet. Saves and replays are separate per engine.";
            } else {
                text = ZeroFrontSupport.isRussianLocale(this)
                        ? "Игра и графика как в оригинале.\nРаботают все моды: Contra, Project Raptor и другие.\nИгра по сети.\nИдёт даже на слабых телефонах."
                        : "The game and graphics as in the original.\nAll mods work: Contra, Project Raptor and more.\nNetwork play.\nRuns even on weak phones.";
            }
            LinearLayout details = this.ui.createVerticalLayout();
            String[] lines = text.split("\n");
            for (int index = 0; index < lines.length; ++index) {
                SpannableString line = new SpannableString(lines[index]);
                int colon = lines[index].indexOf(':');
                // Colours the label before the colon in Reforged details. The colon must sit at
                // index 1–12: "Pros:" (4), "Caveats:" (7) and "Чем чревато:" (11) qualify; lines
                // without a colon stay plain.
                if (isReforged && colon > 0 && colon <= 12) {
                    line.setSpan(new ForegroundColorSpan(-10870), 0, colon + 1, 33);
                }
                TextView lineText = this.ui.createText(line, 13.0f, -4935000, Brand.body());
                lineText.setLineSpacing(0.0f, 1.25f);
                this.ui.addWithTopMargin(details, lineText, index == 0 ? 0 : 6);
            }
            this.ui.addWithTopMargin(card, details, 10);
        }
        if (actions != null) {
            this.ui.addWithTopMargin(card, actions, 14);
        }
        if (onTap != null) {
            card.setClickable(true);
            card.setOnClickListener(new RunnableClickListener(onTap, (byte) 3));
        }
        return card;
    }

    /**
     * The height is read once at creation: topInset for top spacers, bottomInset for bottom
     * ones. Each spacer is added to its own list and tagged "top" or "bottom".
     */
    public final View createInsetSpacer(boolean top) {
        View view;
        if (top) {
            view = new View(this);
            view.setLayoutParams(new LinearLayout.LayoutParams(-1, this.topInset));
            this.topSpacers.add(view);
        } else {
            view = new View(this);
            view.setLayoutParams(new LinearLayout.LayoutParams(-1, this.bottomInset));
            this.bottomSpacers.add(view);
        }
        view.setTag(top ? "top" : "bottom");
        return view;
    }

    public final void showPromoCards(String json) {
        // Runs only on the home screen with its promo row; elsewhere cached or fetched news is
        // ignored.
        if (this.promoRow != null && this.screenState == 7) {
            this.promoRow.removeAllViews();
            try {
                JSONObject object = new JSONObject(json);
                JSONArray items = object.optJSONArray("items");
                // A parse error stops at the failing item and keeps the cards already added.
                for (int index = 0; items != null && index < items.length(); ++index) {
                    addPromoCard(items.getJSONObject(index), index);
                }
            } catch (Exception ignored) {
            }
            if (this.newsSection != null) {
                // The news section is hidden when no card was added and shown otherwise.
                this.newsSection.setVisibility(this.promoRow.getChildCount() <= 0 ? 8 : 0);
            }
        }
    }

    /**
     * Warns once about minimising the game. After the tip_minimize flag is set, it skips the
     * dialog: with dontAskAgain it marks the main button as loading and hands the engine to
     * PingTask mode 5 on a new thread, otherwise it calls selectEngine directly.
     */
    public final void showMinimizeWarning(String engine, boolean dontAskAgain) {
        if (getApplicationContext().getSharedPreferences("gzh_lic", 0).getBoolean("tip_minimize", false)) {
            if (dontAskAgain) {
                if (this.actionButton != null) {
                    this.actionButton.setLoading(true);
                }
                new Thread(new PingTask(this, this.actionButton, engine, (byte) 5)).start();
            } else {
                this.selectEngine(engine);
            }
            return;
        }
        // DialogTask holds the engine and flag for the "Got it" path, which LicenseTask4 mode 4
        // runs.
        DialogTask task = new DialogTask(this, engine, dontAskAgain);
        this.showMessageCard("warning", -1005520,
                this.russian ? "Не сворачивайте игру" : "Don't minimize the game",
                this.russian
                        ? "Если свернуть игру посреди матча или заблокировать экран, после возврата она может вылететь. Нужно отойти — сначала сохраните игру."
                        : "If you minimize the game mid-match or lock the screen, it may crash when you come back. Need to step away — save the game first.",
                this.russian ? "Отмена" : "Cancel",
                this.russian ? "Понятно, играть" : "Got it, play",
                new LicenseTask4(this, task, (byte) 4), null);
    }

    public final void addPathRow(LinearLayout container, String path, String label, String setupAction, boolean current, boolean suggested) {
        File file = new File(path);
        LinearLayout row = this.ui.createRow();
        if (current) {
            View checkIcon = this.ui.createIcon(22, -8402566, "check_circle");
            ((LinearLayout.LayoutParams) checkIcon.getLayoutParams()).rightMargin = this.ui.dp(12.0f);
            row.addView(checkIcon);
        }
        LinearLayout infoColumn = this.ui.createVerticalLayout();
        // A path with an empty name, such as "/", shows the full path instead.
        TextView nameText = this.ui.createBoldText(file.getName().isEmpty() ? path : file.getName());
        infoColumn.addView(nameText);
        TextView pathText = this.ui.createText(Strings.concat3(label, " · ", this.shortenStoragePath(file.getParent())), 12.0f, -7433846, Brand.body());
        pathText.setLineSpacing(0.0f, 1.2f);
        this.ui.addWithTopMargin(infoColumn, pathText, 2);
        row.addView(infoColumn, new LinearLayout.LayoutParams(0, -2, 1.0f));
        StateHolder factory = this.ui;
        boolean ru = this.russian;
        if (current) {
            TextView currentLabel = factory.createChip(ru ? "Сейчас" : "Current", -8402566, StateHolder.withAlpha(0.14f, -8402566), null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.leftMargin = this.ui.dp(12.0f);
            row.addView(currentLabel, params);
        } else {
            // Rows marked suggested use button style 0. All others use style 1.
            LicenseButton selectButton = factory.createButton(!suggested ? 1 : 0, "check",
                    ru ? "Выбрать" : "Use", 13.0f, 48,
                    new ArchiveOpenListener(this, setupAction, path, (byte) 0));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, this.ui.dp(48.0f));
            params.leftMargin = this.ui.dp(12.0f);
            row.addView(selectButton, params);
        }
        this.ui.addWithTopMargin(container, row, 12);
    }

    public final void startScan(boolean force) {
        // Only one scan runs at a time; scanRunning is set before the thread starts so a second
        // call returns at once.
        if (scanRunning) {
            return;
        }
        // Unless forced, a scan is skipped while scanResult is less than 30 s old.
        if (!force && scanResult != null && System.currentTimeMillis() - lastScanTime < CHECK_FRESH_MS) {
            return;
        }
        scanRunning = true;
        new Thread(new LicenseActionTask(this, (byte) 5), "zf-scan").start();
    }

    /**
     * Draws one step of the vertical stepper: a check badge when done, a red cross when it is the
     * current blocking step, otherwise its number. A connector line follows unless isLast. The
     * action button is larger and filled only for the current step.
     */
    public final void addStepRow(LinearLayout stepsBox, int step, boolean done, int currentStep,
                            boolean isLast, String stepTitle, String stepDescription, String actionLabel,
                            String actionIcon, Runnable onAction) {
        LinearLayout row = ui.createRow();
        row.setGravity(Gravity.TOP);

        LinearLayout marker = ui.createVerticalLayout();
        marker.setGravity(Gravity.CENTER_HORIZONTAL);

        View badge;
        if (done) {
            badge = ui.createIconFrame("check", -8402566, 28, 16, 0.16f, 0f);
        } else if (step == currentStep) {
            badge = ui.createIconFrame("close", -2534577, 28, 16, 0.16f, 0f);
        } else {
            badge = ui.createText(String.valueOf(step), 13, -7433846, Brand.bold());
            ((TextView)badge).setGravity(Gravity.CENTER);
            badge.setBackground(new RoundedRectDrawable(0, -13354186, ui.dp(1.5f), ui.dp(8), 0));
            badge.setLayoutParams(new LinearLayout.LayoutParams(ui.dp(28), ui.dp(28)));
        }
        marker.addView(badge);

        if (!isLast) {
            View line = new View(this);
            line.setBackgroundColor(done ? StateHolder.withAlpha(0.40f, -8402566) : -14012372);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ui.dp(2), 0, 1f);
            lp.topMargin = ui.dp(4);
            lp.bottomMargin = ui.dp(4);
            marker.addView(line, lp);
        }

        row.addView(marker, new LinearLayout.LayoutParams(ui.dp(28), LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout textCol = ui.createVerticalLayout();
        textCol.setPadding(ui.dp(12), ui.dp(3), 0, ui.dp(20));

        TextView title = ui.createBoldText(stepTitle);
        textCol.addView(title);

        // Only a completed step 1 shows its text in green ("Granted"); other descriptions stay
        // muted.
        int descColor = (done && step == 1) ? -8402566 : -7433846;
        TextView desc = ui.createText(stepDescription, 13, descColor, Brand.body());
        desc.setLineSpacing(0f, 1.2f);
        ui.addWithTopMargin(textCol, desc, 2);

        if (actionLabel != null) {
            boolean current = step == currentStep;
            View actionBtn = ui.createButton(current ? 0 : 1, actionIcon, actionLabel, current ? 14 : 12, 40, new RunnableClickListener(onAction, (byte) 5));
            actionBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ui.dp(40)));
            ui.addWithTopMargin(textCol, actionBtn, 8);
        }

        row.addView(textCol, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        stepsBox.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Draws max segments, with the first current ones in the accent colour, and a caption. For
     * example current 2, max 3 gives "STEP 02 / 03 · GAME FILES" in upper case.
     */
    public final LinearLayout buildProgressBar(int current, int max, String stageLabel) {
        LinearLayout wrap = ui.createVerticalLayout();
        LinearLayout segments = ui.createRow();
        for (int i = 1; i <= max; i++) {
            View seg = new View(this);
            int segColor = i <= current ? -1005520 : -14012372;
            seg.setBackground(new DividerDrawable(1.0f, segColor));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ui.dp(3), 1f);
            if (i > 1) lp.leftMargin = ui.dp(4);
            segments.addView(seg, lp);
        }
        wrap.addView(segments);

        TextView text = ui.createUppercaseText((russian ? "Шаг 0" : "Step 0") + current + " / 0" + max + " · " + stageLabel, 11, 0.12f, -1005520);
        ui.addWithTopMargin(wrap, text, 8);
        return wrap;
    }

    public final LinearLayout buildTitle(String text, String subText) {
        LinearLayout col = ui.createVerticalLayout();

        TextView title = ui.createText(text, 24, -2698296, Brand.display());
        title.setLineSpacing(0f, 1.1f);
        col.addView(title);

        TextView sub = ui.createText(subText, 14, -7433846, Brand.body());
        sub.setLineSpacing(0f, 1.25f);
        ui.addWithTopMargin(col, sub, 4);

        return col;
    }

    /**
     * A switch row whose checkbox starts at value. Changes go to changeHandler through
     * CheckListener, and a tap anywhere on the row reaches the checkbox through DialogDismisser
     * mode 0.
     */
    public final LinearLayout buildCheckRow(String text, String desc, boolean value, Consumer changeHandler) {
        LinearLayout row = ui.createRow();
        row.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(8));
        row.setMinimumHeight(ui.dp(56));

        LinearLayout textCol = ui.createVerticalLayout();
        TextView titleView = ui.createText(text, 15, -2698296, Brand.body());
        textCol.addView(titleView);

        if (desc != null) {
            TextView descView = ui.createText(desc, 12, -7433846, Brand.body());
            descView.setLineSpacing(0f, 1.2f);
            textCol.addView(descView);
        }

        row.addView(textCol, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        CheckBox cb = new CheckBox(this);
        // The default checkbox graphic is removed and replaced by a CheckBoxDrawable sized from
        // the screen density.
        cb.setButtonDrawable(null);
        float density = getResources().getDisplayMetrics().density;
        cb.setBackground(new CheckBoxDrawable(density));
        cb.setChecked(value);
        cb.setOnCheckedChangeListener(new CheckListener(changeHandler));
        LinearLayout.LayoutParams cbLp = new LinearLayout.LayoutParams(ui.dp(40), ui.dp(24));
        cbLp.leftMargin = ui.dp(12);
        row.addView(cb, cbLp);

        row.setClickable(true);
        row.setOnClickListener(new DialogDismisser(cb, (byte) 0));
        return row;
    }

    /**
     * The selected language gets a solid background and no click listener, so tapping the current
     * language does nothing; the other one runs clickHandler.
     */
    public final TextView buildLanguageButton(String text, boolean selected, boolean compact, Runnable clickHandler) {
        int textColor = selected ? -3626 : -7433846;
        TextView btn = ui.createText(text, 13, textColor, Brand.bold());
        btn.setGravity(Gravity.CENTER);
        btn.setMinWidth(ui.dp(compact ? 36 : 34));
        btn.setHeight(ui.dp(compact ? 34 : 32));
        if (selected) {
            btn.setBackgroundColor(-12767726);
        } else {
            btn.setBackground(ui.createRipple(new DrawableSupplier((byte) 15), new DrawableSupplier((byte) 16), 0f, 2, false));
            btn.setOnClickListener(new RunnableClickListener(clickHandler, (byte) 4));
        }
        boolean isRu = text.equals("RU");
        btn.setContentDescription(isRu ? "Русский" : "English");
        return btn;
    }

    /**
     * Turns a license record into display values. Remaining seconds are clamped at 0. Trials show
     * hours until a time; paid keys show days until a date, and the bar fraction uses a scale that
     * grows with the time left.
     */
    public final SubscriptionLabel computeLicenseView(LicenseInfo info) {

        SubscriptionLabel result = new SubscriptionLabel(this);
        long nowSec = System.currentTimeMillis() / 1000L;
        long remainingSec = Math.max(0L, info.end - nowSec);
        Date endDate = new Date(info.end * 1000L);
        result.trialMode = "TRIAL".equals(info.name);

        if (result.trialMode) {
            // Hours round up, so 1 s left shows 1 h; 6 h left gives 21600/86400 = 0.25 of the bar,
            // since the scale is at least one day.
            long hours = (remainingSec + 3599L) / 3600L;
            result.primaryText = Strings.concat(russian ? "до " : "until ", new SimpleDateFormat("HH:mm dd.MM", Locale.getDefault()).format(endDate));
            result.secondaryText = hours + (russian ? " ч" : " h");
            result.tertiaryText = (russian ? "осталось " : "") + hours + (russian ? " ч" : " h left");
            long denominator = Math.max(remainingSec, 86400L);
            result.remainingFraction = (float) remainingSec / (float) denominator;
            result.endingSoon = true;
            return result;
        }

        // Days round up, so 23 h left shows 1 day.
        long days = (remainingSec + 86399L) / 86400L;
        result.primaryText = Strings.concat(russian ? "до " : "until ", new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(endDate));
        result.secondaryText = days + (russian ? " дн." : " d");
        String unit;
        if (russian) {
            // Russian plural form for the number of days
            long mod10 = days % 10L;
            long mod100 = days % 100L;
            if (mod10 == 1L && mod100 != 11L) {
                unit = "день";
            } else if (mod10 >= 2L && mod10 <= 4L && (mod100 < 12L || mod100 > 14L)) {
                unit = "дня";
            } else {
                unit = "дней";
            }
            result.tertiaryText = "осталось " + days + " " + unit;
        } else {
            if (days == 1L) {
                unit = " day left";
            } else {
                unit = " days left";
            }
            result.tertiaryText = days + unit;
        }

        long denominator;
        // Above 90 days the bar is full; from 30 to 90 days the scale is 90 days, so 45 days gives
        // 0.5; at 30 days or less the scale is 30 days, so 15 days gives 0.5.
        if (remainingSec > 2592000L && remainingSec > 7776000L) {
            denominator = remainingSec;
        } else if (remainingSec > 2592000L) {
            denominator = 7776000L;
        } else {
            denominator = 2592000L;
        }
        result.remainingFraction = (float) remainingSec / (float) denominator;
        // Three days or fewer switches the remaining text to the warning colour.
        result.endingSoon = days <= 3L;
        return result;
    }

    public final LinearLayout buildLanguageToggle(boolean showIcon) {
        LinearLayout toggle = ui.createRow();
        int padding = ui.dp(3);
        toggle.setPadding(padding, padding, padding, padding);
        // With the icon the background is clear; without it the toggle gets a 55 % dark fill so it
        // reads over the hero image.
        toggle.setBackground(new RoundedRectDrawable(showIcon ? 0 : StateHolder.withAlpha(0.55f, -15789551), -13354186, Math.max(1, ui.dp(1)), ui.dp(6), 0));
        if (showIcon) {
            View icon = ui.createIcon(16, -7433846, "translate");
            LinearLayout.LayoutParams iconLp = (LinearLayout.LayoutParams)icon.getLayoutParams();
            iconLp.leftMargin = ui.dp(4);
            iconLp.rightMargin = ui.dp(4);
            toggle.addView(icon);
        }
        toggle.addView(buildLanguageButton("RU", russian, showIcon, new LicenseActionTask(this, (byte) 11)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = ui.dp(2);
        toggle.addView(buildLanguageButton("EN", !russian, showIcon, new LicenseActionTask(this, (byte) 12)), lp);
        return toggle;
    }

    /**
     * Extracts a zip next to itself. It returns null on success or a localized message when space
     * is short, and throws IOException on read or write errors. Progress goes to statusMessage and
     * to the UI every 8 MiB.
     */
    public final String extractArchive(File zipFile) throws IOException {
        ZipFile opened;
        try {
            opened = new ZipFile(zipFile);
        } catch (IllegalArgumentException | java.util.zip.ZipException e) {
            // fall back to CP866 for the entry names
            opened = new ZipFile(zipFile, Charset.forName("CP866"));
        }
        try (ZipFile zip = opened) {
            long totalSize = 0L;
            boolean hasRoot = true;
            String rootName = null;
            Enumeration<? extends ZipEntry> entries = zip.entries();

            // check whether all entries share one top-level folder
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Unknown entry sizes (-1) count as 0 in the total.
                totalSize += Math.max(0L, entry.getSize());
                String name = entry.getName().replace('\\', '/');
                int slash = name.indexOf('/');
                // A top-level file has no root, so one loose file forces a separate folder.
                // "ZH/INIZH.big" plus "ZH/Data/" share root "ZH" and are extracted beside the
                // archive; "game.zip" holding INIZH.big at top level goes into "game".
                String entryRoot = slash > 0 ? name.substring(0, slash) : (entry.isDirectory() ? name : null);
                if (entryRoot == null || rootName != null && !rootName.equals(entryRoot)) {
                    hasRoot = false;
                } else {
                    rootName = entryRoot;
                }
            }

            File parent = zipFile.getParentFile();
            File destination = hasRoot ? parent : new File(parent, zipFile.getName().replaceFirst("\\.[^.]+$", ""));
            StatFs statFs = new StatFs(parent.getPath());
            long freeBytes = statFs.getAvailableBytes();
            // The free space must cover the total plus 64 MiB. For example 1.5 GiB of entries
            // needs about 1.56 GiB free.
            if (freeBytes < totalSize + 64L * 1024L * 1024L) {
                String russianSpace = "Не хватает места: нужно " + ZeroFrontSupport.formatBytes(totalSize) + ", свободно " + ZeroFrontSupport.formatBytes(freeBytes) + ".";
                String englishSpace = "Not enough space: needs " + ZeroFrontSupport.formatBytes(totalSize) + ", free " + ZeroFrontSupport.formatBytes(freeBytes) + ".";
                return russian ? russianSpace : englishSpace;
            } else {
                // The trailing separator makes the prefix test below match only paths inside the
                // destination, not a sibling like "ZH2".
                String basePath = destination.getCanonicalPath() + File.separator;
                byte[] buffer = new byte[65536];
                long written = 0L;
                long reportedAt = 0L;
                Enumeration<? extends ZipEntry> entryList = zip.entries();

                while (entryList.hasMoreElements()) {
                    ZipEntry entry = entryList.nextElement();
                    File outputFile = new File(destination, entry.getName().replace('\\', '/'));
                    // skip entries that would land outside the destination folder
                    if (!outputFile.getCanonicalPath().startsWith(basePath)) {
                        continue;
                    }
                    if (entry.isDirectory()) {
                        outputFile.mkdirs();
                        continue;
                    }
                    File parentDir = outputFile.getParentFile();
                    if (parentDir != null) {
                        parentDir.mkdirs();
                    }
                    try (InputStream input = zip.getInputStream(entry);
                         FileOutputStream output = new FileOutputStream(outputFile)) {
                        int count;
                        while ((count = input.read(buffer)) > 0) {
                            output.write(buffer, 0, count);
                            written += (long) count;
                            // A progress line is posted each time more than 8 MiB has been written
                            // since the last one. For example, 400 MiB of 1600 MiB shows 25 %.
                            if (written - reportedAt > 8L * 1024L * 1024L) {
                                reportedAt = written;
                                String russianStatus = "Распаковываем: " + ZeroFrontSupport.formatBytes(written) + " / " + ZeroFrontSupport.formatBytes(totalSize) + (totalSize > 0L ? " (" + (100L * written / totalSize) + "%)" : "");
                                String englishStatus = "Extracting: " + ZeroFrontSupport.formatBytes(written) + " / " + ZeroFrontSupport.formatBytes(totalSize) + (totalSize > 0L ? " (" + (100L * written / totalSize) + "%)" : "");
                                String status = statusMessage = russian ? russianStatus : englishStatus;
                                mainHandler.post(new LicenseTask(this, status, (byte) 5));
                            }
                        }
                    }
                }
                return null;
            }
        }
    }

    /**
     * Starts an activity by class name in this package; starting either game activity first sends
     * a "play" ping.
     */
    public final void launchActivity(String className) {
        if ("com.obtebex.zerohour.GeneralsZHActivity".equals(className) || "com.obtebex.zerohour.license.ReforgedActivity".equals(className)) {
            sendPing("play", null, 0L);
        }
        Intent intent = new Intent();
        intent.setClassName(this, className);
        startActivity(intent);
    }

    /**
     * Saves the engine choice and launches through a folder check. It returns early when
     * applyDetectedPath takes over. Reforged is kept only when no unavailable reason exists,
     * otherwise Classic is used; the flag passed on is true for Classic.
     */
    public final void selectEngine(String engine) {
        if (applyDetectedPath(null, true)) {
            return;
        }
        boolean wantReforged = "reforged".equals(engine);
        String selectedEngine;
        if (wantReforged && ZeroFrontSupport.getUnavailableReason(this) == null) {
            selectedEngine = "reforged";
        } else {
            selectedEngine = "classic";
        }
        boolean reforged = "reforged".equals(selectedEngine);
        getSharedPreferences("generalszh_setup", Context.MODE_PRIVATE).edit().putString("zf_engine", reforged ? "reforged" : "classic").apply();
        boolean active = !reforged;
        // LicenseActionTask mode 18 follows a Reforged choice and mode 19 a Classic one;
        // LicenseTask2 runs it after the folder work.
        LicenseActionTask runnable = reforged ? new LicenseActionTask(this, (byte) 18) : new LicenseActionTask(this, (byte) 19);
        // While folderBusy is set, further taps save the preference but start no second folder
        // thread.
        if (!folderBusy) {
            folderBusy = true;
            LicenseStatus folderState = detectInstall(this);
            String folder = folderState.gamePath;
            new Thread(new LicenseTask2(this, folder, active, folderState, runnable), "zf-folder").start();
        }
    }
}
