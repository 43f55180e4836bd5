/*
 * Finds mod folders nested under up to two game roots. It walks each top-level subfolder
 * breadth-first and collects BIG archives whose table of contents has an entry under data\ini\.
 * findMods checks the two roots and drops duplicates. It then scans the Zero Hour root with the
 * content root excluded, and the content root with the Zero Hour root excluded. Both scans share
 * one start time and one folder counter, so the limits cover the whole run. Each top-level folder
 * with at least one hit becomes a ModCandidate, and appendReport turns the list into a text
 * report.
 */
package com.obtebex.zerohour.license;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

// Ищет вложенные моды: папки, в которых есть BIG-архив с файлом из data\ini\.
// Обход ограничен числом папок (4000), временем (2,5 с) и глубиной (6).
public abstract class ModScanner {
    /**
     * A folder counts as a base game folder only when all three names appear in its lowercased
     * listing.
     */
    public static final String[] requiredBigFiles = new String[]{"terrain.big", "textures.big", "w3d.big"};
    // Папки с такими именами не помечаются как выносимые.
    public static final HashSet<String> gameFolderNames = new HashSet<String>(Arrays.asList("data", "window", "maps", "art", "movies", "launcher", "mss", "fonts", "plugins", "easyanticheat", "userdata", "_redist", "redist"));
    // Записи с такими расширениями не обходятся как подпапки.
    public static final HashSet<String> archiveExtensions = new HashSet<String>(Arrays.asList("big", "ctr", "tga", "dds", "w3d", "ini", "wav", "mp3", "bik", "str", "csf", "map", "scb", "txt", "dll", "exe", "ico", "bmp", "jpg", "png", "dat", "log", "wnd", "cfg", "bak", "zip", "rar", "7z", "pdf", "html", "url"));

    /**
     * Each candidate gets a header line with its folder path, then at most 12 entry lines. With 15
     * entries the last line reads … ещё 3.
     */
    public static void appendReport(StringBuilder sb, ArrayList<ModCandidate> candidates) {
        for (ModCandidate candidate : candidates) {
			ArrayList<String> entries = candidate.entries;
            sb.append(candidate.inGenerals ? "вложенный мод в Generals: " : "вложенный мод в папке игры: ");
            sb.append(candidate.folder.getPath());
            sb.append(candidate.movable ? "" : "  (папка игры — не выносим)");
            sb.append('\n');
            for (int index = 0; index < entries.size() && index < 12; ++index) {
                sb.append("  ");
                sb.append(entries.get(index));
                sb.append('\n');
            }
            if (entries.size() > 12) {
                sb.append("  … ещё ").append(entries.size() - 12).append('\n');
            }
        }
    }

    /**
     * A null, empty or non-directory path drops that root, and trailing slashes are stripped. If
     * both roots are the same path ignoring case, only zhBase is scanned. If neither root is
     * usable, the list comes back empty.
     */
    public static ArrayList<ModCandidate> findMods(String zhBasePath, String contentBasePath) {
        ArrayList<ModCandidate> candidates = new ArrayList<ModCandidate>();
        File zhBase = zhBasePath != null && !zhBasePath.isEmpty() ? new File(zhBasePath.replaceFirst("/+$", "")) : null;
        File contentBase = contentBasePath != null && !contentBasePath.isEmpty() ? new File(contentBasePath.replaceFirst("/+$", "")) : null;
        if (!(zhBase != null && zhBase.isDirectory())) {
            zhBase = null;
        }
        if (!(contentBase != null && contentBase.isDirectory())) {
            contentBase = null;
        }
        if (contentBase != null && zhBase != null && contentBase.getAbsolutePath().replaceFirst("/+$", "").equalsIgnoreCase(zhBase.getAbsolutePath().replaceFirst("/+$", ""))) {
            contentBase = null;
        }
        long startedAt = System.currentTimeMillis();
        // This is a one-element array so every scanDirectory call increments the same count. If
        // the first scan uses up the limits, the second scan adds no candidates.
        int[] budget = new int[]{0};
        if (zhBase != null) {
            ModScanner.scanDirectory(zhBase, contentBase, false, candidates, startedAt, budget);
        }
        if (contentBase != null) {
            ModScanner.scanDirectory(contentBase, zhBase, true, candidates, startedAt, budget);
        }
        return candidates;
    }

