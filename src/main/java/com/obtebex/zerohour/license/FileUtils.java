package com.obtebex.zerohour.license;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipFile;

public abstract class FileUtils {
    private static final int MIN_APK_SIZE = 5 * 1024 * 1024; // 5 MB

    /* Update state */
    static final byte IDLE = 0, READY = 2, FAILED = 3;
    public static volatile byte state = IDLE;
    public static volatile File apkFile;
    public static volatile long downloadedVersion;
    /** Code of the last failure. */
    public static volatile int failureCode;
    /** Cancel request for the running download (the update card's Cancel); startDownload clears it. */
    public static volatile boolean cancelRequested;
    /** Progress counters of the running download; a total of 0 means the size is unknown. */
    public static volatile long downloadedBytes, totalBytes;
    public static volatile int progress;
    /** Set before the "install unknown apps" settings open; consumed in onResume. */
    public static volatile boolean installRequested;

    public static volatile boolean running;
    public static volatile long lastCheckTime, lastStartTime;
    /** Posted to the main thread when the state changes. */
    public static volatile LicenseActionTask stateListener;
    /**
     * Bound to the main looper when the class loads, so posts from any thread run on the UI
     * thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** App external files dir, or the cache dir when it is unavailable. */
    public static File updateDirectory(Context ctx) {
        File ext = ctx.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable. The path is only
        // built here, not created.
        File dir = ext != null ? ext : ctx.getCacheDir();
        return new File(dir, "update");
    }

    /** Marks the update as failed with the given code. */
    public static void setFailed(int code) {
        // The code is written before the volatile state, so a thread that reads FAILED also sees
        // this code.
        failureCode = code;
        state = FAILED;
        postStateChange();
    }

    public static void postStateChange() {
        // Read once so that a concurrent reset to null between the check and the post cannot pass
        // null.
        LicenseActionTask task = stateListener;
        if (task != null) {
            mainHandler.post(task);
        }
    }

    /** Marks an already stored, valid APK for this version as ready. */
    public static void checkDownloaded(LicenseActivity activity, long version) {
        // Acts only from IDLE. Versions at or below the fixed cutoff are ignored.
        if (state != IDLE || version <= 202611061601L) {
            return;
        }
        File record = new File(updateDirectory(activity), "ZeroFront-" + version + ".apk");
        if (record.isFile() && validateApk(record) == 0) {
            apkFile = record;
            downloadedVersion = version;
            // State is set last, so a reader that sees READY finds apkFile and the version already
            // set.
            state = READY;
        }
    }

    /** 0 when valid, 2 when too small, 3 when not a ZIP with a manifest. */
    public static int validateApk(File f) {
        // A missing file reports length 0 and so also yields 2.
        if (f.length() < MIN_APK_SIZE) return 2;
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] magic = new byte[4];
            // ZIP local header signature "PK\3\4". A file shorter than four bytes counts as
            // invalid.
            if (in.read(magic) < 4 || magic[0] != 0x50 || magic[1] != 0x4B
                    || magic[2] != 0x03 || magic[3] != 0x04) return 3;
        } catch (Exception ignored) {
            return 3;
        }
        try (ZipFile zf = new ZipFile(f)) {
            if (zf.getEntry("AndroidManifest.xml") == null) return 3;
        } catch (Exception ignored) {
            return 3;
        }
        return 0;
    }
}
