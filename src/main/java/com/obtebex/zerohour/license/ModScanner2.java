/*
 * Inspects folders for a game install. isRaptorInstall and detectModName classify one root from
 * its folder name and direct children, and describeMod turns the result into a localized label.
 * scanForGameFiles walks every storage root breadth-first, collecting install folders and
 * candidate archives into a ScanResult. It stops at a node count or time limit and caps each list
 * at eight entries.
 */
package com.obtebex.zerohour.license;

import android.content.Context;

import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class ModScanner2 {
  public static volatile ScanResult scanResult;
  public static volatile long lastScanTime;
  /**
   * Lowercase names, checked against lowercased child names, so the match ignores case.
   */
  public static final String[] requiredFiles = {"terrain.big", "textures.big", "w3d.big"};

  /**
   * A child whose extension is listed here is never queued as a folder to descend into.
   */
  public static final HashSet<String> archiveExtensions =
      new HashSet<>(
          Arrays.asList(
              "big", "jpg", "jpeg", "png", "gif", "webp", "heic", "bmp", "mp4", "mkv",
              "avi", "mov", "3gp", "webm", "mp3", "m4a", "ogg", "opus", "wav", "flac",
              "aac", "amr", "pdf", "txt", "apk", "apks", "xapk", "zip", "rar", "7z",
              "tar", "gz", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "json", "log",
              "dat", "ini", "tga", "dds", "w3d", "str", "csf", "map", "tmp", "db",
              "nomedia", "thumbnail", "exe", "dll", "html", "xml", "csv"));

  /**
   * Matches anywhere in a name, ignoring case. A match makes an archive-like file a candidate
   * whatever its size.
   */
  public static final Pattern modNamePattern =
      Pattern.compile(
          "(?i).*(generals|zero ?hour|zerohour|\\bzh\\b|c ?& ?c|cnc|command|conquer|raptor|contra|rotr|shockwave|генерал|zerofront).*");

  /**
   * Each entry pairs a lowercase key with a display name. Array order decides which name wins when
   * several .big files match.
   */
  public static final String[][] knownMods = {
    {"raptor", "Project Raptor"},
    {"contra", "Contra"},
    {"rotr", "Rise of the Reds"},
    {"shockwave", "Shockwave"}
  };

  /** Detect Project Raptor by path/folder only. */
  public static boolean isRaptorInstall(String gameRootPath) {
    if (gameRootPath == null) return false;
    java.io.File dir = new java.io.File(gameRootPath);
    // getName is empty for a path such as "/", so the full path is used instead.
    String name = !dir.getName().isEmpty() ? dir.getName() : gameRootPath;
    String lower = name.toLowerCase(Locale.ROOT);
    if (lower.contains("raptor")) return true;
    // Other mods claim the install — not Raptor.
    for (String[] km : knownMods) if (lower.contains(km[0])) return false;
    String[] children = dir.list();
    if (children != null) {
      for (String f : children) {
        String fl = f.toLowerCase(Locale.ROOT);
        if (fl.endsWith(".big") && fl.contains("raptor")) return true;
      }
    }
    return false;
  }

  public static String describeMod(String gameRootPath, boolean ru) {
    if (gameRootPath == null) return ru ? "Мод: не указан" : "Mod: not set";
    String mod = detectModName(gameRootPath);
    if (mod != null) return ru ? "Мод: " + mod : "Mod: " + mod;
    return ru ? "Мод: нет (Zero Hour)" : "Mod: none (Zero Hour)";
  }

  /**
   * Precedence is: the folder name if it holds a known key, then the first mod matched in a .big
   * name, then the folder name if loose rules exist, then null. Example: folder "Games" holding
   * "rotr_maps.big" gives "Rise of the Reds". An unlistable folder returns null even if it is
   * named "Contra".
   */
  public static String detectModName(String gameRootPath) {
    if (gameRootPath == null) return null;
    java.io.File dir = new java.io.File(gameRootPath);
    String folder = !dir.getName().isEmpty() ? dir.getName() : gameRootPath;
    String folderLower = folder.toLowerCase(Locale.ROOT);
    String[] children = dir.list();
    if (children == null) return null;
    boolean looseRules = false;
    String bigMod = null;
    for (String f : children) {
      String fl = f.toLowerCase(Locale.ROOT);
      if (fl.endsWith(".big")) {
        // A .big name starting with "!", or a Data folder holding an INI directory, counts as
        // loose rule files.
        if (fl.startsWith("!")) looseRules = true;
        for (String[] m : knownMods)
          if (bigMod == null && fl.contains(m[0])) bigMod = m[1];
      } else if (fl.equals("data")) {
        if (new java.io.File(dir, f + "/INI").isDirectory()) looseRules = true;
      }
    }
    for (String[] m : knownMods) if (folderLower.contains(m[0])) return folder;
    if (bigMod != null) return bigMod;
    if (looseRules) return folder;
    return null;
  }

  public static ArrayList<java.io.File> getStorageRoots(Context ctx) {
    // The LinkedHashSet drops duplicate roots and keeps the primary storage first.
    java.util.Set<String> seen = new java.util.LinkedHashSet<>();
    java.io.File primary = android.os.Environment.getExternalStorageDirectory();
    if (primary != null) seen.add(primary.getPath());
    try {
      java.io.File[] dirs = ctx.getExternalFilesDirs(null);
      for (java.io.File d : dirs) {
        if (d == null) continue;
        String path = d.getPath();
        // An app files directory is cut back to the root of its volume; cut > 0 requires a
        // non-empty prefix.
        int cut = path.indexOf("/Android/data/");
        if (cut > 0) seen.add(path.substring(0, cut));
      }
    } catch (Exception ignored) {
    }
    ArrayList<java.io.File> out = new ArrayList<>();
    for (String s : seen) {
      java.io.File d = new java.io.File(s);
      if (d.isDirectory()) out.add(d);
    }
    return out;
  }

  public static ScanResult scanForGameFiles(Context ctx) {
    final int SCAN_NODE_LIMIT = 15000;
    final long SCAN_TIME_LIMIT_MS = 9000;
    ScanResult r = new ScanResult();
    long t0 = System.currentTimeMillis();

    for (java.io.File root : getStorageRoots(ctx)) r.searchRoots.add(root.getPath());

    // depthQ runs in step with queue, so each add and poll must be paired.
    ArrayDeque<java.io.File> queue = new ArrayDeque<>();
    ArrayDeque<Integer> depthQ = new ArrayDeque<>();
    for (String root : r.searchRoots) {
      queue.add(new java.io.File(root));
      depthQ.add(0);
    }

    while (!queue.isEmpty()) {
      // The limits are checked before each directory. Hitting either one keeps what has been found
      // so far.
      if (r.scannedCount >= SCAN_NODE_LIMIT || System.currentTimeMillis() - t0 > SCAN_TIME_LIMIT_MS) {
        r.limitReached = true;
        break;
      }
      java.io.File dir = queue.poll();
      int depth = depthQ.poll();
      String[] childNames = dir.list();
      // Every polled directory counts, including unreadable ones.
      r.scannedCount++;
      if (childNames == null) continue;

      HashSet<String> childSet = new HashSet<>();
      for (String n : childNames) childSet.add(n.toLowerCase(Locale.ROOT));

      boolean reqOk = childSet.containsAll(Arrays.asList(requiredFiles));
      boolean hasWeatherIni = false;
      // inizh.big qualifies on its own. For ini.big, the child name with its real case is found so
      // the file can be opened for LicenseActivity.hasWeatherIni.
      if (childSet.contains("inizh.big")) {
        hasWeatherIni = true;
      } else if (childSet.contains("ini.big")) {
        for (String n : childNames) {
          if (n.equalsIgnoreCase("INI.big")) {
            hasWeatherIni = LicenseActivity.hasWeatherIni(new java.io.File(dir, n));
            break;
          }
        }
      }
      boolean hasIni = hasWeatherIni;

      // A folder with the INI archive is an install. It is recorded only while fewer than eight
      // are stored, added to completePaths if all three required files are also present, and never
      // descended into.
      if (hasIni) {
        if (r.iniPaths.size() < 8) {
          r.iniPaths.add(dir.getPath());
          if (reqOk) r.completePaths.add(dir.getPath());
        }
        continue; // don't go deeper into a game folder
      }
      // The required files without the INI archive make a partial install, which is also not
      // descended into.
      if (reqOk) {
        if (r.partialPaths.size() < 8) r.partialPaths.add(dir.getPath());
        continue;
      }

      // Directories vs possible archives
      for (String name : childNames) {
        if (name.startsWith(".")) continue;
        String nl = name.toLowerCase(Locale.ROOT);
        int dot = nl.lastIndexOf('.');
        // A name without a dot gets an empty extension and is treated as archive-like;
        // "game.download" gives "download".
        String ext = dot > 0 ? nl.substring(dot + 1) : "";
        boolean knownArchive = ext.equals("zip") || ext.equals("rar") || ext.equals("7z");
        boolean archiveish =
            knownArchive || ext.equals("bin") || ext.isEmpty() || ext.equals("download");
        if (archiveish) {
          java.io.File fp = new java.io.File(dir, name);
          long fsize = fp.length();
          // A file is a candidate if its name matches or its size exceeds 300 MiB, which is
          // 314,572,800 bytes.
          if (r.archivePaths.size() < 8
              && (modNamePattern.matcher(name).matches() || fsize > 300L * 1024 * 1024)) {
            // Sniff the archive type from its magic bytes.
            byte[] bytes = new byte[6];
            String type = null;
            int read;
            try (RandomAccessFile raf = new RandomAccessFile(fp, "r")) {
              read = raf.read(bytes);
            } catch (Exception ignored) {
              read = -1;
            }
            // The first six bytes are compared with each format's signature. With fewer bytes
            // read, or no match, type stays null and nothing is recorded.
            if (read >= 6) {
              if (bytes[0] == 0x50 && bytes[1] == 0x4B && bytes[2] == 0x03 && bytes[3] == 0x04)
                type = "zip";
              else if (bytes[0] == 0x52
                  && bytes[1] == 0x61
                  && bytes[2] == 0x72
                  && bytes[3] == 0x21
                  && bytes[4] == 0x1A
                  && bytes[5] == 0x07) type = "rar";
              else if (bytes[0] == 0x37
                  && bytes[1] == 0x7A
                  && (bytes[2] & 0xFF) == 0xBC
                  && (bytes[3] & 0xFF) == 0xAF
                  && bytes[4] == 0x27
                  && bytes[5] == 0x1C) type = "7z";
            }
            // The three archive lists are appended together, so they stay index-aligned.
            if (type != null) {
              r.archivePaths.add(fp.getPath());
              r.archiveSizes.add(fsize);
              r.archiveTypes.add(type);
            }
          }
          // Known archive extensions and regular files stop here. An extensionless, .bin or
          // .download directory can still be queued.
          if (knownArchive || fp.isFile()) continue;
        }
        if (archiveExtensions.contains(ext)) continue;
        // Directories at depth 7 queue no children, so the walk reaches at most seven levels below
        // a root.
        if (depth >= 7) continue;
        // Only the top-level Android folder of each root is skipped.
        if (depth == 0 && nl.equals("android")) continue;
        java.io.File sub = new java.io.File(dir, name);
        if (sub.isDirectory()) {
          queue.add(sub);
          depthQ.add(depth + 1);
        }
      }
    }
    // Elapsed time is recorded even when a limit cut the scan short.
    r.elapsedMillis = System.currentTimeMillis() - t0;
    return r;
  }

}