    // Проверяет, есть ли в оглавлении BIG-архива файл из data\ini\. Читаются только заголовок и оглавление.
    public static boolean hasIniEntry(File bigFile) {
        try {
            // The 64 KiB buffer matters because each entry name is read one byte at a time.
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(bigFile), 65536));
            try {
                byte[] magic3 = new byte[4];
                in.readFully(magic3);
                // Only three of the four header bytes are compared. A mismatch closes the stream
                // and ends at the final return false.
                if (magic3[0] == 66 && magic3[1] == 73 && magic3[2] == 71) {
                    // The header is read as one skipped int, the entry count, and another skipped
                    // int, all big-endian as DataInputStream reads them.
                    in.readInt();
                    int entryCount = in.readInt();
                    in.readInt();
                    if (entryCount < 0 || entryCount > 500000) {
                        return false; // неправдоподобное число записей — порченый файл
                    }
                    StringBuilder scratch = new StringBuilder();
                    // Each entry is two skipped ints and then a name ending at a zero byte. read()
                    // returning -1 also ends the name, and the next readInt then throws
                    // EOFException.
                    for (int index = 0; index < entryCount; ++index) {
                        in.readInt();
                        in.readInt();
                        scratch.setLength(0);
                        int value;
                        while ((value = in.read()) > 0) {
                            scratch.append((char)value);
                        }
                        // Slashes become backslashes and the name is lowercased, so
                        // Data/INI/Object.ini matches the prefix.
                        String entryName = scratch.toString().replace('/', '\\').toLowerCase(Locale.ROOT);
                        if (entryName.startsWith("data\\ini\\")) {
                            return true;
                        }
                    }
                    return false;
                }
            } finally {
                in.close();
            }
        } catch (IOException itemsNotInModeRar) {
            return false;
        }
        return false;
    }

    /**
     * Compares absolute paths ignoring case, after removing trailing slashes.
     */
    public static boolean isSamePath(File first, File second) {
        return first.getAbsolutePath().replaceFirst("/+$", "").equalsIgnoreCase(second.getAbsolutePath().replaceFirst("/+$", ""));
    }

    public static boolean isSameOrInside(File child, File parent) {
        String childPath = child.getAbsolutePath().replaceFirst("/+$", "").toLowerCase(Locale.ROOT);
        String parentPath = parent.getAbsolutePath().replaceFirst("/+$", "").toLowerCase(Locale.ROOT);
        // The added slash keeps a sibling such as /games/mod2 from counting as inside /games/mod.
        return childPath.equals(parentPath) || childPath.startsWith(parentPath + "/");
    }

    public static void scanDirectory(File base, File excludePath, boolean isDefault, ArrayList<ModCandidate> candidates, long startedAt, int[] budget) {
        File[] files = base.listFiles();
        if (files == null) {
            return;
        }
        // Sorting with FileNameComparator mode 5 sets which top-level folders are reached before
        // the limits stop the walk.
        Arrays.sort(files, new FileNameComparator((byte)5));
        for (File dir : files) {
            if (!dir.isDirectory() || excludePath != null && ModScanner.isSamePath(dir, excludePath)) continue;
            ModCandidate candidate = new ModCandidate(base, dir, isDefault, excludePath);
            // queue and depths are added to and polled in step, so each folder stays paired with
            // its depth. The top folder starts at depth 1.
            ArrayDeque<File> queue = new ArrayDeque<File>();
            ArrayDeque<Integer> depths = new ArrayDeque<Integer>();
            queue.add(dir);
            depths.add(1);
            // The limits are checked before each folder. A scan cut short keeps the entries
            // already found, and later top-level folders get a candidate but visit nothing.
            while (!queue.isEmpty() && budget[0] < 4000 && System.currentTimeMillis() - startedAt <= 2500L) {
                File current = (File)queue.poll();
                int depth = (Integer) depths.poll();
                // The count includes folders whose listing fails.
                ++budget[0];
                String[] children = current.list();
                if (children == null) continue;
                // Lowercasing makes the base game folder test ignore case.
                HashSet dirLow = new HashSet();
                for (String childName : children) {
                    dirLow.add(childName.toLowerCase(Locale.ROOT));
                }
                // Если в папке есть terrain/textures/w3d.big, но нет inizh.big, её BIG-файлы не учитываются.
				boolean baseGameFolder = dirLow.containsAll(Arrays.asList(requiredBigFiles)) && !dirLow.contains("inizh.big");
                for (String fileName : children) {
                    int dotIndex = fileName.toLowerCase(Locale.ROOT).lastIndexOf(46);
                    String ext = dotIndex > 0 ? fileName.toLowerCase(Locale.ROOT).substring(dotIndex + 1) : "";
                    File childFile = new File(current, fileName);
                    if (ext.equals("big")) {
                        // Для отчёта путь BIG-файла берём относительно базовой папки.
						String basePath = base.getAbsolutePath().replaceFirst("/+$", "");
						String absolutePath = childFile.getAbsolutePath();
                        int basePathLength = basePath.length();
                        // The base prefix is removed only when the path is longer than base plus
                        // one separator. Otherwise the absolute path is kept.
                        if (absolutePath.length() > basePathLength + 1 && absolutePath.regionMatches(true, 0, basePath, 0, basePathLength)) {
                            absolutePath = absolutePath.substring( basePathLength + 1);
                        }
                        // An entry is recorded only when the folder is not a base game folder, the
                        // path does not end in data/ini/inizh.big, and hasIniEntry finds an ini
                        // entry. hasIniEntry is tested last, so the file is opened only after the
                        // cheaper checks pass.
                        if (!(baseGameFolder || absolutePath.replace('\\', '/').toLowerCase(Locale.ROOT).endsWith("data/ini/inizh.big") || !ModScanner.hasIniEntry(childFile))) {
                            candidate.entries.add(absolutePath);
                        }
                        continue;
                    }
                    // Остальное: спускаемся в подпапки, кроме записей с известными расширениями, до глубины 6.
                    if (archiveExtensions.contains(ext) || depth >= 6 || !childFile.isDirectory() || excludePath != null && ModScanner.isSamePath(childFile, excludePath)) continue;
                    queue.add(childFile);
                    depths.add(depth + 1);
                }
            }
            if (!candidate.entries.isEmpty()) {
                String folderName = dir.getName().toLowerCase(Locale.ROOT);
                // A folder is also not movable when the excluded other root is the folder itself
                // or lies inside it.
                candidate.movable = !gameFolderNames.contains(folderName) && (excludePath == null || !ModScanner.isSameOrInside(excludePath, dir));
                candidates.add(candidate);
            }
        }
    }

}
