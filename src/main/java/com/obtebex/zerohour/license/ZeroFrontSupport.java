/*
 * Supports an Android launcher that runs a native game engine and reports its crashes.
 * prepareReforgedLaunch checks the game folders, unpacks bundled fonts and overlay data, and
 * writes launch.txt, Registry.ini and Options.ini under files/rf. prepareEnvironment later reads
 * launch.txt back and exports its values as process environment variables, so the two must run in
 * that order. The report builders share appendEnvironmentReport, appendFolderInfo, appendExitInfo
 * and readFileTail, and their text is either zipped or posted as JSON by postJson.
 * sendCrashReportIfNeeded and the render-backend repairs keep timestamps in shared preferences so
 * each exit record is acted on once. The static fields cache the signing-certificate result behind
 * the class monitor.
 */
package com.obtebex.zerohour.license;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioDeviceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.system.ErrnoException;
import android.system.Os;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Every member is static, and abstract blocks direct instantiation, so the class is used only as a
 * namespace of helpers.
 */
public abstract class ZeroFrontSupport
{
    /**
     * Cached result of isSignatureValid: null until the first check, then fixed for the life of
     * the process, even when the check failed.
     */
    public static Boolean signatureValid;
    /**
     * Lowercase hex SHA-256 of the single signing certificate, set by getSigningCertificateHash;
     * postJson only reads it, under the class lock, and sends an empty string while it is still
     * null.
     */
    public static String signatureHash;
    /**
     * Declared volatile so a write on one thread is visible to readers on other threads without
     * taking a lock.
     */
    public static volatile String raptorDialogKey;
    public static volatile String raptorRedirectKey;
    public static volatile boolean pendingFlag;
    /**
     * The order is significant: buildFullReport pairs each index with its sizeCaps entry, and
     * names starting with "crash" are read from the internal files dir while the rest come from
     * the external files dir.
     */
    public static final String[] CRASH_LOGS =
    {"crash.log", "crash-prev.log", "generals-stderr.log",
            "generals-stderr-prev.log"};
    /**
     * Display spellings used in the launch check text; lookups lowercase them first, and only the
     * first three entries are read.
     */
    public static final String[] ARCHIVE_NAMES =
    {"Terrain.big", "Textures.big", "W3D.big"};
    /**
     * Already lowercase because findChildIgnoreCase lowercases only the child names and compares
     * them with its argument as given.
     */
    public static final String[] LOWER_ARCHIVE_NAMES =
    {"terrain.big", "textures.big", "w3d.big"};

    /**
     * Root of all engine data; the logs, userdata, fonts, overlay, launch.txt and version-marker
     * paths are all derived from it.
     */
    public static File rfDir(Context context)
    {
        return new File(context.getFilesDir(), "rf");
    }

    public static File logsDir(Context context)
    {
        return new File(rfDir(context), "logs");
    }

    public static File launchConfigFile(Context context)
    {
        return new File(rfDir(context), "launch.txt");
    }

    public static File userdataDir(Context context)
    {
        return new File(rfDir(context), "userdata");
    }

    /**
     * Mode 0 is MODE_PRIVATE. Several methods open "generalszh_setup" by name instead of calling
     * this, so the name must change in all of those places together.
     */
    public static SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences("generalszh_setup", 0);
    }

    /**
     * The size limit is passed to readFileTail, which counts bytes, so a larger file contributes
     * only its last maxBytes bytes plus a truncation notice.
     */
    public static void addZipEntry(ZipOutputStream zip, String name, File file, int maxBytes)
            throws IOException
    {
        // A missing path or a directory produces no entry at all, which lets callers pass optional
        // files without checking them first.
        if (!file.isFile())
        {
            return;
        }
        zip.putNextEntry(new ZipEntry(name));
        // A read failure does not throw here; readFileTail returns a short "(не читается…)" text
        // and that text becomes the entry body.
        zip.write(readFileTail(file, maxBytes).getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * Size caps: launch.txt 64 KiB, the version marker 4 KiB, each log 3 << 20 = 3 MiB, and each
     * userdata config 1 << 21 = 2 MiB. When the rf folder is absent the archive gets nothing from
     * here.
     */
    public static void zipSupportFiles(Context context, ZipOutputStream zip) throws IOException
    {
        if (!rfDir(context).isDirectory())
        {
            return;
        }
        addZipEntry(zip, "rf/launch.txt", launchConfigFile(context), 65536);
        addZipEntry(zip, "rf/.assets-version",
                new File(rfDir(context), ".assets-version"), 4096);
        // listFiles returns null for an unreadable or missing logs folder, and that case is
        // skipped.
        File[] logs = logsDir(context).listFiles();
        if (logs != null)
        {
            // listFiles order is unspecified, so sorting keeps the entry order in the zip
            // repeatable between runs.
            Arrays.sort(logs);
            for (File log : logs)
            {
                if (log.isFile())
                {
                    addZipEntry(zip, "rf/logs/" + log.getName(), log, 3 << 20);
                }
            }
        }
        ArrayList<File> configs = new ArrayList<>();
        collectConfigFiles(userdataDir(context), 0, configs);
        // The prefix ends with a slash so only paths inside userdata are made relative; for
        // example userdata/a/Options.ini becomes rf/userdata/a/Options.ini.
        String prefix = userdataDir(context).getAbsolutePath() + "/";
        for (File file : configs)
        {
            String path = file.getAbsolutePath();
            // A path that does not start with the prefix falls back to the bare file name, which
            // drops its subfolder.
            String entry = (path.startsWith(prefix) ? path.substring(prefix.length()) : file.getName());
            addZipEntry(zip, "rf/userdata/" + entry, file, 1 << 21);
        }
    }

    /**
     * Depth starts at 0 for userdata. Folders found at depths 0 and 1 are descended, so files up
     * to two folder levels below userdata are collected. Names are compared in lowercase.
     */
    public static void collectConfigFiles(File directory, int depth, ArrayList<File> out)
    {
        File[] children = directory.listFiles();
        if (children == null)
        {
            return;
        }
        // Sorting fixes the order of the collected files and therefore of the zip entries.
        Arrays.sort(children);
        for (File child : children)
        {
            String name = child.getName().toLowerCase(Locale.ROOT);
            if (child.isDirectory())
            {
                // Folders whose lowercase name contains "save", "replay" or "map" are never
                // descended, which keeps those folders out of the archive.
                if (depth < 2 && !name.contains("save")
                        && !name.contains("replay") && !name.contains("map"))
                {
                    collectConfigFiles(child, depth + 1, out);
                }
                continue;
            }
            // Only text-like extensions are collected; other file types are ignored.
            if (name.endsWith(".ini") || name.endsWith(".txt")
                    || name.endsWith(".log") || name.endsWith(".json"))
            {
                out.add(child);
            }
        }
    }

    /**
     * Reads a bundled JSON asset and returns one summary line. Any failure, including a missing
     * asset or malformed JSON, returns null, and callers then leave the line out.
     */
    public static String readPayloadInfo(Context context)
    {
        try (InputStream in = context.getAssets().open("zf_rf/payload.json"))
        {
            JSONObject json = new JSONObject(
                    new String(readStream(in), StandardCharsets.UTF_8));
            // optString returns an empty string for a missing key, so a missing commit gives an
            // empty prefix instead of an exception. A longer commit is cut to its first 8
            // characters.
            return "Reforged " + json.optString("payload_id")
                    + " · SDL " + json.optString("sdl")
                    + " · движок "
                    + json.optString("engine_commit")
                    .substring(0, Math.min(8, json.optString("engine_commit").length()))
                    + " (" + json.optString("upstream_version") + ")";
        }
        catch (Throwable failure)
        {
            return null;
        }
    }

    /**
     * Writes an indented listing capped at 40 entries per folder; with 55 children it prints 40
     * names and then "… ещё 15". Recursion happens only from depth 0, so exactly one nested level
     * is shown.
     */
    public static void listDirectoryTree(int depth, File directory, String indent, StringBuilder out)
    {
        File[] children = directory.listFiles();
        if (children == null)
        {
            out.append(indent).append("(нет или не читается)\n");
            return;
        }
        // Uses the comparator's mode 4 for ordering.
        Arrays.sort(children, new FileNameComparator((byte) 4));
        for (int i = 0; i < children.length; i++)
        {
            // The cap is tested before each entry, so the overflow line appears only when more
            // than 40 entries exist.
            if (i >= 40)
            {
                out.append(indent).append("… ещё ").append(children.length - 40).append('\n');
                break;
            }
            File child = children[i];
            if (child.isDirectory())
            {
                out.append(indent).append("[папка] ").append(child.getName()).append('\n');
                // The nested level gets two more spaces of indent, and its own folders are listed
                // by name only.
                if (depth < 1)
                {
                    listDirectoryTree(depth + 1, child, indent + "  ", out);
                }
            }
            else
            {
                out.append(indent).append(child.getName())
                        .append("  ").append(formatBytes(child.length())).append('\n');
            }
        }
    }

    /**
     * Returns null when the folder cannot be listed, and an empty map for an empty folder. Keys
     * are lowercase names in listing order; two names that differ only in case share one key, and
     * the later one in the listing wins.
     */
    public static LinkedHashMap<String, File> mapFilesByLowerName(File directory)
    {
        String[] names = directory.list();
        if (names == null)
        {
            return null;
        }
        LinkedHashMap<String, File> index = new LinkedHashMap<>();
        for (String name : names)
        {
            // The File keeps the real on-disk spelling, so callers can open it even on a
            // case-sensitive file system.
            index.put(name.toLowerCase(Locale.ROOT), new File(directory, name));
        }
        return index;
    }

    /**
     * Logs only output devices (sinks); input devices in the array are skipped.
     */
    public static void logAudioRoutes(String label, AudioDeviceInfo[] devices)
    {
        for (AudioDeviceInfo device : devices)
        {
            if (device.isSink())
            {
                Log.i("ZFReforged", "audio route " + label + ": output type " + device.getType()
                        + " '" + device.getProductName() + "' id " + device.getId());
            }
        }
    }

    /**
     * Builds a short summary for display. Exit records are listed without traces, the app's Java
     * crash log contributes its last 16 KiB, and the memory log its last 3 KiB. Returns an empty
     * string when none of these exist.
     */
    public static String buildCrashSummary(Activity activity)
    {
        StringBuilder out = new StringBuilder();
        // getExitReasons never returns null, so the emptiness test is enough.
        List<ApplicationExitInfo> exits = getExitReasons(activity);
        if (!exits.isEmpty())
        {
            out.append("\n\n=== Закрытия приложения (данные Android) ===\n");
            for (ApplicationExitInfo exit : exits)
            {
                appendExitInfo(out, exit, false);
            }
        }
        // The section header carries the file's modification time so a reader can tell an old
        // crash from a recent one.
        File javaCrash = new File(activity.getFilesDir(), "zf-crash-java.log");
        if (javaCrash.isFile())
        {
            out.append("\n\n=== ").append("zf-crash-java.log")
                    .append(" (вылет приложения, ")
                    .append(formatDate(javaCrash.lastModified())).append(") ===\n")
                    .append(readFileTail(javaCrash, 16384));
        }
        File memLog = new File(activity.getFilesDir(), "zf-mem.log");
        if (memLog.isFile())
        {
            out.append("\n\n=== ").append("zf-mem.log")
                    .append(" (память по ходу игры) ===\n")
                    .append(readFileTail(memLog, 3072));
        }
        return out.toString();
    }

    /**
     * Collects memory figures into one line. The native heap is shifted right by 20 to get MiB. A
     * missing or unreadable /proc file is skipped, so the result may hold only the heap figure.
     */
    public static String describeMemoryUsage()
    {
        StringBuilder out = new StringBuilder("native heap ");
        // Shifting drops the remainder, so 1.9 MiB prints as 1 MB.
        out.append(Debug.getNativeHeapAllocatedSize() >> 20).append(" MB; ");
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream("/proc/self/status"))))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Each matching status line has its whitespace runs collapsed, so "VmRSS:\t
                // 123456 kB" becomes "VmRSS: 123456 kB".
                if (line.startsWith("VmRSS") || line.startsWith("VmSwap")
                        || line.startsWith("VmSize") || line.startsWith("Threads"))
                {
                    out.append(line.replaceAll("\\s+", " ")).append("; ");
                }
            }
        }
        catch (IOException ignored)
        {
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream("/proc/meminfo"))))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                if (line.startsWith("MemAvailable") || line.startsWith("SwapFree"))
                {
                    out.append(line.replaceAll("\\s+", " ")).append("; ");
                }
            }
        }
        catch (IOException ignored)
        {
        }
        return out.toString();
    }

    // Sets or removes (null value) "key = value" lines, keeping the rest of the file.
    public static void updateIniFile(File file, LinkedHashMap<String, String> values) throws IOException
    {
        // Every existing line is kept, comments and unknown keys included. The file is missing on
        // first use and then starts empty.
        ArrayList<String> lines = new ArrayList<>();
        if (file.exists())
        {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    lines.add(line);
                }
            }
        }
        for (Map.Entry<String, String> entry : values.entrySet())
        {
            // A key matches at the start of a line after optional whitespace, ignoring case, and
            // Pattern.quote makes characters such as the backslash in "Generals\InstallPath"
            // literal.
            Pattern pattern = Pattern.compile("^\\s*" + Pattern.quote(entry.getKey()) + "\\s*=",
                    Pattern.CASE_INSENSITIVE);
            // Only the last matching line is replaced. With "a=1" and "A = 2", setting a to 5
            // gives "a=1" and "a = 5", and the earlier duplicate stays.
            int last = -1;
            for (int i = 0; i < lines.size(); i++)
            {
                if (pattern.matcher(lines.get(i)).find())
                {
                    last = i;
                }
            }
            // A null value removes every matching line, not only the last one.
            if (entry.getValue() == null)
            {
                // Walking backwards lets lines.remove(i) shift only indexes that were already
                // visited.
                for (int i = lines.size() - 1; i >= 0; i--)
                {
                    if (pattern.matcher(lines.get(i)).find())
                    {
                        lines.remove(i);
                    }
                }
                continue;
            }
            // A rewritten line is normalised to "key = value" with the key spelled as the caller
            // gave it.
            String line = entry.getKey() + " = " + entry.getValue();
            if (last >= 0)
            {
                lines.set(last, line);
                continue;
            }
            // A key that is not in the file yet is appended at the end.
            lines.add(line);
        }
        StringBuilder out = new StringBuilder();
        for (String line : lines)
        {
            out.append(line).append('\n');
        }
        // Every line is written back with a trailing newline, through the temp-file-and-rename
        // path.
        writeFileAtomic(file, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates the folder and any missing parents; a null argument, such as the parent of a bare
     * file name, is a no-op.
     */
    public static void ensureDirectory(File directory) throws IOException
    {
        // isDirectory is checked again after mkdirs fails, so a folder created by another thread
        // in between does not count as an error.
        if (directory != null && !directory.isDirectory() && !directory.mkdirs()
                && !directory.isDirectory())
        {
            throw new IOException("mkdir " + directory);
        }
    }

    /**
     * Writes the bytes to a sibling ".tmp" file and renames it over the target, so readers see
     * either the old content or the complete new content.
     */
    public static void writeFileAtomic(File file, byte[] data) throws IOException
    {
        ensureDirectory(file.getParentFile());
        // The temp file sits in the same folder as the target, so the rename stays within one file
        // system.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(temp))
        {
            stream.write(data);
            // sync forces the bytes to storage before the rename, so the new name never points at
            // data that is still unwritten.
            stream.getFD().sync();
        }
        // When the first rename fails, the target is deleted and the rename is tried once more; a
        // second failure throws IOException.
        if (!temp.renameTo(file))
        {
            file.delete();
            if (!temp.renameTo(file))
            {
                throw new IOException("rename " + temp + " -> " + file);
            }
        }
    }

    /**
     * Adds filtered archive-related lines from the current and previous stderr logs. A file
     * untouched since minTime contributes nothing; passing 0 accepts any age.
     */
    public static void appendStderrArchives(StringBuilder out, File externalFiles, long minTime)
    {
        ArrayList<String> current = readRecentLogLines(
                new File(externalFiles, "generals-stderr.log"), minTime);
        ArrayList<String> previous = readRecentLogLines(
                new File(externalFiles, "generals-stderr-prev.log"), minTime);
        if (current != null && !current.isEmpty())
        {
            out.append("\n=== Архивы Классики (generals-stderr.log) ===\n");
            for (String line : current)
            {
                out.append(line).append('\n');
            }
        }
        // The previous log is skipped when its picked lines equal the current ones, which avoids
        // printing the same section twice. When current is null the comparison is false, so the
        // previous log is printed.
        if (previous != null && !previous.isEmpty() && !previous.equals(current))
        {
            out.append("\n=== Архивы Классики (generals-stderr-prev.log) ===\n");
            for (String line : previous)
            {
                out.append(line).append('\n');
            }
        }
    }

    /**
     * Returns null when the file is missing, was not modified after minTime, or fails to read.
     * Otherwise it returns only lines tagged [gxbig] or [ASSET_ROOT].
     */
    public static ArrayList<String> readRecentLogLines(File file, long minTime)
    {
        // The age test uses "<=", so a file modified exactly at minTime is rejected.
        if (!file.isFile() || file.lastModified() <= minTime)
        {
            return null;
        }
        ArrayList<String> picked = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)))
        {
            String line;
            long read = 0;
            // Reading stops after about 768 << 10 = 786432 characters (one is added per line for
            // the newline) or after 200 kept lines, whichever comes first.
            while ((line = reader.readLine()) != null
                    && read < (768 << 10) && picked.size() < 200)
            {
                read += line.length() + 1;
                if (line.contains("[gxbig]") || line.contains("[ASSET_ROOT]"))
                {
                    // Kept lines longer than 300 characters are cut to 300 and marked with an
                    // ellipsis.
                    picked.add(line.length() > 300 ? line.substring(0, 300) + "…" : line);
                }
            }
        }
        catch (Throwable ignored)
        {
            return null;
        }
        return picked;
    }

    /**
     * Only the child names are lowercased, so the name argument must already be lowercase. Returns
     * the first match in listing order, whether it is a file or a folder, or null.
     */
    public static File findChildIgnoreCase(File dir, String name)
    {
        File[] children = dir.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                // Uses Locale.ROOT so a device locale such as Turkish cannot change how letters
                // are lowercased.
                if (child.getName().toLowerCase(Locale.ROOT).equals(name))
                {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Lowercases both sides, unlike findChildIgnoreCase, and returns a match only when it is a
     * folder.
     */
    public static File findDirIgnoreCase(File dir, String name)
    {
        LinkedHashMap<String, File> index = mapFilesByLowerName(dir);
        if (index != null)
        {
            // A file that has the wanted name but is not a folder yields null rather than the
            // file.
            File hit = index.get(name.toLowerCase(Locale.ROOT));
            if (hit != null && hit.isDirectory())
            {
                return hit;
            }
        }
        return null;
    }

    /**
     * Returns the log folder's files in reverse name order, filtered by LogFileFilter mode 1. The
     * result is newest-first only when the names sort by time, because modification times are not
     * consulted.
     */
    public static ArrayList<File> listLogFilesNewestFirst(Context context)
    {
        File[] files = logsDir(context).listFiles(
                new LogFileFilter((byte) 1));
        ArrayList<File> out = new ArrayList<>();
        if (files != null)
        {
            // Sorting ascending and then walking backwards gives descending name order.
            Arrays.sort(files);
            for (int i = files.length - 1; i >= 0; i--)
            {
                out.add(files[i]);
            }
        }
        return out;
    }

    /**
     * Must run after prepareReforgedLaunch has written launch.txt and before the native engine
     * starts, because the engine reads these values from the process environment. A missing file
     * or an empty ZH_ARGS throws.
     */
    public static void prepareEnvironment(ReforgedActivity activity)
            throws ErrnoException, IOException
    {
        File userdata = userdataDir(activity);
        File fonts = new File(rfDir(activity), "fonts");
        ensureDirectory(userdata);
        ensureDirectory(fonts);
        ensureDirectory(logsDir(activity));

        File launch = launchConfigFile(activity);
        String args = null;
        String build = "?";
        boolean touchLegacy = false;
        // Without launch.txt, args stays null and the check below throws with the user-facing
        // message.
        if (launch.exists())
        {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(launch),
                            StandardCharsets.UTF_8)))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // Prefixes are case-sensitive and matched at the start of a line; when a key
                    // repeats, the last occurrence wins.
                    if (line.startsWith("ZH_ARGS="))
                    {
                        args = line.substring("ZH_ARGS=".length());
                    }
                    else if (line.startsWith("ZF_BUILD="))
                    {
                        build = line.substring("ZF_BUILD=".length());
                    }
                    else if (line.startsWith("ZH_TOUCH_LEGACY="))
                    {
                        touchLegacy = line.substring(
                                "ZH_TOUCH_LEGACY=".length()).trim().equals("1");
                    }
                }
            }
        }
        // The message tells the user to start the game from the setup screen, which is where
        // launch.txt gets written.
        if (args == null || args.isEmpty())
        {
            throw new IOException(
                    "Нет launch.txt / ZH_ARGS: запустите игру через экран настройки (кнопка «Запустить»).");
        }
        // The engine is pointed at the app's native library folder as its executable directory.
        String exeDir = activity.getApplicationInfo().nativeLibraryDir;
        setEnv("ZH_USER_DATA_DIR", userdata.getAbsolutePath());
        setEnv("ZH_FONT_DIR", fonts.getAbsolutePath());
        setEnv("ZH_EXE_DIR", exeDir);
        setEnv("ZH_ARGS", args);
        // HOME is set to the app's private files dir.
        setEnv("HOME", activity.getFilesDir().getAbsolutePath());
        setEnv("ZH_TOUCH_LEGACY", touchLegacy ? "1" : "0");
        setEnv("ZH_TOUCH_DEBUG", "1");
        // The SDL touch-to-mouse flag follows the legacy touch setting; the other SDL and touch
        // flags are fixed values.
        setEnv("SDL_TOUCH_MOUSE_EVENTS",
                touchLegacy ? "1" : "0");
        setEnv("SDL_MOUSE_TOUCH_EVENTS", "0");
        setEnv("SDL_ANDROID_TRAP_BACK_BUTTON", "1");
        setEnv("SDL_LOGGING", "*=info");
        Log.i("ZFReforged", "build " + build + "; ZH_ARGS=" + args);
        Log.i("ZFReforged", "nativeLibraryDir=" + exeDir
                + " userdata=" + userdata + " fonts=" + fonts);
    }

    /**
     * The third argument tells Os.setenv to overwrite any existing value. Every call is logged, so
     * the full argument line appears in logcat.
     */
    public static void setEnv(String name, String value) throws ErrnoException
    {
        Os.setenv(name, value, true);
        Log.i("ZFReforged", "setenv " + name + "=" + value);
    }

    /**
     * Validates the chosen folders, refreshes the bundled assets when the build changed, updates
     * the engine's ini files and writes launch.txt. It throws with a user-readable message when
     * the folders are unusable, and it must finish before prepareEnvironment runs.
     */
    public static void prepareReforgedLaunch(Context context, LicenseStatus install) throws Exception
    {
        Charset charset = StandardCharsets.UTF_8;
        String gamePath = install.gamePath;
        // A null game path becomes empty, so the folder check below fails with the localized
        // message instead of a NullPointerException.
        if (gamePath == null)
        {
            gamePath = "";
        }
        String basePath;
        // The assignment in the condition runs only when selfContained is false. A self-contained
        // install or a null base path leaves basePath empty, which skips the base-folder
        // candidates and later removes the base path key from Registry.ini.
        if (install.selfContained || (basePath = install.basePath) == null)
        {
            basePath = "";
        }
        // Defaults when unset: sound on, classic graphics on, FPS overlay off, new interface on.
        boolean sound = getPrefs(context).getBoolean("zf_rf_sound", true);
        int classicGfx = context.getSharedPreferences("generalszh_setup", 0)
                .getBoolean("zf_rf_classic_gfx", true) ? 1 : 0;
        boolean showFps = context.getSharedPreferences("generalszh_setup", 0)
                .getBoolean("zf_rf_fps", false);
        boolean newUi = context.getSharedPreferences("generalszh_setup", 0)
                .getBoolean("zf_rf_ui_v2", true);
        // The default of -1 never equals 0 or 1, so the first launch always counts as a graphics
        // change.
        boolean gfxChanged = context.getSharedPreferences("generalszh_setup", 0)
                .getInt("zf_rf_gfx_last", -1) != classicGfx;
        // getScreenSize returns the long side first, so width and height describe landscape.
        int[] screen = getScreenSize(context);
        int width = screen[0];
        int height = screen[1];
        // Wide screens are scaled to 1600 across with the aspect ratio kept; 2400x1080 becomes
        // 1600 x round(1080 * 1600 / 2400) = 1600x720.
        if (width > 1600)
        {
            height = Math.round(height * 1600.0F / width);
            width = 1600;
        }
        // Clearing the lowest bit rounds down to an even number, so 1601x721 becomes 1600x720.
        int evenWidth = width & ~1;
        int evenHeight = height & ~1;
        // This catches an empty path or a path that is not a folder before any listing is
        // attempted.
        if (gamePath.isEmpty() || !new File(gamePath).isDirectory())
        {
            throw new Exception(isRussianLocale(context)
                    ? "Папка Zero Hour не найдена. Укажите её в шаге «Файлы игры»."
                    : "The Zero Hour folder was not found. Set it in the “Game files” step.");
        }
        // check collects one status line per archive; it becomes the exception message when
        // launching is refused.
        StringBuilder check = new StringBuilder();
        File gameDir = new File(stripTrailingSlashes(gamePath));
        LinkedHashMap<String, File> gameFiles = mapFilesByLowerName(gameDir);
        boolean hasIniZh;
        String checkText;
        boolean readable;
        // gameFiles is null when the folder cannot be listed, and that leads to the "not readable"
        // branch.
        if (!gamePath.trim().isEmpty() && gameFiles != null)
        {
            hasIniZh = gameFiles.containsKey("inizh.big");
            check.append("INIZH.big: ")
                    .append(hasIniZh ? "найден" : "НЕ НАЙДЕН (это не папка Zero Hour)")
                    .append('\n');
            // candidates and labels are parallel lists, and the order is the search priority: the
            // game folder, the base folder, a nested folder inside the base, a bundled subfolder,
            // then sibling folders.
            ArrayList<File> candidates = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();
            candidates.add(gameDir);
            labels.add("в папке Zero Hour");
            if (!basePath.trim().isEmpty())
            {
                File baseDir = new File(stripTrailingSlashes(basePath));
                candidates.add(baseDir);
                labels.add("в папке Generals");
                // The nested folder is looked up case-insensitively inside the base folder.
                File nested = findDirIgnoreCase(baseDir, "Command & Conquer(tm) Generals");
                if (nested != null)
                {
                    candidates.add(nested);
                    labels.add("в Generals/Command & Conquer(tm) Generals");
                }
            }
            // A subfolder of the game folder is also accepted as a source of the base archives.
            File bundled = findDirIgnoreCase(gameDir, "ZH_Generals");
            if (bundled != null)
            {
                candidates.add(bundled);
                labels.add("в ZH_Generals");
            }
            // Sibling folders of the game folder are tried last, in both spellings.
            File parent = gameDir.getParentFile();
            if (parent != null)
            {
                File sibling = findDirIgnoreCase(parent, "Command & Conquer Generals");
                if (sibling != null)
                {
                    candidates.add(sibling);
                    labels.add("в соседней Command & Conquer Generals");
                }
                File siblingTm = findDirIgnoreCase(parent, "Command & Conquer(tm) Generals");
                if (siblingTm != null)
                {
                    candidates.add(siblingTm);
                    labels.add("в соседней Command & Conquer(tm) Generals");
                }
            }
            // The first candidate that contains textures.big wins; later candidates are not
            // examined.
            int found = -1;
            for (int i = 0; i < candidates.size(); i++)
            {
                Map<String, File> index = mapFilesByLowerName(candidates.get(i));
                if (index != null && index.containsKey("textures.big"))
                {
                    found = i;
                    break;
                }
            }
            if (found >= 0)
            {
                // The winning folder is listed again to report all three archives with their size
                // in MiB (length >> 20); an archive missing from it is marked not found.
                LinkedHashMap<String, File> index = mapFilesByLowerName(candidates.get(found));
                for (int i = 0; i < 3; i++)
                {
                    String name = ARCHIVE_NAMES[i];
                    File archive = index.get(name.toLowerCase(Locale.ROOT));
                    check.append(name).append(": ")
                            .append(archive != null
                                    ? "найден " + labels.get(found) + " ("
                                    + (archive.length() >> 20) + " МБ)"
                                    : "НЕ НАЙДЕН")
                            .append('\n');
                }
            }
            else
            {
                // When no candidate holds textures.big, the report only tells whether each archive
                // sits in the game folder, and it adds a hint to set the base folder.
                for (int i = 0; i < 3; i++)
                {
                    String name = ARCHIVE_NAMES[i];
                    File archive = gameFiles.get(name.toLowerCase(Locale.ROOT));
                    check.append(name).append(": ")
                            .append(archive != null ? "в папке Zero Hour" : "НЕ НАЙДЕН")
                            .append('\n');
                }
                check.append("Базовая игра (Textures.big) не найдена: укажите папку оригинального Generals.\n");
            }
            // Drops the last newline; the max keeps an empty builder from getting a negative
            // length.
            check.setLength(Math.max(0, check.length() - 1));
            checkText = check.toString();
            readable = true;
        }
        else
        {
            // This path sets readable to false, so the throw below always fires and shows this
            // text.
            checkText = check.append("Папка Zero Hour не читается: ")
                    .append(gamePath.trim().isEmpty() ? "(путь пуст)" : gameDir.toString())
                    .append("\nПроверьте путь и доступ к файлам.")
                    .toString();
            readable = false;
            hasIniZh = false;
        }
        // The ini.big check lists the path exactly as given. The launch goes on when the folder
        // was readable and holds either inizh.big or ini.big.
        Map<String, File> rawIndex = mapFilesByLowerName(new File(gamePath));
        boolean hasIni = rawIndex != null ? rawIndex.containsKey("ini.big") : false;
        // Reads as !readable || (!hasIniZh && !hasIni), because && binds tighter than ||.
        if (!readable || !hasIniZh && !hasIni)
        {
            throw new Exception(checkText);
        }
        File userdata = userdataDir(context);
        ensureDirectory(userdata);
        ensureDirectory(new File(rfDir(context), "fonts"));
        ensureDirectory(logsDir(context));
        userdata.toString();
        String buildId;
        // A missing build.id asset throws here and aborts the launch; the trimmed id is what gets
        // compared with the installed marker.
        try (InputStream stream = context.getAssets().open("zf_rf/build.id"))
        {
            buildId = new String(readFully(stream), StandardCharsets.UTF_8).trim();
        }
        File versionFile = new File(rfDir(context), ".assets-version");
        File overlayDir = new File(rfDir(context), "overlay");
        File fontsDir = new File(rfDir(context), "fonts");
        // The marker is read in full and trimmed, and a missing marker counts as empty. readFully
        // closes the stream.
        String installed = versionFile.exists()
                ? new String(readFully(new FileInputStream(versionFile)), StandardCharsets.UTF_8).trim()
                : "";
        // A missing file has length 0, so both fonts must exist and be non-empty.
        boolean fontsReady = new File(fontsDir, "LiberationSans-Regular.ttf").length() > 0L
                && new File(fontsDir, "DejaVuSans.ttf").length() > 0L;
        // The overlay counts as present when either the patch string file or the Window folder
        // exists.
        boolean overlayReady = new File(overlayDir, "Data/Patch.str").exists()
                || new File(overlayDir, "Window").isDirectory();
        // Any one mismatch rebuilds everything: fonts are copied again and the overlay is
        // replaced.
        if (!installed.equals(buildId) || !fontsReady || !overlayReady)
        {
            AssetManager assets = context.getAssets();
            // Fonts are copied straight over the existing files without staging; AssetManager.list
            // may return null, and then no fonts are copied.
            String[] fontNames = assets.list("zf_rf/fonts");
            if (fontNames != null)
            {
                for (String fontName : fontNames)
                {
                    String assetPath = "zf_rf/" + ("fonts/" + fontName);
                    File target = new File(fontsDir, fontName);
                    ensureDirectory(target.getParentFile());
                    try (InputStream in = assets.open(assetPath);
                         OutputStream out = new FileOutputStream(target))
                    {
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = in.read(buffer)) > 0)
                        {
                            out.write(buffer, 0, read);
                        }
                    }
                }
            }
            fontsDir.toString();
            // The overlay is unpacked into a fresh staging folder first, and the live overlay is
            // removed only after the whole archive has been extracted.
            File staging = new File(rfDir(context), "overlay.tmp");
            deleteRecursively(staging);
            ensureDirectory(staging);
            try (ZipInputStream zip = new ZipInputStream(assets.open("zf_rf/overlay.zip")))
            {
                // The separator is appended so a sibling such as "overlay.tmpX" cannot pass the
                // canonical-prefix check below.
                String root = staging.getCanonicalPath() + File.separator;
                byte[] buffer = new byte[65536];
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null)
                {
                    // Entry names are resolved against staging, and canonical paths settle any
                    // ".." segments before the comparison.
                    File target = new File(staging, entry.getName());
                    // reject entries that would escape the staging folder
                    if (!target.getCanonicalPath().startsWith(root))
                    {
                        throw new IOException("bad zip entry " + entry.getName());
                    }
                    if (entry.isDirectory())
                    {
                        ensureDirectory(target);
                        continue;
                    }
                    ensureDirectory(target.getParentFile());
                    try (OutputStream out = new FileOutputStream(target))
                    {
                        int read;
                        // ZipInputStream.read returns data of the current entry only, and -1 at
                        // the entry's end, so each file gets exactly its own bytes.
                        while ((read = zip.read(buffer)) > 0)
                        {
                            out.write(buffer, 0, read);
                        }
                    }
                }
            }
            // The old overlay is deleted first because renameTo does not replace a folder that
            // still exists.
            deleteRecursively(overlayDir);
            if (!staging.renameTo(overlayDir))
            {
                throw new IOException("не удалось переименовать "
                        + staging + " -> " + overlayDir);
            }
            overlayDir.toString();
            // The version marker is written last, so a failure at any earlier step leaves a stale
            // or missing marker and the next launch redoes the unpack.
            writeFileAtomic(versionFile, buildId.getBytes(StandardCharsets.UTF_8));
        }
        // Insertion order decides the order of the updates. A null value removes the base-path
        // key, so self-contained installs drop it.
        LinkedHashMap<String, String> registry = new LinkedHashMap<>();
        registry.put("InstallPath", stripTrailingSlashes(gamePath));
        // The key contains a backslash, which updateIniFile matches literally because it quotes
        // the key.
        registry.put("Generals\\InstallPath", basePath.trim().isEmpty() ? null : stripTrailingSlashes(basePath));
        updateIniFile(new File(userdata, "Registry.ini"), registry);
        stripTrailingSlashes(gamePath);
        if (!basePath.trim().isEmpty())
        {
            stripTrailingSlashes(basePath);
        }
        // Options.ini gets a full default file only when it is missing; afterwards only the keys
        // that need a change are touched, which keeps the user's other settings.
        File options = new File(userdata, "Options.ini");
        String classicValue = classicGfx != 0 ? "yes" : "no";
        // A new file holds the graphics flag, fixed LOD and texture settings, the even resolution
        // such as "Resolution = 1600 720", VSync, and HudScale only for the new interface.
        if (!options.exists())
        {
            writeFileAtomic(options,
                    ("ClassicGraphics = " + classicValue
                            + "\nStaticGameLOD = Low\nIdealStaticGameLOD = Low\nTextureReduction = 1\nResolution = "
                            + evenWidth + " " + evenHeight + "\nVSync = yes\n"
                            + (newUi ? "HudScale = 3\n" : "")).getBytes(charset));
        }
        else if (gfxChanged || newUi)
        {
            // ClassicGraphics is rewritten only when the toggle changed since the last launch,
            // while HudScale is forced back to 3 on every launch that uses the new interface.
            LinkedHashMap<String, String> changes = new LinkedHashMap<>();
            if (gfxChanged)
            {
                changes.put("ClassicGraphics", classicValue);
            }
            if (newUi)
            {
                changes.put("HudScale", "3");
            }
            updateIniFile(options, changes);
        }
        // Builds the engine's command line, for example: -root "/storage/x/game" -overlay
        // ".../rf/overlay" -interface reforged -jobthreads 3, plus -noaudio or -showHudOverlay
        // when the preferences ask for them.
        StringBuilder args = new StringBuilder("-root ");
        args.append(quotePath(stripTrailingSlashes(gamePath)));
        args.append(" -overlay ");
        args.append(quotePath(new File(rfDir(context), "overlay").getAbsolutePath()));
        // -noaudio is added only when the sound preference is off.
        if (!sound)
        {
            args.append(" -noaudio");
        }
        args.append(newUi ? " -interface reforged" : " -interface classic");
        if (showFps)
        {
            args.append(" -showHudOverlay");
        }
        // The job thread count is fixed at 3.
        String argLine = args.append(" -jobthreads 3").toString();
        // launch.txt always resets ZH_TOUCH_LEGACY to 0; prepareEnvironment reads these three keys
        // back.
        writeFileAtomic(launchConfigFile(context),
                ("ZH_ARGS=" + argLine + "\nZF_BUILD=" + buildId + "\nZH_TOUCH_LEGACY=0\n").getBytes(charset));
        // The graphics choice is recorded only after everything above succeeded, so a launch that
        // throws is treated as a change again next time.
        context.getSharedPreferences("generalszh_setup", 0).edit()
                .putInt("zf_rf_gfx_last", classicGfx).apply();
    }

    /**
     * Builds a one-line memory report: minutes since startTime, RSS in MiB, virtual size in GiB,
     * the mapping count and the six leading mapping groups. An unreadable maps file throws
     * IOException.
     */
    public static String buildMemoryReport(long startTime) throws IOException
    {
        HashMap<String, Integer> regions = new HashMap<>();
        int maps = 0;
        try (BufferedReader reader = new BufferedReader(
                new FileReader("/proc/self/maps"), 65536))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                maps++;
                // Limit 6 keeps the path column whole even when it contains spaces; lines without
                // a path count as "(anon)".
                String[] parts = line.trim().split("\\s+", 6);
                String group = "(anon)";
                if (parts.length >= 6 && !parts[5].isEmpty())
                {
                    // Paths are grouped by describeMapping, so all mappings of one library add to
                    // one counter.
                    group = describeMapping(parts[5].trim());
                }
                regions.merge(group, 1, new IntSumFunction());
            }
        }
        // Both values are in kB as /proc reports them and are 0 when missing; rss / 1024 gives MiB
        // and virt / 1024² gives GiB.
        long rss = readProcStatusValue("VmRSS:");
        long virt = readProcStatusValue("VmSize:");
        // A sample result is "+12м rss=850МБ virt=3.2ГБ maps=14000 | …", where minutes come from
        // integer division by 60000 ms.
        return String.format(java.util.Locale.ROOT,
                "+%dм rss=%dМБ virt=%.1fГБ maps=%d | %s",
                (System.currentTimeMillis() - startTime) / 60000,
                rss / 1024, virt / (1024.0 * 1024.0), maps, topEntries(regions, 6));
    }

    /**
     * Turns a mapping path into a group name: an empty path is "(anon)", bracketed names are kept
     * (up to 48 chars), ashmem is folded together, memfd names keep everything before the first
     * space, and file paths reduce to their base name.
     */
    public static String describeMapping(String path)
    {
        if (path.isEmpty())
        {
            return "(anon)";
        }
        // Bracketed names such as "[stack]" are kept nearly whole, but capped at 48 characters.
        if (path.startsWith("["))
        {
            return path.length() > 48 ? path.substring(0, 48) : path;
        }
        int slash = path.lastIndexOf('/');
        String base = path.substring(slash + 1);
        // All ashmem regions share one bucket regardless of their suffix.
        if (path.startsWith("/dev/ashmem"))
        {
            return "ashmem";
        }
        // For memfd the text before the first space is kept, so a trailing "(deleted)" does not
        // split the group.
        if (path.startsWith("/memfd:"))
        {
            int space = path.indexOf(' ');
            return space > 0 ? path.substring(0, space) : path;
        }
        // A path ending in a slash has an empty base name, so the whole path is used instead.
        return base.isEmpty() ? path : base;
    }

    /**
     * Formats up to limit entries as "name=count" joined by ", ", in the order given by the
     * comparator's mode 3.
     */
    public static String topEntries(HashMap<String, Integer> regions, int limit)
    {
        ArrayList<Map.Entry<String, Integer>> entries =
                new ArrayList<>(regions.entrySet());
        // The comparator receives map entries here, not files.
        entries.sort(new FileNameComparator((byte) 3));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < entries.size() && i < limit; i++)
        {
            out.append(i > 0 ? ", " : "").append(entries.get(i).getKey())
                    .append('=').append(entries.get(i).getValue());
        }
        return out.toString();
    }

    /**
     * Returns the number on the first status line that starts with key, or 0 when the line is
     * missing or unreadable. Keys include the colon, as in "VmRSS:".
     */
    public static long readProcStatusValue(String key)
    {
        try (BufferedReader reader = new BufferedReader(
                new FileReader("/proc/self/status")))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                if (line.startsWith(key))
                {
                    // Every non-digit is stripped, so "VmRSS:   123456 kB" parses as 123456 (kB).
                    return Long.parseLong(line.replaceAll("[^0-9]", ""));
                }
            }
        }
        catch (Exception ignored)
        {
        }
        // A line with no digits makes parseLong throw, and that also ends in 0.
        return 0;
    }

    /**
     * Synchronized on the class, the same lock getSigningCertificateHash and postJson use for
     * signatureHash, so concurrent first calls compute the result only once.
     */
    public static synchronized boolean isSignatureValid(Context context)
    {
        Boolean cached = signatureValid;
        // Computed once per process; a failed hash lookup is cached as false and not retried.
        if (cached == null)
        {
            String hash = getSigningCertificateHash(context);
            boolean valid = false;
            if (hash != null)
            {
                // expected certificate hash, stored as reversed chunks in reverse order
                String[] parts = {"dfbe38c1f17f71a6", "9e23070bd89257f6", "785a74ca2faa836e", "5c0fbe1ffc1d525c"};
                StringBuilder expected = new StringBuilder();
                for (int i = 3; i >= 0; i--)
                {
                    expected.append(new StringBuilder(parts[i]).reverse());
                }
                // Both sides are lowercase hex, so the comparison is an exact string match.
                valid = hash.equals(expected.toString());
            }
            // The Boolean is stored only after the decision, so another caller never sees a
            // half-finished result.
            cached = valid;
            signatureValid = cached;
        }
        return cached;
    }

    /**
     * Returns 64 lowercase hex characters, or null. Only a success is cached, so after a failure
     * later calls query the package manager again.
     */
    public static synchronized String getSigningCertificateHash(Context context)
    {
        String cached = signatureHash;
        if (cached != null)
        {
            return cached;
        }
        try
        {
            // GET_SIGNING_CERTIFICATES and signingInfo exist from API 28; an exception on older
            // systems is caught below and gives null.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signingInfo = packageInfo.signingInfo;
            // Multiple signers, or no signing info at all, give null rather than choosing one
            // certificate.
            if (signingInfo == null || signingInfo.hasMultipleSigners())
            {
                return null;
            }
            // Exactly one content signer is required; an empty or longer array also gives null.
            Signature[] signers = packageInfo.signingInfo.getApkContentsSigners();
            if (signers != null && signers.length == 1)
            {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray());
                StringBuilder hex = new StringBuilder();
                for (byte value : digest)
                {
                    // %02x prints a negative byte as its unsigned value, so -1 becomes "ff" and
                    // every byte adds exactly two characters.
                    hex.append(String.format("%02x", value));
                }
                // Caches and returns in one step; the field is read under the same lock by
                // postJson.
                return signatureHash = hex.toString();
            }
            return null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Opens a connection with a 10 s connect timeout and a 15 s read timeout; the caller sets the
     * method and headers.
     */
    public static HttpURLConnection openConnection(String url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        return connection;
    }

    /**
     * POSTs a JSON body to the service and returns the status and the parsed reply. Any failure,
     * whether network, I/O or a body that is not JSON, returns code 0. The call blocks, so it must
     * not run on the main thread.
     */
    public static ApiResponse postJson(String path, String key, String deviceId, JSONObject extra)
    {
        ApiResponse response = new ApiResponse();
        HttpURLConnection connection = null;
        try
        {
            // The extra object is copied through its string form, so the fields added below never
            // change the caller's object.
            JSONObject body = extra != null ? new JSONObject(extra.toString()) : new JSONObject();
            if (key != null)
            {
                body.put("key", key);
            }
            body.put("device_id", deviceId);
            body.put("device_info", Build.MANUFACTURER + " " + Build.MODEL);
            body.put("app_version", "1.4.0-zf.202611061601");
            String signature;
            // Only the cached hash is read; nothing here computes it, so it stays empty until
            // getSigningCertificateHash has succeeded.
            synchronized (ZeroFrontSupport.class)
            {
                signature = signatureHash;
                if (signature == null)
                {
                    signature = "";
                }
            }
            // The key field is added only when a key was passed; device id, device model, app
            // version and signature are always sent.
            body.put("sig", signature);
            connection = openConnection(System.getProperty("zf.api.base", "https://api.launcher.example") + path);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // A status of 400 or more reads the error stream instead, because getInputStream
            // throws for error statuses.
            response.statusCode = connection.getResponseCode();
            // getErrorStream may return null, and then body stays unset while code keeps the HTTP
            // status.
            InputStream in = response.statusCode < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            if (in != null)
            {
                // readStream closes the stream. A reply that is not JSON throws and turns code
                // into 0 even after a real status arrived.
                response.body = new JSONObject(new String(readStream(in), StandardCharsets.UTF_8));
            }
        }
        catch (Exception e)
        {
            // Code 0 marks "no usable reply" and tells it apart from any HTTP status.
            response.statusCode = 0;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Plain GET with no request body. Network and parse failures return code 0.
     */
    public static ApiResponse getJson(String path)
    {
        ApiResponse response = new ApiResponse();
        HttpURLConnection connection = null;
        try
        {
            connection = openConnection(System.getProperty("zf.api.base", "https://api.launcher.example") + path);
            // getInputStream throws for error statuses, so an error reply also ends with code 0
            // rather than the server's status.
            response.statusCode = connection.getResponseCode();
            response.body = new JSONObject(
                    new String(readStream(connection.getInputStream()), StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            response.statusCode = 0;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Posts a report of a given kind with the device locale; the text is cut to its first 500000
     * characters.
     */
    public static ApiResponse sendReport(String deviceId, String key, String kind, String text)
    {
        JSONObject extra = new JSONObject();
        try
        {
            extra.put("kind", kind);
            extra.put("locale", Locale.getDefault().toLanguageTag());
            // Text of exactly 500000 characters or fewer is sent unchanged.
            extra.put("text", text.length() > 500000 ? text.substring(0, 500000) : text);
        }
        catch (Exception ignored)
        {
        }
        // An empty stored key becomes null, so postJson leaves the key field out altogether.
        return postJson("/v1/report", key == null || key.isEmpty() ? null : key, deviceId, extra);
    }

    /**
     * Reads the stream to its end and closes it; the caller must not use the stream afterwards.
     */
    public static byte[] readStream(InputStream stream) throws IOException
    {
        try (InputStream in = stream)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * Same contract as readStream (reads everything, closes the stream) with a larger buffer.
     */
    public static byte[] readFully(InputStream stream) throws IOException
    {
        try (InputStream in = stream)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * The reforged engine counts as selected only when the preference says so and
     * getUnavailableReason reports no blocker, so an unsupported device falls back to classic.
     */
    public static boolean isReforgedEngine(Context context)
    {
        return "reforged".equals(getPrefs(context).getString("zf_engine", "classic"))
                && getUnavailableReason(context) == null;
    }

    /**
     * Returns the stored default engine when it can be used right away, or null when the user has
     * to be asked.
     */
    public static String resolveDefaultEngine(Context context)
    {
        String engine = getDefaultEngine(context);
        // "reforged" passes only on a capable device; "classic" always passes; "ask" passes
        // neither test and gives null.
        if ("reforged".equals(engine) ? getUnavailableReason(context) == null : "classic".equals(engine))
        {
            return engine;
        }
        return null;
    }

    /**
     * Any stored value other than "classic" or "reforged", including a missing one, is read as
     * "ask".
     */
    public static String getDefaultEngine(Context context)
    {
        String engine = getPrefs(context).getString("zf_engine_default", "ask");
        if (!"classic".equals(engine) && !"reforged".equals(engine))
        {
            return "ask";
        }
        return engine;
    }

    /**
     * Normalises the same way as getDefaultEngine before saving, so an unknown value is stored as
     * "ask".
     */
    public static void setDefaultEngine(String engine, Context context)
    {
        context.getSharedPreferences("generalszh_setup", 0).edit()
                .putString("zf_engine_default",
                        !"classic".equals(engine) && !"reforged".equals(engine) ? "ask" : engine)
                .apply();
    }

    /**
     * Looks up androidx FileProvider by reflection, so nothing here depends on it at compile time.
     * Any failure, including a missing class or an unregistered authority, returns null.
     */
    public static Uri getShareUri(Context context, File file)
    {
        try
        {
            // The authority is the package name plus ".fileprovider" and must match the provider
            // declared in the manifest.
            return (Uri) Class.forName("androidx.core.content.FileProvider")
                    .getMethod("getUriForFile", Context.class, String.class, File.class)
                    .invoke(null, context, context.getPackageName() + ".fileprovider", file);
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    /**
     * Decides whether an exit record counts as a crash worth reporting. Crashes, ANRs and failed
     * initialisation always count, a self exit counts only with a non-zero status, and kills count
     * only while the app was visible. User and package actions never count.
     */
    public static boolean shouldReportExit(Context context, ApplicationExitInfo info)
    {
        int reason = info.getReason();
        String process = info.getProcessName();
        // For REASON_SIGNALED in the ":rf" process, an exit within 15 s of the clean-exit marker's
        // modification time is treated as an intended exit and not reported.
        if (reason == ApplicationExitInfo.REASON_SIGNALED && process != null && process.endsWith(":rf"))
        {
            long exitTime = info.getTimestamp();
            File clean = new File(logsDir(context), "clean-exit.txt");
            if (clean.isFile() && Math.abs(clean.lastModified() - exitTime) < 15000)
            {
                return false;
            }
        }
        // These reasons are reported regardless of importance.
        if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                || reason == ApplicationExitInfo.REASON_CRASH
                || reason == ApplicationExitInfo.REASON_ANR
                || reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE)
        {
            return true;
        }
        // A process that exited by itself is reported only when it passed a non-zero status.
        if (reason == ApplicationExitInfo.REASON_EXIT_SELF)
        {
            return info.getStatus() != 0;
        }
        String description = info.getDescription();
        // OTHER records whose description mentions swiping, clearing or removing the task are
        // treated as user actions and are not reported.
        if (reason == ApplicationExitInfo.REASON_OTHER && description != null
                && description.toLowerCase(java.util.Locale.ROOT)
                .matches(".*(swipe|clean|remove task|recent|restartactivityprocess).*"))
        {
            return false;
        }
        // These kill reasons, together with REASON_UNKNOWN, depend on importance.
        if (reason == ApplicationExitInfo.REASON_SIGNALED
                || reason == ApplicationExitInfo.REASON_OTHER
                || reason == ApplicationExitInfo.REASON_LOW_MEMORY
                || reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE
                || reason == ApplicationExitInfo.REASON_UNKNOWN)
        {
            // Lower importance numbers mean more prominent processes, so only foreground or
            // visible processes pass; a cached background process that was killed for memory is
            // not reported.
            return info.getImportance() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        }
        // Every other reason, such as a user request or a package update, is not reported.
        return false;
    }

    /**
     * Moves the Vulkan backend config aside after two native crashes in a row whose traces mention
     * the Vulkan or DXVK libraries. The cfg must mention vulkan, and the check needs Android 12
     * (S) or newer because it reads native crash traces. Returns true only when the config was
     * actually moved or deleted.
     */
    public static boolean tryDropVulkan(Context context)
    {
        File config = new File(context.getFilesDir(), "render_backend.cfg");
        String backend = readFirstLine(config);
        // readFirstLine returns null for a missing file, so no config means nothing to undo.
        if (backend == null || !backend.toLowerCase(Locale.ROOT).contains("vulkan")
            || Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        {
            return false;
        }
        SharedPreferences gate = context.getApplicationContext()
                .getSharedPreferences("gzh_lic", Context.MODE_PRIVATE);
        // The time of the last drop; records at or before it were already counted, so the same
        // crashes never trigger a second drop.
        long lastDrop = gate.getLong("vk_dropped", 0);
        int vulkanCrashes = 0;
        // Records from processes whose name contains ":" are skipped, and the walk stops at the
        // first main-process record that is old or not a native crash, so only an unbroken run of
        // matching crashes counts.
        for (ApplicationExitInfo exit : getExitReasons(context))
        {
            String process = exit.getProcessName();
            // Secondary processes are ignored instead of breaking the run.
            if (process != null && process.contains(":"))
            {
                continue;
            }
            // The run ends at the first record that is too old or is a different kind of exit.
            if (exit.getTimestamp() <= lastDrop
                || exit.getReason() != ApplicationExitInfo.REASON_CRASH_NATIVE)
            {
                break;
            }
            boolean vulkanTrace = false;
            // A missing trace counts as an empty string; a trace that cannot be read leaves
            // vulkanTrace false, and that also ends the run.
            try (InputStream traceStream = exit.getTraceInputStream())
            {
                String trace = traceStream == null
                    ? "" : readTombstone(traceStream);
                vulkanTrace = trace.contains("libdxvk")
                    || trace.contains("libvulkan");
            }
            catch (Throwable ignored)
            {
            }
            if (!vulkanTrace)
            {
                break;
            }
            // Two matching crashes are enough, so the walk stops there.
            if (++vulkanCrashes == 2)
            {
                break;
            }
        }
        if (vulkanCrashes < 2)
        {
            return false;
        }
        // The old config is kept under a ".vulkan" name; the previous backup is removed first
        // because renameTo does not overwrite on every file system.
        File saved = new File(context.getFilesDir(), "render_backend.cfg.vulkan");
        // If the rename fails, the config is deleted instead; when both fail the method gives up
        // and does not record a drop.
        saved.delete();
        if (!config.renameTo(saved) && !config.delete())
        {
            return false;
        }
        // The drop time is stored only after the config was actually moved or removed.
        gate.edit().putLong("vk_dropped", System.currentTimeMillis()).apply();
        return true;
    }

    /**
     * Returns exit records, or an empty list below Android 11 (R), where ApplicationExitInfo does
     * not exist. It never returns null, and any failure also gives an empty list.
     */
    public static List<ApplicationExitInfo> getExitReasons(Context context)
    {
        // This version check must come before any use of ApplicationExitInfo on older systems.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
        {
            return Collections.emptyList();
        }
        try
        {
            ActivityManager am = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> list =
                    WindowHelper.getExitReasons(am);
            return list != null ? list : Collections.emptyList();
        }
        catch (Throwable ignored)
        {
            return Collections.emptyList();
        }
    }

    /**
     * Reads a protobuf tombstone stream and formats it; the caller keeps ownership of the stream
     * and closes it. A read or parse failure comes back as a one-line message instead of an
     * exception.
     */
    public static String readTombstone(InputStream raw)
    {
        try
        {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            int read;
            // Input is capped at 8 << 20 = 8 MiB: a chunk read after the buffer has reached the
            // cap is dropped and reading stops.
            while ((read = raw.read(buffer)) > 0 && all.size() < (8 << 20))
            {
                all.write(buffer, 0, read);
            }
            return formatTombstone(all.toByteArray());
        }
        catch (Throwable fail)
        {
            return "(tombstone не прочитан: " + fail + ")\n";
        }
    }

    /**
     * Formats the tombstone with the crashing thread's frames and selected log lines. Top-level
     * fields are read as the code names them: 6 the crashing thread id, 10 the signal, 14 the
     * abort message, 16 threads, 17 memory mappings, 18 log buffers. A field with an unexpected
     * wire type is ignored.
     */
    public static String formatTombstone(byte[] data)
    {
        ArrayList<Utf8Payload> root = parseProtoFields(data);
        StringBuilder out = new StringBuilder();
        long tombstoneTid = 0;
        String signalText = "";
        String abortMessage = "";
        int mapsCount = 0;
        HashMap<String, Integer> regions = new HashMap<>();
        ArrayList<byte[]> threads = new ArrayList<>();
        ArrayList<byte[]> logBuffers = new ArrayList<>();
        // When a singular field repeats, the last occurrence wins, while repeated fields are
        // collected in order.
        for (Utf8Payload field : root)
        {
            // Fields are matched on both number and wire type, so a same-numbered field with
            // another encoding is skipped.
            if (field.fieldNumber == 6 && field.wireType == 0) tombstoneTid = field.value;
            else if (field.fieldNumber == 14 && field.wireType == 2) abortMessage = field.asString();
            else if (field.fieldNumber == 10 && field.wireType == 2)
            {
                // The signal is a nested message with number (1), code (2), name (4) and fault
                // address (9).
                ArrayList<Utf8Payload> signalFields = parseProtoFields(field.bytes);
                long number = 0;
                long fault = 0;
                String sigCode = "";
                String sigName = "";
                for (Utf8Payload signalField : signalFields)
                {
                    if (signalField.fieldNumber == 1 && signalField.wireType == 0) number = signalField.value;
                    else if (signalField.fieldNumber == 2 && signalField.wireType == 2) sigCode = signalField.asString();
                    else if (signalField.fieldNumber == 4 && signalField.wireType == 2) sigName = signalField.asString();
                    else if (signalField.fieldNumber == 9 && signalField.wireType == 0) fault = signalField.value;
                }
                // For example number 11, code "SEGV_MAPERR", name "SIGSEGV" and fault 0x10 print
                // "11 SEGV_MAPERR (SIGSEGV) fault 0x10"; a zero fault address is left out.
                signalText = number + " " + sigCode
                        + (sigName.isEmpty() ? "" : " (" + sigName + ")")
                        + (fault != 0 ? " fault 0x" + Long.toHexString(fault) : "");
            }
            else if (field.fieldNumber == 16 && field.wireType == 2) threads.add(field.bytes);
            else if (field.fieldNumber == 17 && field.wireType == 2)
            {
                // Every mapping is counted, and its path (field 7) is grouped with describeMapping
                // the same way buildMemoryReport groups /proc maps.
                mapsCount++;
                ArrayList<Utf8Payload> mapFields = parseProtoFields(field.bytes);
                String mapPath = "";
                for (Utf8Payload mappingField : mapFields)
                {
                    if (mappingField.fieldNumber == 7 && mappingField.wireType == 2)
                    {
                        mapPath = mappingField.asString();
                    }
                }
                // An empty path is grouped as "(anon)".
                regions.merge(describeMapping(mapPath), 1, new IntSumFunction());
            }
            else if (field.fieldNumber == 18 && field.wireType == 2) logBuffers.add(field.bytes);
        }
        out.append("сигнал: ").append(signalText).append('\n');
        if (!abortMessage.isEmpty())
        {
            out.append("abort: ").append(abortMessage).append('\n');
        }
        out.append("отображений памяти (maps): ").append(mapsCount)
                .append(" — лимит Android ≈ 65530\n");
        if (mapsCount > 0)
        {
            out.append("чьи: ").append(topEntries(regions, 10)).append('\n');
        }
        // Each thread entry holds an id (field 1) and a nested message (field 2) with the name (2)
        // and stack frames (4); only the thread whose id equals the crashing thread id is printed.
        for (byte[] threadBytes : threads)
        {
            ArrayList<Utf8Payload> threadFields = parseProtoFields(threadBytes);
            long threadId = -1;
            byte[] threadInfoBytes = null;
            for (Utf8Payload field : threadFields)
            {
                if (field.fieldNumber == 1 && field.wireType == 0) threadId = field.value;
                else if (field.fieldNumber == 2 && field.wireType == 2) threadInfoBytes = field.bytes;
            }
            // Threads without the nested message are skipped as well.
            if (threadId != tombstoneTid || threadInfoBytes == null)
            {
                continue;
            }
            ArrayList<byte[]> frames = new ArrayList<>();
            String threadName = "";
            for (Utf8Payload infoField : parseProtoFields(threadInfoBytes))
            {
                if (infoField.fieldNumber == 2 && infoField.wireType == 2) threadName = infoField.asString();
                else if (infoField.fieldNumber == 4 && infoField.wireType == 2) frames.add(infoField.bytes);
            }
            out.append("поток вылета: ").append(threadName).append('\n');
            String lastBuildId = null;
            // At most 48 frames are printed per thread.
            for (int i = 0; i < frames.size() && i < 48; i++)
            {
                ArrayList<Utf8Payload> fields = parseProtoFields(frames.get(i));
                long symbolOffset = 0;
                long relPc = 0;
                String file = "";
                String symbol = "";
                String buildId = "";
                for (Utf8Payload frameField : fields)
                {
                    if (frameField.fieldNumber == 1 && frameField.wireType == 0) relPc = frameField.value;
                    else if (frameField.fieldNumber == 4 && frameField.wireType == 2) symbol = frameField.asString();
                    else if (frameField.fieldNumber == 5 && frameField.wireType == 0) symbolOffset = frameField.value;
                    else if (frameField.fieldNumber == 6 && frameField.wireType == 2) file = frameField.asString();
                    else if (frameField.fieldNumber == 8 && frameField.wireType == 2) buildId = frameField.asString();
                }
                // The hex value after "rel" is frame field 1; field 5 appears after the symbol as
                // a decimal offset. Only the base name of the library path is printed.
                out.append(String.format(java.util.Locale.ROOT,
                        "#%02d rel 0x%08x  %s", i, relPc,
                        file.substring(file.lastIndexOf('/') + 1)));
                if (!symbol.isEmpty())
                {
                    out.append(" (").append(symbol).append('+').append(symbolOffset).append(')');
                }
                // The build id is printed only for the app's own .so files and only when it
                // differs from the last one printed, so consecutive frames from one library show
                // it once.
                if (file.endsWith(".so") && !buildId.isEmpty()
                    && !buildId.equals(lastBuildId)
                    && (file.contains("libmain") || file.contains("libzfrf")))
                {
                    lastBuildId = buildId;
                    out.append("  BuildId ").append(buildId);
                }
                out.append('\n');
            }
        }
        // Each log buffer has a name (field 1) and entries (field 2) carrying tag, pid, priority,
        // timestamp and message.
        for (byte[] logBytes : logBuffers)
        {
            ArrayList<String> lines = new ArrayList<>();
            String logName = "";
            for (Utf8Payload field : parseProtoFields(logBytes))
            {
                if (field.fieldNumber == 1 && field.wireType == 2) logName = field.asString();
                else if (field.fieldNumber == 2 && field.wireType == 2)
                {
                    long pid = 0;
                    long priority = 0;
                    String tag = "";
                    String message = "";
                    String timestamp = "";
                    for (Utf8Payload entryField : parseProtoFields(field.bytes))
                    {
                        if (entryField.fieldNumber == 5 && entryField.wireType == 2) tag = entryField.asString();
                        else if (entryField.fieldNumber == 6 && entryField.wireType == 2) message = entryField.asString();
                        else if (entryField.fieldNumber == 3 && entryField.wireType == 0) pid = entryField.value;
                        else if (entryField.fieldNumber == 4 && entryField.wireType == 0) priority = entryField.value;
                        else if (entryField.fieldNumber == 1 && entryField.wireType == 2) timestamp = entryField.asString();
                    }
                    // An entry is kept when it comes from the crashing thread id or has a priority
                    // of 5 or higher.
                    if (pid != tombstoneTid && priority < 5)
                    {
                        continue;
                    }
                    // The priority minus 2 is clamped to 0..5 and indexes "VDIWEF": priority 6
                    // gives index 4, which is 'E', and priority 9 is clamped to 'F'.
                    char level = "VDIWEF".charAt((int) Math.max(0, Math.min(5, priority - 2)));
                    lines.add(tag + " " + level + " " + timestamp + ": " + message.trim());
                }
            }
            if (!lines.isEmpty())
            {
                out.append("--- logcat (").append(logName).append(") ---\n");
                // Only the last 60 kept lines of each buffer are printed.
                int from = Math.max(0, lines.size() - 60);
                for (int i = from; i < lines.size(); i++)
                {
                    out.append(lines.get(i)).append('\n');
                }
            }
        }
        return out.toString();
    }

    // Minimal protobuf reader: tag varint, then a value by wire type.
    public static ArrayList<Utf8Payload> parseProtoFields(byte[] data)
    {
        // Returns the top-level fields in order. Parsing stops quietly at a bad length or an
        // unsupported wire type, and everything read before that point is still returned.
        ArrayList<Utf8Payload> out = new ArrayList<>();
        // A one-element array lets readVarint advance the shared read position.
        int[] offset = {0};
        while (offset[0] < data.length)
        {
            long tag = readVarint(data, offset);
            Utf8Payload field = new Utf8Payload();
            // The tag splits into number and type: tag 0x52 = 82 gives field 82 >>> 3 = 10 and
            // wire type 82 & 7 = 2.
            field.fieldNumber = (int) (tag >>> 3);
            int wireType = (int) (tag & 7);
            field.wireType = wireType;
            if (wireType == 0)
            {
                field.value = readVarint(data, offset);
            }
            else if (wireType == 2)
            {
                // Casting to int can turn a huge length negative; both that and a length running
                // past the end stop the parse.
                int length = (int) readVarint(data, offset);
                // The bounds test keeps arraycopy from reading past the input.
                if (length < 0 || offset[0] + length > data.length)
                {
                    break;
                }
                field.bytes = new byte[length];
                System.arraycopy(data, offset[0], field.bytes, 0, length);
                offset[0] += length;
            }
            else if (wireType == 1)
            {
                // Fixed 64-bit and 32-bit values are skipped over; their fields are still added,
                // with value 0 and null data.
                offset[0] += 8;
            }
            else if (wireType == 5)
            {
                offset[0] += 4;
            }
            else
            {
                // Group wire types 3 and 4 and the undefined types 6 and 7 end the parse, since
                // their length cannot be known here.
                break;
            }
            out.add(field);
        }
        return out;
    }

    /**
     * Decodes a base-128 varint, 7 bits per byte with the low group first, until a byte without
     * the 0x80 bit: bytes 0xAC 0x02 give 0x2C + (2 << 7) = 300. Running out of input returns the
     * bits read so far.
     */
    public static long readVarint(byte[] data, int[] offset)
    {
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7)
        {
            if (offset[0] >= data.length)
            {
                break;
            }
            byte current = data[offset[0]++];
            // At most ten bytes are read, since the shift stops below 64.
            result |= (long) (current & 0x7f) << shift;
            if ((current & 0x80) == 0)
            {
                break;
            }
        }
        return result;
    }

    /**
     * After a native GLES crash that followed an app resume, appends a "thread" line to
     * gx_gles_noopt.txt in the game folder. Every condition below must hold; the method returns
     * true only when the line was written.
     */
    public static boolean repairRenderThreadConfig(Context context)
    {
        ApplicationExitInfo lastExit = null;
        // The first record from a process without ":" in its name is taken as the latest
        // main-process exit; a null process name also counts as the main process.
        for (ApplicationExitInfo exit : getExitReasons(context))
        {
            String process = exit.getProcessName();
            if (process == null || !process.contains(":"))
            {
                lastExit = exit;
                break;
            }
        }
        // resume_seen is the newest exit time already examined.
        SharedPreferences gate = LicenseGuard.getPrefs(context);
        if (lastExit == null || lastExit.getReason() != ApplicationExitInfo.REASON_CRASH_NATIVE
                || lastExit.getTimestamp() <= gate.getLong("resume_seen", 0))
        {
            return false;
        }
        long exitTime = lastExit.getTimestamp();
        // The exit is marked as seen before the remaining checks, so each crash is examined at
        // most once even when a later check fails.
        gate.edit().putLong("resume_seen", exitTime).apply();
        String backend = readFirstLine(
                new File(context.getFilesDir(), "render_backend.cfg"));
        // A Vulkan backend is left alone; this repair applies only to GLES.
        if (backend != null
                && backend.toLowerCase(Locale.ROOT).contains("vulkan"))
        {
            return false;
        }
        File nativeLog = new File(context.getFilesDir(), "crash.log");
        File external = context.getExternalFilesDir(null);
        File stderrLog = external == null
                ? null : new File(external, "generals-stderr.log");
        // Both logs must have been modified no earlier than 15 s before the exit time, so logs
        // left by an older run are not used as evidence.
        long freshWindow = exitTime - 15000;
        if (!nativeLog.isFile() || nativeLog.lastModified() < freshWindow
                || stderrLog == null || !stderrLog.isFile()
                || stderrLog.lastModified() < freshWindow)
        {
            return false;
        }
        // Only the last 8 KiB are read, and only the newest crash block in that tail is inspected.
        String nativeText = readFileTail(nativeLog, 8192);
        int header = nativeText.lastIndexOf("=== NATIVE CRASH ===");
        if (header < 0 || !nativeText.substring(header).contains("libGLES")
                || nativeText.substring(header).contains("libdxvk"))
        {
            return false;
        }
        String stderrText = readFileTail(stderrLog, 8192);
        // The resume marker must appear, with no background event after it, in the last 8 KiB of
        // the stderr log.
        int marker = stderrText.lastIndexOf("context taken back after resume (threaded)");
        if (marker < 0 || stderrText.indexOf("WILL_ENTER_BACKGROUND", marker) >= 0)
        {
            return false;
        }
        // Without a known game folder there is nowhere to put the option file.
        String gamePath = LicenseActivity.detectInstall(context).gamePath;
        if (gamePath == null)
        {
            return false;
        }
        // The option file lives in the game folder, so writing to it needs storage access to that
        // folder.
        File optionFile = new File(gamePath, "gx_gles_noopt.txt");
        String existing = optionFile.isFile()
                ? readFileTail(optionFile, 512) : null;
        // An existing empty file, or one that already mentions "thread", is left unchanged.
        if (existing != null && (existing.trim().isEmpty()
                || existing.contains("thread")))
        {
            return false;
        }
        // FileWriter opens in append mode, so existing options are kept; any write failure gives
        // false.
        try (Writer writer = new FileWriter(optionFile, true))
        {
            writer.write(existing != null && !existing.endsWith("\n") ? "\nthread\n" : "thread\n");
        }
        catch (Throwable denied)
        {
            return false;
        }
        // rt_cleaned is set only after a successful write.
        gate.edit().putBoolean("rt_cleaned", true).apply();
        return true;
    }

    public static void appendTimestampedLine(File file, String line) throws IOException
    {
        // The time stamp uses the device's default time zone and carries no date.
        String time = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date());
        try (Writer writer = new FileWriter(file, true))
        {
            writer.write(time + " " + line + "\n");
        }
        // Once the file passes 48 KiB, roughly its newer half is kept.
        if (file.length() > 49152L)
        {
            // keep the newer half of the log, starting at a line boundary
            byte[] tail;
            try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
            {
                // For a 50000-byte file reading starts at byte 25000, and readLine skips ahead to
                // the next line boundary.
                raf.seek(file.length() / 2L);
                // readLine only moves past the partial line; its text is thrown away.
                raf.readLine();
                tail = new byte[(int) (raf.length() - raf.getFilePointer())];
                raf.readFully(tail);
            }
            try (FileOutputStream out = new FileOutputStream(file, false))
            {
                out.write(tail);
            }
        }
    }

    /**
     * Sends at most one crash report per minute covering exits since the last successful send. It
     * builds the report from exit records, logs and settings and blocks on the network, so it must
     * run off the main thread.
     */
    public static void sendCrashReportIfNeeded(Context context)
    {
        SharedPreferences prefs = LicenseGuard.getPrefs(context);
        long now = System.currentTimeMillis();
        // "da" is the last attempt time; a call within 60 s of it returns immediately.
        if (now - prefs.getLong("da", 0L) < 60000L)
        {
            return;
        }
        // "dx" is the exit time already reported up to; on first use the window reaches back
        // 259200000 ms = 72 h.
        long since = prefs.getLong("dx", 0L);
        if (since == 0L)
        {
            since = now - 259200000L;
        }
        ArrayList<ApplicationExitInfo> crashes = new ArrayList<>();
        // newest follows every newer exit, even ones that will not be reported, so they are not
        // examined again after a successful send.
        long newest = since;
        for (ApplicationExitInfo exit : getExitReasons(context))
        {
            if (exit.getTimestamp() > since)
            {
                newest = Math.max(newest, exit.getTimestamp());
                if (shouldReportExit(context, exit))
                {
                    crashes.add(exit);
                }
            }
        }
        File javaCrash = new File(context.getFilesDir(), "zf-crash-java.log");
        long reportedJava = prefs.getLong("dj", 0L);
        // "dj" is the modification time of the last reported Java crash log.
        boolean newJavaCrash = javaCrash.isFile() && javaCrash.lastModified() > reportedJava;
        // With nothing to send the window still moves to now and no request is made.
        if (crashes.isEmpty() && !newJavaCrash)
        {
            prefs.edit().putLong("dx", now).apply();
            return;
        }
        StringBuilder out = new StringBuilder();
        appendEnvironmentReport(context, out);
        out.append("\n=== Вылеты с прошлого запуска ===\n");
        for (ApplicationExitInfo exit : crashes)
        {
            appendExitInfo(out, exit, true);
        }
        if (newJavaCrash)
        {
            out.append("\n=== ").append("zf-crash-java.log").append(" ===\n")
                    .append(readFileTail(javaCrash, 32768));
        }
        // Log files are accepted up to 2 minutes before the window start, so logs written just
        // before the first exit are still included.
        long minTime = since - 120000L;
        File filesDir = context.getFilesDir();
        File external = context.getExternalFilesDir(null);
        appendNamedFileIfNewer(out, new File(filesDir, "zf-mem.log"), minTime, 6144);
        appendNamedFileIfNewer(out, new File(filesDir, "zf-mem-prev.log"), minTime, 6144);
        appendNamedFileIfNewer(out, new File(filesDir, "crash.log"), minTime, 32768);
        appendNamedFileIfNewer(out, new File(filesDir, "crash-prev.log"), minTime, 16384);
        if (external != null)
        {
            appendNamedFileIfNewer(out, new File(external, "generals-stderr.log"), minTime, 49152);
            appendNamedFileIfNewer(out, new File(external, "generals-stderr-prev.log"), minTime, 24576);
            appendStderrArchives(out, external, minTime);
        }
        // The engine section is added only once the rf folder exists.
        if (rfDir(context).isDirectory())
        {
            String payloadInfo = readPayloadInfo(context);
            out.append("\n=== Reforged (последний запуск) ===\n");
            out.append(engineSummary(context)).append('\n');
            if (payloadInfo != null)
            {
                out.append(payloadInfo).append('\n');
            }
            appendFileSection(4096, launchConfigFile(context), "launch.txt", out);
            File userdata = userdataDir(context);
            appendFileSectionIfNewer(out, "userdata/ReleaseCrashInfo.txt",
                    new File(userdata, "ReleaseCrashInfo.txt"), minTime, 32768);
            File logs = logsDir(context);
            appendFileSectionIfNewer(out, "logs/java-crash.txt",
                    new File(logs, "java-crash.txt"), minTime, 32768);
            ArrayList<File> runLogs = listLogFilesNewestFirst(context);
            if (!runLogs.isEmpty())
            {
                appendFileSectionIfNewer(out, "logs/" + runLogs.get(0).getName(),
                        runLogs.get(0), minTime, 98304);
            }
        }
        // logcat output is attached only for exits of the ":rf" process, filtered by that
        // process's pid.
        for (ApplicationExitInfo exit : crashes)
        {
            String process = exit.getProcessName();
            if (process == null || !process.endsWith(":rf"))
            {
                continue;
            }
            int pid = exit.getPid();
            Process logcat = null;
            try
            {
                // Any failure to start or read logcat silently drops this section.
                logcat = new ProcessBuilder(
                        "logcat", "-d", "-v", "threadtime",
                        "-b", "main,system,crash", "--pid=" + pid)
                        .redirectErrorStream(true)
                        .start();
                ArrayDeque<String> tail = new ArrayDeque<>();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(logcat.getInputStream(),
                                StandardCharsets.UTF_8)))
                {
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        tail.addLast(line);
                        // The deque keeps just the last 120 lines without holding the whole output
                        // in memory.
                        if (tail.size() > 120)
                        {
                            tail.removeFirst();
                        }
                    }
                }
                if (!tail.isEmpty())
                {
                    out.append("\n=== logcat процесса ").append(pid)
                            .append(" после выхода (последние ").append(tail.size())
                            .append(" строк) ===\n");
                    for (String line : tail)
                    {
                        out.append(line).append('\n');
                    }
                }
            }
            catch (Throwable ignored)
            {
            }
            finally
            {
                if (logcat != null)
                {
                    logcat.destroy();
                }
            }
        }
        // The folder report is appended last, after every crash section.
        appendFolderInfo(context, out);
        // The attempt time is saved before sending, so a failed send is also held back for a
        // minute.
        prefs.edit().putLong("da", now).apply();
        if (sendReport(LicenseGuard.deviceFingerprint(context), LicenseGuard.getStoredKey(context),
                "crash", out.toString()).isSuccess())
        {
            // Only a successful send moves "dx" and "dj" forward, so after a failure the same
            // exits and Java crash are included next time.
            SharedPreferences.Editor editor = prefs.edit().putLong("dx", Math.max(newest, now));
            if (javaCrash.isFile())
            {
                editor.putLong("dj", javaCrash.lastModified());
            }
            editor.apply();
        }
    }

    /**
     * Returns the real display size, system bars included, with the long side at index 0.
     */
    public static int[] getScreenSize(Context context)
    {
        int[] size = new int[2];
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealMetrics(metrics);
        // Ordering by size instead of by axis makes the result the same in portrait and landscape.
        size[0] = Math.max(metrics.widthPixels, metrics.heightPixels);
        size[1] = Math.min(metrics.widthPixels, metrics.heightPixels);
        return size;
    }

    /**
     * Appends the report header: app, device, Android version and ABIs, engine choice, render
     * backend, language, stored key, memory, storage and file-access state. The RAM and storage
     * lines are left out when they fail.
     */
    public static void appendEnvironmentReport(Context context, StringBuilder out)
    {
        out.append("=== ZeroFront: отчёт ")
                .append(formatDate(System.currentTimeMillis())).append(" ===\n");
        out.append("Приложение: ").append("1.4.0-zf.202611061601")
                .append(" · ").append(context.getPackageName()).append('\n');
        out.append("Телефон: ").append(Build.MANUFACTURER).append(' ')
                .append(Build.MODEL)
                .append(" (").append(Build.DEVICE).append(", ").append(Build.HARDWARE).append(")\n");
        out.append("Android: ").append(Build.VERSION.RELEASE)
                .append(" (SDK ").append(Build.VERSION.SDK_INT)
                .append(") · ABI ").append(java.util.Arrays.toString(Build.SUPPORTED_ABIS))
                .append('\n');
        String payloadInfo = readPayloadInfo(context);
        if (payloadInfo != null)
        {
            out.append(payloadInfo)
                    .append(" · выбран движок: ")
                    .append(isReforgedEngine(context) ? "Reforged" : "Классика")
                    .append('\n');
        }
        // An empty or missing config is shown as the GLES default.
        String classicBackend = readFirstLine(
                new File(context.getFilesDir(), "render_backend.cfg"));
        out.append("Графика Классики: ")
                .append(classicBackend == null || classicBackend.isEmpty()
                        ? "gles (по умолчанию)" : classicBackend);
        SharedPreferences setup = context.getSharedPreferences(
                "generalszh_setup", Context.MODE_PRIVATE);
        // The option file is looked up in the game folder stored in settings; it shows at most 200
        // bytes, with newlines turned into spaces.
        String installDir = setup.getString("game_path", null);
        File optionsFile = installDir == null
                ? null : new File(installDir, "gx_gles_noopt.txt");
        if (optionsFile != null && optionsFile.isFile())
        {
            out.append(" · ").append("gx_gles_noopt.txt").append(": ")
                    .append(readFileTail(optionsFile, 200).trim()
                            .replace('\n', ' '));
        }
        out.append('\n');
        // The stored key is included as it is, or a dash when empty.
        out.append("Язык: ").append(Locale.getDefault().toLanguageTag())
                .append(" · ключ: ").append(LicenseGuard.getStoredKey(context)
                        .isEmpty() ? "—" : LicenseGuard.getStoredKey(context)).append('\n');
        try
        {
            ActivityManager activityManager = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memory =
                    new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memory);
            out.append("ОЗУ: ").append(formatBytes(memory.totalMem))
                    .append(", свободно ").append(formatBytes(memory.availMem))
                    .append(memory.lowMemory ? " (мало!)" : "").append('\n');
        }
        catch (Throwable ignored)
        {
        }
        try
        {
            StatFs stat = new StatFs(
                    Environment.getExternalStorageDirectory().getPath());
            out.append("Память: свободно ").append(formatBytes(stat.getAvailableBytes()))
                    .append(" из ").append(formatBytes(stat.getTotalBytes())).append('\n');
        }
        catch (Throwable ignored)
        {
        }
        // From Android 11 all-files access is checked; older versions check the read-storage
        // permission.
        boolean fullAccess = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Environment.isExternalStorageManager()
                : context.checkSelfPermission(
                android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        out.append("Доступ ко всем файлам: ").append(fullAccess ? "да" : "НЕТ").append('\n');
        StringBuilder roots = new StringBuilder();
        // Each storage root is listed with its mount state in brackets.
        for (Object item : ModScanner2.getStorageRoots(context))
        {
            File root = (File) item;
            roots.append(roots.length() > 0 ? ", " : "")
                    .append(root.getPath()).append(" [")
                    .append(Environment.getExternalStorageState(root)).append(']');
        }
        out.append("Хранилища: ").append(roots).append('\n');
    }

    /**
     * Assembles the full diagnostic report: environment, every setup preference, folders, a
     * storage scan, exit records, engine state and, when withLogs is set, run logs and crash logs.
     * It can block for up to 3 s waiting on the scan.
     */
    public static String buildFullReport(Context context, boolean withLogs)
    {
        StringBuilder out = new StringBuilder();
        appendEnvironmentReport(context, out);
        final SharedPreferences setup = context.getSharedPreferences(
                "generalszh_setup", Context.MODE_PRIVATE);
        out.append("\n=== Настройки порта ===\n");
        // A TreeMap sorts the preferences by key, and every stored value is printed.
        for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(setup.getAll()).entrySet())
        {
            out.append(entry.getKey()).append(" = ")
                    .append(String.valueOf(entry.getValue())).append('\n');
        }
        appendFolderInfo(context, out);
        out.append("\n=== Поиск по памяти ===\n");
        try
        {
            ScanResult scan;
            // A scan result younger than 2 minutes is reused; otherwise a new scan is started.
            if (ModScanner2.scanResult == null
                || System.currentTimeMillis() - ModScanner2.lastScanTime
                    >= 120000)
            {
                ScanResult[] holder = new ScanResult[1];
                // The scan runs on a daemon thread that is not stopped when the wait times out.
                Thread thread = new Thread(new LicenseTask4(context, holder, (byte) 0),
                        "zf-scan-report");
                thread.setDaemon(true);
                thread.start();
                try
                {
                    // The wait is 3 s; holder[0] is read once, and null means no result arrived in
                    // time.
                    thread.join(3000);
                }
                catch (InterruptedException ignored)
                {
                }
                // Interruption just ends the wait early.
                scan = holder[0];
            }
            else
            {
                scan = ModScanner2.scanResult;
            }
            if (scan == null)
            {
                out.append("поиск не уложился в 3 с — пропущен (папки из настроек выше)\n");
            }
            else
            {
                out.append("корни: ").append(scan.searchRoots)
                        .append(" · папок просмотрено ").append(scan.scannedCount)
                        .append(" за ").append(scan.elapsedMillis).append(" мс")
                        .append(scan.limitReached ? " (остановлен по лимиту)" : "")
                        .append('\n');
                for (Object item : scan.iniPaths)
                {
                    String ini = (String) item;
                    out.append("Zero Hour: ").append(ini)
                            .append(scan.completePaths.contains(ini)
                                    ? "  (+ архивы Generals)" : "").append('\n');
                }
                for (Object item : scan.partialPaths)
                {
                    String partial = (String) item;
                    out.append("Generals: ").append(partial).append('\n');
                }
                // archivePaths, archiveSizes and archiveTypes are parallel lists read at the same
                // index.
                for (int i = 0; i < scan.archivePaths.size(); i++)
                {
                    out.append("архив: ").append((String) scan.archivePaths.get(i))
                            .append("  ").append(formatBytes(((Long) scan.archiveSizes.get(i)).longValue()))
                            .append("  [").append((String) scan.archiveTypes.get(i))
                            .append("]\n");
                }
                if (scan.iniPaths.isEmpty() && scan.partialPaths.isEmpty()
                    && scan.archivePaths.isEmpty())
                {
                    out.append("ничего не найдено\n");
                }
            }
        }
        catch (Throwable failure)
        {
            out.append("ошибка поиска: ").append(failure).append('\n');
        }
        File storage = Environment.getExternalStorageDirectory();
        out.append("\n=== Корень памяти (папки) ===\n");
        File[] roots = storage == null ? null : storage.listFiles();
        if (roots == null)
        {
            out.append("не читается\n");
        }
        else
        {
            // Only folder names at the storage root are printed, ordered by the comparator's mode
            // 1.
            java.util.Arrays.sort(roots, new FileNameComparator((byte) 1));
            StringBuilder names = new StringBuilder();
            for (File root : roots)
            {
                if (root.isDirectory())
                {
                    names.append(names.length() > 0 ? ", " : "").append(root.getName());
                }
            }
            out.append(names).append('\n');
        }
        // A null storage root passes a null path, which appendDirListing prints as a dash.
        appendDirListing(out, "Download",
                storage == null ? null : new File(storage,
                        Environment.DIRECTORY_DOWNLOADS).getPath());
        out.append("\n=== Закрытия приложения (Android) ===\n");
        List<ApplicationExitInfo> exits = getExitReasons(context);
        if (exits.isEmpty())
        {
            out.append(Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                    ? "недоступно до Android 11\n" : "нет записей\n");
        }
        // Full traces are attached only to records that shouldReportExit accepts.
        for (ApplicationExitInfo exit : exits)
        {
            appendExitInfo(out, exit, shouldReportExit(context, exit));
        }
        out.append("\n=== Reforged ===\n");
        out.append(engineSummary(context)).append('\n');
        String unavailable = getUnavailableReason(context);
        out.append("доступность: ").append(unavailable == null
                ? "да (Android 10+, Vulkan 1.1)" : unavailable).append('\n');
        try
        {
            out.append("Vulkan: ").append(getVulkanVersion(context)).append('\n');
        }
        catch (Throwable ignored)
        {
        }
        if (!rfDir(context).isDirectory())
        {
            out.append("files/rf нет — Reforged на этом телефоне не запускали\n");
        }
        else
        {
            String payloadInfo = readPayloadInfo(context);
            if (payloadInfo != null)
            {
                out.append(payloadInfo).append('\n');
            }
            appendFileSection(4096, launchConfigFile(context), "launch.txt", out);
            appendFileSection(512, new File(rfDir(context), ".assets-version"),
                    ".assets-version", out);
            File userdata = userdataDir(context);
            appendFileSection(4096, new File(userdata, "Registry.ini"),
                    "userdata/Registry.ini", out);
            appendFileSection(16384, new File(userdata, "Options.ini"),
                    "userdata/Options.ini", out);
            appendFileSection(32768, new File(userdata, "ReleaseCrashInfo.txt"),
                    "userdata/ReleaseCrashInfo.txt", out);
            out.append("\n--- userdata (список) ---\n");
            listDirectoryTree(0, userdata, "", out);
            File logs = logsDir(context);
            appendFileSection(32768, new File(logs, "java-crash.txt"),
                    "logs/java-crash.txt", out);
            // Run logs are included only when withLogs is set: the newest capped at 96 << 10 = 96
            // KiB and the next at 32 KiB.
            if (withLogs)
            {
                ArrayList<File> recent = listLogFilesNewestFirst(context);
                for (int i = 0; i < recent.size() && i < 2; i++)
                {
                    // At most two run logs are included.
                    appendFileSection(i == 0 ? 96 << 10 : 32768,
                            recent.get(i), "logs/" + recent.get(i).getName(), out);
                }
                if (recent.isEmpty())
                {
                    out.append("\n=== logs/run-*.txt — нет ===\n");
                }
            }
        }
        File crash = new File(context.getFilesDir(), "zf-crash-java.log");
        if (crash.isFile())
        {
            out.append("\n=== ").append("zf-crash-java.log").append(" (")
                    .append(formatDate(crash.lastModified())).append(") ===\n")
                    .append(readFileTail(crash, 32768));
        }
        String[] memLogs = {"zf-mem.log", "zf-mem-prev.log"};
        for (String name : memLogs)
        {
            File file = new File(context.getFilesDir(), name);
            if (file.isFile())
            {
                out.append("\n=== ").append(name).append(" (")
                        .append(formatDate(file.lastModified())).append(") ===\n")
                        .append(readFileTail(file, 6144));
            }
        }
        // The stderr archive lines are passed minTime 0, so they are included whatever their age.
        if (withLogs)
        {
            File external = context.getExternalFilesDir(null);
            if (external != null)
            {
                appendStderrArchives(out, external, 0);
            }
            // Caps pair with CRASH_LOGS by index: crash.log 48 KiB, crash-prev.log 16 KiB,
            // generals-stderr.log 96 KiB, generals-stderr-prev.log 32 KiB.
            int[] sizeCaps =
                    {48 << 10, 16 << 10, 96 << 10, 32 << 10};
            for (int i = 0; i < CRASH_LOGS.length; i++)
            {
                // Names starting with "crash" come from internal storage, the rest from external
                // app storage; without external storage they are reported as absent.
                File log = CRASH_LOGS[i].startsWith("crash")
                        ? new File(context.getFilesDir(), CRASH_LOGS[i])
                        : context.getExternalFilesDir(null) == null ? null
                        : new File(context.getExternalFilesDir(null), CRASH_LOGS[i]);
                out.append("\n=== ").append(CRASH_LOGS[i]);
                if (log == null || !log.isFile())
                {
                    out.append(" — нет ===\n");
                    continue;
                }
                out.append(" (").append(formatDate(log.lastModified())).append(", ")
                        .append(formatBytes(log.length())).append(") ===\n")
                        .append(readFileTail(log, sizeCaps[i]));
            }
        }
        return out.toString();
    }

    /**
     * Always writes a header; a missing file gets "— нет" and no body, otherwise the size and the
     * last maxBytes bytes follow.
     */
    public static void appendFileSection(int maxBytes, File file, String label, StringBuilder out)
    {
        out.append("\n=== ").append(label);
        if (!file.isFile())
        {
            out.append(" — нет ===\n");
            return;
        }
        out.append(" (").append(formatBytes(file.length())).append(") ===\n")
                .append(readFileTail(file, maxBytes));
    }

    /**
     * Writes nothing when the file is missing or not modified after minTime.
     */
    public static void appendFileSectionIfNewer(StringBuilder out, String label, File file, long minTime,
            int maxBytes)
    {
        if (file.isFile() && file.lastModified() > minTime)
        {
            appendFileSection(maxBytes, file, label, out);
        }
    }

    /**
     * Like appendFileSectionIfNewer, but the header shows the file name and modification time
     * instead of the size.
     */
    public static void appendNamedFileIfNewer(StringBuilder out, File file, long minTime, int maxBytes)
    {
        if (file.isFile() && file.lastModified() > minTime)
        {
            out.append("\n=== ").append(file.getName()).append(" (")
                    .append(formatDate(file.lastModified())).append(") ===\n")
                    .append(readFileTail(file, maxBytes));
        }
    }

    /**
     * Writes one summary line per exit record. With fullTrace, an ANR adds the first 16 KiB of its
     * trace and a native crash adds the parsed tombstone on Android 12 or newer; other reasons add
     * nothing more.
     */
    public static void appendExitInfo(StringBuilder out, ApplicationExitInfo exit, boolean fullTrace)
    {
        String process = exit.getProcessName();
        // Only the part of the process name from the colon on is shown, so "pkg:rf" appears as
        // "[:rf]".
        out.append(formatDate(exit.getTimestamp()))
                .append(process != null && process.contains(":")
                        ? "  [" + process.substring(process.indexOf(':')) + "]" : "")
                .append("  ");
        int reason = exit.getReason();
        String label;
        if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE) label = "CRASH_NATIVE (вылет движка)";
        else if (reason == ApplicationExitInfo.REASON_CRASH) label = "CRASH (вылет Java)";
        else if (reason == ApplicationExitInfo.REASON_ANR) label = "ANR (завис)";
        else if (reason == ApplicationExitInfo.REASON_LOW_MEMORY) label = "LOW_MEMORY (нехватка памяти)";
        else if (reason == ApplicationExitInfo.REASON_SIGNALED) label = "SIGNALED (убит сигналом)";
        else if (reason == ApplicationExitInfo.REASON_EXIT_SELF) label = "EXIT_SELF (вышел сам)";
        else if (reason == ApplicationExitInfo.REASON_USER_REQUESTED) label = "USER_REQUESTED (закрыли)";
        else if (reason == ApplicationExitInfo.REASON_USER_STOPPED) label = "USER_STOPPED (остановили)";
        else if (reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE) label = "INITIALIZATION_FAILURE";
        else if (reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE) label = "EXCESSIVE_RESOURCE_USAGE";
        else if (reason == ApplicationExitInfo.REASON_PERMISSION_CHANGE) label = "PERMISSION_CHANGE (изменили разрешение)";
        else if (reason == ApplicationExitInfo.REASON_FREEZER) label = "FREEZER";
        else if (reason == ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE) label = "PACKAGE_STATE_CHANGE";
        else if (reason == ApplicationExitInfo.REASON_PACKAGE_UPDATED) label = "PACKAGE_UPDATED (обновление)";
        else if (reason == ApplicationExitInfo.REASON_DEPENDENCY_DIED) label = "DEPENDENCY_DIED";
        else if (reason == ApplicationExitInfo.REASON_OTHER) label = "OTHER";
        else label = "UNKNOWN (" + reason + ")";
        // PSS and RSS are reported in kB, so dividing by 1024 gives MiB.
        out.append(label)
                .append(" · status ").append(exit.getStatus())
                .append(" · importance ").append(exit.getImportance())
                .append(" · pss ").append(exit.getPss() / 1024).append(" МБ")
                .append(", rss ").append(exit.getRss() / 1024).append(" МБ");
        if (exit.getDescription() != null)
        {
            out.append(" · ").append(exit.getDescription());
        }
        out.append('\n');
        if (!fullTrace)
        {
            return;
        }
        // An ANR trace is plain text, and only its start is copied.
        if (reason == ApplicationExitInfo.REASON_ANR)
        {
            try (InputStream trace = exit.getTraceInputStream())
            {
                if (trace != null)
                {
                    byte[] buffer = new byte[16 << 10];
                    int filled = 0;
                    int read;
                    // The loop keeps reading until the 16 KiB buffer is full or the stream ends,
                    // since one read may return fewer bytes.
                    while (filled < buffer.length
                        && (read = trace.read(buffer, filled,
                            buffer.length - filled)) > 0)
                    {
                        filled += read;
                    }
                    out.append("--- трасса ANR (начало) ---\n")
                            .append(new String(buffer, 0, filled,
                                    StandardCharsets.UTF_8)).append('\n');
                }
            }
            catch (Throwable ignored)
            {
            }
        }
        else if (reason != ApplicationExitInfo.REASON_CRASH_NATIVE)
        {
            // Reasons other than an ANR or a native crash have no trace to add.
            return;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            // Native crash traces are read only from Android 12 on; on older systems the record
            // line is all that is written.
            try (InputStream trace = exit.getTraceInputStream())
            {
                if (trace != null)
                {
                    out.append("--- tombstone ---\n");
                    out.append(readTombstone(trace));
                }
            }
            catch (Throwable ignored)
            {
            }
        }
    }

    /**
     * Appends folder diagnostics from the setup preferences: listings of the game folder, its INI
     * folder and the base folder, then findings from GameFileScanner and ModScanner. A failure in
     * either group skips the rest of that group.
     */
    public static void appendFolderInfo(Context context, StringBuilder out)
    {
        SharedPreferences setup = context.getSharedPreferences(
                "generalszh_setup", Context.MODE_PRIVATE);
        out.append("\n=== Папки ===\n");
        // A null game path is listed as a dash, and the scanner calls below receive the null.
        String fromSetup = setup.getString("game_path", null);
        appendDirListing(out, "game_path", fromSetup);
        File gameIni = GameFileScanner.findIniDir(fromSetup);
        if (gameIni != null)
        {
            String label = "game_path/Data/INI";
            // When the game path itself is a Data folder, the label drops the extra "Data/" level.
            if (fromSetup != null && new File(fromSetup).getName().equalsIgnoreCase("Data"))
            {
                label = "game_path/INI";
            }
            appendDirListing(out, label, gameIni.getPath());
        }
        appendDirListing(out, "base_generals_path", setup.getString("base_generals_path", null));
        try
        {
            String relation = GameFileScanner.findFolderLoop(fromSetup,
                    setup.getString("base_generals_path", null));
            if (relation != null)
            {
                out.append("ЦИКЛ ПАПОК (Классика зациклится при запуске): ")
                        .append(relation).append('\n');
            }
            // The INI folder is looked up again for the loose-file count.
            File iniDir = GameFileScanner.findIniDir(fromSetup);
            int ruleFileCount = 0;
            if (iniDir != null)
            {
                int[] iniCount = {0};
                boolean[] hasRuleFiles = {false};
                GameFileScanner.scanIniFiles(iniDir, 0, false, iniCount, hasRuleFiles);
                // The count is reported only when the scan sets hasRuleFiles[0]; otherwise it stays 0.
                ruleFileCount = hasRuleFiles[0] ? iniCount[0] : 0;
            }
            if (ruleFileCount > 0)
            {
                out.append("ПРАВИЛА РОССЫПЬЮ в Data/INI: ").append(ruleFileCount).append(" файлов *.ini\n");
            }
            String generalsIni = GameFileScanner.findIniArchive(fromSetup);
            if (generalsIni != null)
            {
                out.append("INI ОБЫЧНОЙ GENERALS В ПАПКЕ ZERO HOUR: ")
                        .append(generalsIni).append('\n');
            }
            ArrayList<String> patchArchives =
                    GameFileScanner.findMissingPatchVolumes(fromSetup);
            if (!patchArchives.isEmpty())
            {
                out.append("МОД НЕ ЦЕЛИКОМ, нет: ")
                        .append(String.join(", ", patchArchives)).append('\n');
            }
            ArrayList<String> truncated = new ArrayList<>();
            // Each truncated archive shows its current size and, when the expected size is larger
            // and known, "из" with that size.
            for (Object item : GameFileScanner.findTruncatedBigs(fromSetup))
            {
                String big = (String) item;
                File file = new File(fromSetup, big);
                long valid = GameFileScanner.getValidBigSize(file);
                truncated.add(big + " ("
                        + formatBytes(file.length())
                        + (valid > file.length() && valid < Long.MAX_VALUE
                        ? " из " + formatBytes(valid) : "") + ")");
            }
            if (!truncated.isEmpty())
            {
                out.append("АРХИВЫ НЕ ЦЕЛИКОМ: ")
                        .append(String.join(", ", truncated)).append('\n');
            }
        }
        catch (Throwable ignored)
        {
        }
        try
        {
            // The mod report has its own catch, so a failure there does not hide the folder
            // findings above.
            ModScanner.appendReport(out, ModScanner.findMods(fromSetup,
                    setup.getString("base_generals_path", null)));
        }
        catch (Throwable ignored)
        {
        }
        // The first line of a marker file at the storage root is read as a folder path and listed.
        appendDirListing(out, "метка .generalszh_gamepath.txt",
                readFirstLine(new File(Environment.getExternalStorageDirectory(), ".generalszh_gamepath.txt")));
        File external = context.getExternalFilesDir(null);
        if (external != null && new File(external, "GameData").isDirectory())
        {
            appendDirListing(out, "встроенная GameData", new File(external, "GameData").getPath());
        }
    }

    /**
     * Writes "label: path" and then up to 100 entries, sorted with comparator mode 0, with sizes
     * for files. A null or empty path prints a dash, and a missing folder is flagged.
     */
    public static void appendDirListing(StringBuilder out, String label, String path)
    {
        out.append(label).append(": ");
        if (path == null || path.isEmpty())
        {
            out.append("—\n");
            return;
        }
        File dir = new File(path);
        out.append(path).append(dir.isDirectory() ? "" : "  [НЕТ ТАКОЙ ПАПКИ]").append('\n');
        File[] children = dir.listFiles();
        if (children == null)
        {
            if (dir.isDirectory())
            {
                out.append("  (не читается)\n");
            }
            return;
        }
        // Ordering uses the comparator's mode 0.
        java.util.Arrays.sort(children, new FileNameComparator((byte) 0));
        for (int i = 0; i < children.length; i++)
        {
            // With 130 entries, 100 are printed and then "… ещё 30".
            if (i >= 100)
            {
                out.append("  … ещё ").append(children.length - 100).append('\n');
                break;
            }
            File child = children[i];
            out.append("  ").append(child.isDirectory()
                    ? "[папка] " + child.getName()
                    : child.getName() + "  " + formatBytes(child.length())).append('\n');
        }
    }

    /**
     * Binary units with '.' as the decimal mark: 3221225472 gives "3.0 ГБ", 5 MiB gives "5 МБ",
     * and 1536 bytes gives "2 КБ" because %.0f rounds half up.
     */
    public static String formatBytes(long size)
    {
        if (size >= 1L << 30)
        {
            return String.format(java.util.Locale.ROOT, "%.1f ГБ", size / (double) (1L << 30));
        }
        if (size >= 1L << 20)
        {
            return String.format(java.util.Locale.ROOT, "%.0f МБ", size / (double) (1L << 20));
        }
        // Anything under 1 MiB is shown in KiB, so 500 bytes prints as "0 КБ".
        return String.format(java.util.Locale.ROOT, "%.0f КБ", size / 1024.0);
    }

    /**
     * Uses the device's default time zone and appends its offset, such as "+0300".
     */
    public static String formatDate(long time)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT).format(new Date(time));
    }

    /**
     * Returns at most the last maxBytes bytes as UTF-8 text that always ends with a newline. Any
     * error returns a "(не читается…)" line instead of throwing.
     */
    public static String readFileTail(File file, int maxBytes)
    {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
        {
            long length = raf.length();
            // For a 100 KiB file and a cap of 32768, reading starts at byte 69632.
            long start = Math.max(0L, length - maxBytes);
            raf.seek(start);
            byte[] data = new byte[(int) (length - start)];
            raf.readFully(data);
            // Cutting by bytes can split a multibyte character at the start, and that character
            // then decodes as a replacement character.
            String text = new String(data, StandardCharsets.UTF_8);
            // The truncation notice reports the full file size so the reader knows how much was
            // left out.
            return (start > 0L
                    ? "… (начало обрезано, всего " + formatBytes(length) + ")\n" : "")
                    + text + (text.endsWith("\n") ? "" : "\n");
        }
        catch (Throwable e)
        {
            return "(не читается: " + e.getMessage() + ")\n";
        }
    }

    /**
     * Returns null for a missing file; otherwise the first line of the trimmed text, so leading
     * blank lines are skipped.
     */
    public static String readFirstLine(File file)
    {
        if (!file.isFile())
        {
            return null;
        }
        // Only the last 4096 bytes are read.
        String text = readFileTail(file, 4096).trim();
        int newline = text.indexOf('\n');
        return newline >= 0 ? text.substring(0, newline).trim() : text;
    }

    /**
     * Deletes children before their folder. Failures are ignored, and a null or missing path does
     * nothing.
     */
    public static void deleteRecursively(File file)
    {
        if (file != null && file.exists())
        {
            File[] children = file.listFiles();
            if (children != null)
            {
                for (File child : children)
                {
                    deleteRecursively(child);
                }
            }
            // A plain file gets a null listing from listFiles and is deleted directly.
            file.delete();
        }
    }

    /**
     * Captures the full stack trace, causes included, as a string.
     */
    public static String stackTraceToString(Throwable error)
    {
        StringWriter writer = new StringWriter();
        error.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Trims and removes trailing slashes and backslashes but keeps one character, so "/a/b//"
     * becomes "/a/b" and "/" stays "/".
     */
    public static String stripTrailingSlashes(String path)
    {
        String out = path.trim();
        // The length check stops a root "/" from being stripped to an empty string.
        while (out.length() > 1 && (out.endsWith("/") || out.endsWith("\\")))
        {
            out = out.substring(0, out.length() - 1);
        }
        return out;
    }

    /**
     * Wraps a path for the engine's command line: in double quotes normally, in single quotes when
     * the path contains a double quote. A path with both kinds throws, since no escaping is done.
     */
    public static String quotePath(String path) throws IOException
    {
        boolean hasDouble = path.indexOf('"') >= 0;
        boolean hasSingle = path.indexOf('\'') >= 0;
        if (hasDouble && hasSingle)
        {
            throw new IOException("В пути не должно быть и двойной, и одинарной кавычки: " + path);
        }
        // For example, /x/"y" becomes '/x/"y"'.
        String quote = hasDouble ? "'" : "\"";
        return quote + path + quote;
    }

    /**
     * True only when all three archive names exist in the folder in any letter case; existence
     * alone is checked, whether file or folder.
     */
    public static boolean isGameFolder(String path)
    {
        if (path == null)
        {
            return false;
        }
        File dir = new File(path);
        // The names are already lowercase, as findChildIgnoreCase requires.
        for (String name : LOWER_ARCHIVE_NAMES)
        {
            if (findChildIgnoreCase(dir, name) == null)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when both audio archives exist and each has exactly the byte length given; any
     * other size gives false.
     */
    public static boolean isGeneralsArchive(String path)
    {
        if (path == null)
        {
            return false;
        }
        File dir = new File(path);
        File audio = findChildIgnoreCase(dir, "audioenglish.big");
        File speech = findChildIgnoreCase(dir, "speechenglish.big");
        // Both lengths must match exactly.
        return audio != null && speech != null
                && audio.length() == 104744592L
                && speech.length() == 269104188L;
    }

    /**
     * Looks among the sibling folders of a folder for one that passes isGameFolder. A sibling
     * whose archives pass isGeneralsArchive is returned at once; otherwise the first sibling named
     * "generals" in any case; otherwise null.
     */
    public static String findGeneralsSibling(String folder)
    {
        if (folder == null)
        {
            return null;
        }
        // Trailing slashes are removed so getParentFile returns the real parent and the folder
        // itself can be skipped.
        File selected = new File(folder.replaceFirst("/+$", ""));
        File parent = selected.getParentFile();
        File[] siblings = parent == null ? null : parent.listFiles();
        if (siblings == null)
        {
            return null;
        }
        String fallback = null;
        for (File sibling : siblings)
        {
            // The selected folder itself is excluded by File.equals, which compares paths.
            if (sibling.equals(selected) || !sibling.isDirectory()
                    || !isGameFolder(sibling.getPath()))
            {
                continue;
            }
            // An exact archive match returns immediately, even when a "generals" fallback was
            // found earlier.
            if (isGeneralsArchive(sibling.getPath()))
            {
                return sibling.getPath();
            }
            // Only the first "generals" sibling in listing order is kept as the fallback.
            if (sibling.getName().equalsIgnoreCase("generals") && fallback == null)
            {
                fallback = sibling.getPath();
            }
        }
        return fallback;
    }

    /**
     * The app's stored language overrides the system setting; the system value is the language of
     * the first configured locale.
     */
    public static boolean isRussianLocale(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(
                "generalszh_setup", Context.MODE_PRIVATE);
        // The stored tag is compared exactly, so it must be a bare language code; "ru-RU" would
        // not match.
        String tag = prefs.getString("language_tag", "");
        if (tag == null || tag.isEmpty())
        {
            tag = Resources.getSystem().getConfiguration()
                    .getLocales().get(0).getLanguage();
        }
        // These six language codes all get the Russian text.
        return "ru".equals(tag) || "be".equals(tag) || "kk".equals(tag)
                || "uz".equals(tag) || "ky".equals(tag) || "tg".equals(tag);
    }

    /**
     * Picks one of two ready-made strings; no resource lookup takes place.
     */
    public static String localized(Context context, String ru, String en)
    {
        return isRussianLocale(context) ? ru : en;
    }

    /**
     * Returns null when the reforged engine can run, or a localized reason: it needs API 29 or
     * higher and a declared Vulkan version of at least 1.1.
     */
    public static String getUnavailableReason(Context context)
    {
        // API level 29 is the first release the message allows.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            return localized(context,
                    "Reforged: нужен Android 10 или новее",
                    "Reforged needs Android 10 or newer");
        }
        boolean vulkan = false;
        try
        {
            // 4198400 is Vulkan 1.1 encoded as (major << 22) | (minor << 12)
            vulkan = context.getPackageManager().hasSystemFeature("android.hardware.vulkan.version", 4198400);
        }
        catch (Throwable ignored)
        {
        }
        if (!vulkan)
        {
            return localized(context,
                    "Reforged: на этом телефоне нет Vulkan 1.1",
                    "Reforged: this phone has no Vulkan 1.1");
        }
        return null;
    }

    /**
     * Reports the highest declared Vulkan version and the last level seen, or a warning when no
     * version is declared. Level is -1 when that feature is absent.
     */
    public static String getVulkanVersion(Context context)
    {
        FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
        int version = 0;
        int level = -1;
        if (features != null)
        {
            for (FeatureInfo feature : features)
            {
                String name = feature.name;
                if (name != null)
                {
                    if (name.equals("android.hardware.vulkan.version"))
                    {
                        // Several version entries may be declared; the largest is kept.
                        version = Math.max(version, feature.version);
                    }
                    if (feature.name.equals("android.hardware.vulkan.level"))
                    {
                        level = feature.version;
                    }
                }
            }
        }
        if (version == 0)
        {
            return "НЕТ (android.hardware.vulkan.version не объявлен) - игра не запустится";
        }
        // Major is version >> 22 and minor is bits 12–21; 0x403000 prints as "1.3 (0x403000)", and
        // the patch bits are not shown.
        return (version >> 22) + "." + (version >> 12 & 0x3ff) + " (0x" + Integer.toHexString(version)
                + "), level " + level;
    }

    /**
     * One line comparing the engine in effect with the stored choice, the availability reason
     * (null when available), the default and the launch preferences.
     */
    public static String engineSummary(Context context)
    {
        return "engine=" + (isReforgedEngine(context) ? "reforged" : "classic")
                + " (выбрано: " + getPrefs(context).getString("zf_engine", "classic")
                + ", недоступен: " + getUnavailableReason(context)
                + ") default=" + getDefaultEngine(context)
                + " ui=" + (getPrefs(context).getBoolean("zf_rf_ui_v2", true)
                ? "reforged" : "classic")
                + " classicGfx=" + getPrefs(context).getBoolean("zf_rf_classic_gfx", true)
                + " sound=" + getPrefs(context).getBoolean("zf_rf_sound", true)
                + " fps=" + getPrefs(context).getBoolean("zf_rf_fps", false);
    }

    /**
     * Accepts a base folder when its archives pass isGeneralsArchive, when it is named "generals"
     * and shares its parent with the game folder, or when it equals the stored acknowledgement. An
     * empty base is always rejected.
     */
    public static boolean isRaptorBaseAcknowledged(Activity activity, String gameFolder, String baseFolder)
    {
        if (baseFolder == null || baseFolder.isEmpty())
        {
            return false;
        }
        if (isGeneralsArchive(baseFolder))
        {
            return true;
        }
        File base = new File(baseFolder.replaceFirst("/+$", ""));
        File game = gameFolder == null ? null : new File(gameFolder.replaceFirst("/+$", ""));
        // The name test applies only in the same-parent case, and a null game folder fails it.
        boolean sameFolder = base.getParentFile() != null && game != null
                && base.getParentFile().equals(game.getParentFile())
                && base.getName().equalsIgnoreCase("generals");
        // The stored value has trailing slashes removed, so the base is stripped the same way
        // before comparing.
        return sameFolder || baseFolder.replaceFirst("/+$", "")
                .equals(activity.getSharedPreferences("generalszh_setup", Context.MODE_PRIVATE)
                        .getString("zf_raptor_base_ack", null));
    }

    /**
     * Acts only while "zf_raptor_pick_from" is stored, and always clears it. The base is recorded
     * as acknowledged only when it differs from that game folder and passes isGameFolder.
     */
    public static void acknowledgeRaptorBase(Activity activity, String baseFolder)
    {
        SharedPreferences prefs = activity.getSharedPreferences(
                "generalszh_setup", Context.MODE_PRIVATE);
        String gameFolder = prefs.getString("zf_raptor_pick_from", null);
        if (gameFolder == null)
        {
            return;
        }
        SharedPreferences.Editor edit = prefs.edit()
                .remove("zf_raptor_pick_from");
        // A base equal to the game folder, or one that fails isGameFolder, clears the pending
        // marker without storing an acknowledgement.
        if (baseFolder != null && !baseFolder.isEmpty()
            && !baseFolder.replaceFirst("/+$", "").equals(gameFolder)
            && isGameFolder(baseFolder))
        {
            edit.putString("zf_raptor_base_ack",
                    baseFolder.replaceFirst("/+$", ""));
        }
        edit.apply();
    }

    /**
     * Shows a full-screen translucent dialog with a centered card, a warning icon, localized text
     * and two buttons. Each button's listener receives the dialog and one of the given runnables.
     */
    public static void showRaptorDialog(Activity activity, Runnable pickBase, Runnable showInfo)
    {
        StateHolder ui = new StateHolder(activity);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        FrameLayout root = new FrameLayout(activity);
        View scrim = new View(activity);
        scrim.setBackgroundColor(StateHolder.withAlpha(0.7f, 0xFF1C211E));
        // The scrim covers the whole screen and gets its own click listener built with the dialog.
        scrim.setOnClickListener(new DialogDismisser(dialog, (byte) 1));
        root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        DpMaxWidthLayout card = new DpMaxWidthLayout(activity, ui);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(ui.dp(20.0f), ui.dp(20.0f), ui.dp(20.0f), ui.dp(20.0f));
        card.setBackground(new RoundedRectDrawable(0xFF1C211E, 0xFF343B36,
                Math.max(1, ui.dp(1.0f)), ui.dp(14.0f), 0));
        card.setElevation(ui.dp(16.0f));
        // Making the card clickable lets it consume taps, so a tap on the card does not fall
        // through to the scrim.
        card.setClickable(true);
        View info = ui.createIconFrame("warning", 0xFFF0A830, 44, 22, 0.0f, 0.0f);
        info.setBackground(new RoundedRectDrawable(0xFF241C0E, 0, 0.0f, ui.dp(8.0f), 0));
        card.addView(info);
        TextView title = ui.createText(isRussianLocale(activity)
            ? "Project Raptor нужна папка Generals из его архива"
            : "Project Raptor needs the Generals folder from its archive",
            19.0f, 0xFFD6D3C8, Brand.display());
        title.setLineSpacing(0, 1.15f);
        ui.addWithTopMargin(card, title, 16);
        TextView text = ui.createText(isRussianLocale(activity)
            ? "В архиве Project Raptor две папки: Raptor и Generals. "
                + "Укажите папку Generals из этого архива — обычная Generals не подойдёт."
            : "The Project Raptor archive has two folders: Raptor and Generals. "
                + "Choose the Generals folder from this archive — your regular Generals will not work.",
            14.0f, 0xFFB4B2A8, Brand.body());
        text.setLineSpacing(0, 1.3f);
        ui.addWithTopMargin(card, text, 6);
        ui.addWithTopMargin(card, ui.createButton(0, "folder_open",
            isRussianLocale(activity)
                ? "Указать Generals из архива" : "Choose Generals from the archive",
            14.0f, 48, new DialogDismissClickListener(dialog, pickBase, (byte) 0)), 20);
        ui.addWithTopMargin(card, ui.createButton(1, "download",
            isRussianLocale(activity) ? "Где взять" : "Where to get it",
            14.0f, 44, new DialogDismissClickListener(dialog, showInfo, (byte) 1)), 8);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width minus margins, height fitted to
        // content, centered.
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                -1, -2, Gravity.CENTER);
        cardLp.leftMargin = ui.dp(20.0f);
        cardLp.rightMargin = ui.dp(20.0f);
        root.addView(card, cardLp);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null)
        {
            // A transparent window background and a full-screen layout let the scrim supply the
            // dimming.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout(-1, -1);
        }
        try
        {
            // Exceptions from show, such as when the activity is already finishing, are swallowed,
            // and the dialog is then simply not shown.
            dialog.show();
        }
        catch (Throwable ignored)
        {
        }
    }
}
