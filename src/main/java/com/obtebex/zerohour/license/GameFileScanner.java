package com.obtebex.zerohour.license;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * Статические проверки файлов игры: *.big-архивы, INI-файлы, подпапки
 * каталога установки и циклы между папками.
 */
public abstract class GameFileScanner
{

	/** Файл-маркер community-патча с модами */
	public static final File communityPatchWithModsFile =
		new File(Environment.getExternalStorageDirectory(),
			"Generals/Command and Conquer Generals Zero Hour Data/gx_community_patch_with_mods.txt");
	/** Базовый архив → запись, по которой его содержимое ищется в других архивах */
	public static final String[][] archiveProbes =
	{
		{"WindowZH.big", "window\\menus\\challengemenu.wnd"},
		{"W3DZH.big", "art\\w3d\\abbarracks_ac.w3d"},
		{"TexturesZH.big", "art\\textures\\abbarracks.dds"},
		{"TerrainZH.big", "art\\terrain\\ptblossom01.tga"}
	};
	/** Имена .ini, которые считаются известными в корне каталога INI */
	public static final HashSet<String> iniFileNames =
		new HashSet<>(Arrays.asList("weapon.ini", "commandset.ini", "commandbutton.ini",
			"upgrade.ini", "science.ini", "specialpower.ini", "objectcreationlist.ini",
			"locomotor.ini", "armor.ini", "playertemplate.ini"));
	/** Семейства паков: префиксы имён, по которым семейство опознаётся → тома, которые должны быть на месте */
	public static final String[][][] patchArchives =
	{
		{{"!!contra009final_patch", "!!!contra009final_patch", "!!!!contra009final_patch"},
		 {"!Contra009Final.big"}},
		{{"!raptorini.big", "!!!!raptorart.big", "!!!!raptordata.big"},
		 {"!RaptorINI.big", "!!!!RaptorArt.big", "!!!!RaptorData.big"}}
	};

	/**
	 * @return имя INI.big, если в каталоге есть и INI.big, и INIZH.big; иначе null
	 */
	public static String findIniArchive(String gameDir)
	{
		// A null result means an empty path or an unreadable directory, and every caller treats it
		// as "nothing found".
		String[] files = listSortedFiles(gameDir);
		if(files == null) return null;
		String ini = null;
		boolean zh = false;
		for(String f : files)
		{
			// Matching ignores case, but the name is returned as it is spelled on disk, so callers
			// can open it on a case-sensitive filesystem.
			if(f.equalsIgnoreCase("INI.big")) ini = f;
			else if(f.equalsIgnoreCase("INIZH.big")) zh = true;
		}
		// INI.big alone is not reported: INIZH.big must be present too.
		return (zh ? ini : null);
	}

	/**
	 * @return ожидаемый размер BIG-архива: длина файла, если она совпадает с размером
	 * из заголовка, иначе максимум конца записей по индексу; Long.MAX_VALUE, если индекс
	 * оборван; 0 для не-BIG файла, ошибки чтения или неразумного числа записей
	 */
	public static long getValidBigSize(File f)
	{
		long len = f.length();
		try(DataInputStream ds = new DataInputStream(new BufferedInputStream(new FileInputStream(f), 1 << 16)))
		{
			byte[] mAgic = new byte[4];
			ds.readFully(mAgic);
			if(mAgic[0] != 'B' || mAgic[1] != 'I' || mAgic[2] != 'G') return 0;
			// Only this field is little-endian; the count and all index fields are read
			// big-endian. Example: bytes 00 10 00 00 give 4096. The mask keeps sizes above 2 GiB
			// positive.
			long declared = Integer.reverseBytes(ds.readInt()) & 0xFFFFFFFFL; // размер архива, little-endian
			int cnt = ds.readInt();
			// Skips the fourth header word; the header is 16 bytes in all, which is the starting
			// value of valid.
			ds.readInt();
			// When the length matches the header size, the index is not walked.
			if(declared == len) return len;
			// Caps the loop on a corrupt count. Returning 0 here means findTruncatedBigs does not
			// report the file.
			if(cnt < 0 || cnt > 500_000) return 0;
			long valid = 16; // заголовок
			for(int i=0; i < cnt; ++i)
			{
				// Each entry holds an offset and then a size, both unsigned, and the file must
				// reach offset+size. Example: offset 1000 and size 500 need at least 1500 bytes.
				valid = Math.max(valid, (ds.readInt() & 0xFFFFFFFFL) + (ds.readInt() & 0xFFFFFFFFL));
				int c;
				// The name ends with a zero byte; the loop consumes it.
				do { c = ds.read(); } while(c > 0);
				// read() gives -1 at end of file.
				if(c < 0) return Long.MAX_VALUE; // имя записи оборвано концом файла
			}
			return valid;
		}
		catch(EOFException eof) { return Long.MAX_VALUE; } // индекс оборван посреди чтения
		catch(IOException ioe) { return 0; }
	}

	/**
	 * @return имена *.big-файлов, которые пусты или короче размера по своему индексу
	 */
	public static ArrayList<String> findTruncatedBigs(String gameDir)
	{
		ArrayList<String> truncated = new ArrayList<>();
		String[] files = listSortedFiles(gameDir);
		if(files == null) return truncated;
		for(String f : files)
		{
			if(!f.toLowerCase(Locale.ROOT).endsWith(".big")) continue;
			File fc = new File(gameDir, f);
			if(!fc.isFile()) continue;
			// Zero-length files are reported directly. Non-BIG files give 0 and are never
			// reported.
			if(fc.length() == 0 || getValidBigSize(fc) > fc.length()) truncated.add(f);
		}
		return truncated;
	}

	/**
	 * Линейный поиск подкаталога по имени без учёта регистра.
	 */
	public static File findSubdirectory(File parent, String name)
	{
		// A null parent gives null, so findIniDir can chain lookups without checks.
		File[] files = (parent == null ? null : parent.listFiles());
		if(files != null)
		{
			for(File f : files)
			{
				if(f.isDirectory() && f.getName().equalsIgnoreCase(name)) return f;
			}
		}
		return null;
	}

	/**
	 * Только при наличии {@link #communityPatchWithModsFile}: первый *.big, кроме INI.big и INIZH.big,
	 * в котором {@link ModScanner#hasIniEntry} находит ini-записи.
	 * @return имя архива или null
	 */
	public static String findModRulesArchive(String gameDir)
	{
		// Without the marker file, no archive is opened.
		if(!communityPatchWithModsFile.isFile()) return null;
		String[] files = listSortedFiles(gameDir);
		if(files == null) return null;
		for(String f : files)
		{
			String lf = f.toLowerCase(Locale.ROOT);
			if(!lf.endsWith(".big")) continue;
			// Base INI archives are skipped so that only extra archives can match.
			if(lf.equals("inizh.big") || lf.equals("ini.big")) continue;
			if(ModScanner.hasIniEntry(new File(gameDir, f))) return f;
		}
		return null;
	}

	/**
	 * Рекурсивный обход каталога INI (до глубины 3): считает .ini-файлы в heavy[0] и
	 * выставляет probableWinWin[0], если встретился .ini из ветки Object либо известное
	 * имя из {@link #iniFileNames} в корне.
	 */
	public static void scanIniFiles(File dir, int depth, boolean concates, int[] heavy, boolean[] probableWinWin)
	{
		File[] sub = dir.listFiles();
		// Depth 0 is the directory passed in. Directories at depths 0 to 3 are listed, and a call
		// at depth 4 returns without listing.
		if(sub != null && depth <= 3) for(File i : sub)
		{
			String nm = i.getName().toLowerCase(Locale.ROOT);
			// Only a folder named "object" directly under the root sets the flag, and all its
			// descendants inherit it.
			if(i.isDirectory()) scanIniFiles(i, depth + 1, concates || depth == 0 && nm.equals("object"), heavy, probableWinWin);
			else if(nm.endsWith(".ini"))
			{
				heavy[0]++;
				// heavy and probableWinWin are one-element out-parameters. The flag is only ever
				// set, never cleared, so callers must initialise it.
				probableWinWin[0] |= concates || (depth == 0 && iniFileNames.contains(nm));
			}
		}
	}

	/**
	 * Поиск цикла в графе папок обходом в глубину (color: 1 — в стеке, 2 — пройден).
	 * @return имя папки, замыкающей цикл (stack тогда содержит путь до неё), иначе null
	 */
	public static String findDirectoryCycle(String node, HashMap<String, ArrayList<String>> deps, HashMap<String, Integer> color, ArrayList<String> stack)
	{
		// Colour 1 marks nodes on the current path; reaching one again closes a cycle.
		color.put(node, 1);
		stack.add(node);
		ArrayList<String> children = deps.get(node);
		if(children != null) for(String i : children)
		{
			Integer c = color.get(i);
			if(c == null)
			{
				String loop = findDirectoryCycle(i, deps, color, stack);
				// Returns without popping, so stack keeps the path and the nodes on it stay
				// coloured 1.
				if(loop != null) return loop;
			}
			else if(c == 1) return i;
		}
		// A node is popped only after all its children are done. Nodes coloured 2 are skipped on
		// later searches.
		stack.remove(stack.size() - 1);
		color.put(node, 2);
		return null;
	}

	/**
	 * Отключение файла переименованием в name.off (или name.off2 … name.off19, если занято).
	 * @return новый путь или null, если переименование не удалось
	 */
	public static File disableFile(String dir, String name)
	{
		File src = new File(dir, name);
		File dst = new File(dir, name + ".off");
		// Tries .off, then .off2 through .off19. If all of them exist, nothing is renamed and null
		// is returned.
		for(int n=2; dst.exists() && n<20; ++n) dst = new File(dir, name + ".off" + n);
		try { return (dst.exists() ? null : src.renameTo(dst) ? dst : null); }
		catch(SecurityException se) { return null; }
	}

	/**
	 * Поиск записей архива по имени в нижнем регистре с обратными слэшами;
	 * ранний выход, как только найдены все.
	 * @return подмножество wanted, найденное в архиве
	 */
	public static HashSet<String> findMatchingEntries(File big, HashSet<String> wanted)
	{
		HashSet<String> found = new HashSet<>();
		try(DataInputStream ds = new DataInputStream(new BufferedInputStream(new FileInputStream(big), 1 << 16)))
		{
			byte[] mAgic = new byte[4];
			ds.readFully(mAgic);
			if(mAgic[0] != 'B' || mAgic[1] != 'I' || mAgic[2] != 'G') return found;
			ds.readInt();
			int cnt = ds.readInt();
			ds.readInt();
			if(cnt < 0 || cnt > 500_000) return found;
			StringBuilder name = new StringBuilder();
			// found only ever holds members of wanted, so equal sizes mean everything was found
			// and the loop stops early.
			for(int i=0; i<cnt && found.size() < wanted.size(); ++i)
			{
				ds.readInt();
				ds.readInt();
				name.setLength(0);
				// Each byte becomes one char.
				for(int c = ds.read(); c > 0; c = ds.read()) name.append((char)c);
				// Keys are normalised to lower case with backslashes, matching the form of the
				// names callers pass in.
				String key = name.toString().replace('/', '\\').toLowerCase(Locale.ROOT);
				if(wanted.contains(key)) found.add(key);
			}
		}
		catch(IOException ioe) { /* нечитаемый архив — возвращаем найденное */ }
		return found;
	}

	/**
	 * Архивы с "hotkey" в имени, содержащие commandbutton.ini, за которыми в порядке
	 * сортировки (до INIZH.big/INI.big) следует архив с commandset.ini.
	 * @return имена таких hotkey-архивов
	 */
	public static ArrayList<String> findConflictingHotkeyArchives(String gameDir)
	{
		ArrayList<String> conflicting = new ArrayList<>();
		String[] files = listSortedFiles(gameDir);
		if(files == null) return conflicting;
		ArrayList<String> bigs = new ArrayList<>();
		boolean hasHK = false;
		for(String f : files)
		{
			String lf = f.toLowerCase(Locale.ROOT);
			if(lf.endsWith(".big"))
			{
				bigs.add(f);
				hasHK |= lf.contains("hotkey");
			}
		}
		if(!hasHK) return conflicting;
		// The scan below depends on the order FileNameComparator gives with mode 2.
		bigs.sort(new FileNameComparator((byte) 2));
		ArrayList<String> pendingHK = new ArrayList<>();
		for(String f : bigs)
		{
			String lf = f.toLowerCase(Locale.ROOT);
			// Archives sorted at or after the base INI archives are not examined.
			if(lf.equals("inizh.big") || lf.equals("ini.big")) break;
			if(lf.contains("hotkey"))
			{
				// A hotkey archive counts only if it holds commandbutton.ini; it then waits for a
				// later archive that holds commandset.ini.
				if(!findMatchingEntries(new File(gameDir, f), new HashSet<>(Arrays.asList("data\\ini\\commandbutton.ini"))).isEmpty()) pendingHK.add(f);
				continue;
			}
			// не-hotkey архив с commandset.ini перекрывает предшествующие hotkey-архивы
			if(!pendingHK.isEmpty() && !findMatchingEntries(new File(gameDir, f), new HashSet<>(Arrays.asList("data\\ini\\commandset.ini"))).isEmpty())
			{
				// A hotkey archive with no later commandset.ini archive is never reported.
				conflicting.addAll(pendingHK);
				pendingHK.clear();
			}
		}
		return conflicting;
	}

	/**
	 * @return имена файлов каталога, отсортированные без учёта регистра, или null
	 *     для пустого пути или ошибки чтения каталога
	 */
	public static String[] listSortedFiles(String installDir)
	{
		if(installDir == null || installDir.isEmpty()) return null;
		String[] files = new File(installDir).list();
		// Sorting makes results independent of the filesystem's listing order.
		if(files != null) Arrays.sort(files, String.CASE_INSENSITIVE_ORDER);
		return files;
	}

	/**
	 * Базовые архивы из {@link #archiveProbes}, которых нет в каталоге и чьё
	 * содержимое не найдено ни в одном другом *.big.
	 * @return имена недостающих архивов
	 */
	public static ArrayList<String> findMissingBaseArchives(String installDir)
	{
		ArrayList<String> missing = new ArrayList<>();
		String[] bigs = listSortedFiles(installDir);
		if(bigs == null) return missing;
		HashSet<String> have = new HashSet<>();
		for(String f : bigs) have.add(f.toLowerCase(Locale.ROOT));
		ArrayList<String[]> pending = new ArrayList<>();
		for(String[] probe : archiveProbes)
		{
			if(!have.contains(probe[0].toLowerCase(Locale.ROOT))) pending.add(probe);
		}
		if(pending.isEmpty()) return missing;
		HashSet<String> entries = new HashSet<>();
		// Probe entries are already lower case with backslashes, the key form findMatchingEntries
		// uses.
		for(String[] probe : pending) entries.add(probe[1]);
		for(String f : bigs)
		{
			if(entries.isEmpty()) break;
			// Each archive is searched only for entries not yet found.
			if(f.toLowerCase(Locale.ROOT).endsWith(".big")) entries.removeAll(findMatchingEntries(new File(installDir, f), entries));
		}
		// A base archive is missing only if its probe entry turns up in no *.big.
		for(String[] probe : pending) if(entries.contains(probe[1])) missing.add(probe[0]);
		return missing;
	}

	/**
	 * Для каждого семейства из {@link #patchArchives}, опознанного по префиксу имени
	 * *.big, — тома семейства, которых нет в каталоге.
	 * @return имена недостающих томов
	 */
	public static ArrayList<String> findMissingPatchVolumes(String gameDir)
	{
		ArrayList<String> missing = new ArrayList<>();
		String[] files = listSortedFiles(gameDir);
		if(files == null) return missing;
		HashSet<String> have = new HashSet<>();
		for(String f : files) have.add(f.toLowerCase(Locale.ROOT));
		for(String[][] family : patchArchives)
		{
			boolean present = false;
			// have holds lower-cased names, so prefixes in family[0] must be lower case. family[1]
			// is lower-cased for the lookup and reported as written.
			for(String f : have)
			{
				for(String prefix : family[0]) present |= f.endsWith(".big") && f.startsWith(prefix);
			}
			if(present)
			{
				for(String volume : family[1])
				{
					if(!have.contains(volume.toLowerCase(Locale.ROOT))) missing.add(volume);
				}
			}
		}
		return missing;
	}

	/**
	 * @return каталог INI внутри Data (путь может указывать и на сам Data) или null
	 */
	public static File findIniDir(String gameDir)
	{
		if(gameDir == null || gameDir.isEmpty()) return null;
		File dir = new File(gameDir);
		// The path may point at Data itself. A missing Data folder gives null through
		// findSubdirectory(null, ...).
		if(dir.getName().equalsIgnoreCase("Data")) return findSubdirectory(dir, "INI");
		return findSubdirectory(findSubdirectory(dir, "Data"), "INI");
	}

	/**
	 * Описание вложенности папок: Zero Hour совпадает с папкой Generals или лежит внутри неё,
	 * либо подпапки Generals ссылаются друг на друга по кругу.
	 * @return текст для пользователя или null, если проблем нет
	 */
	public static String findFolderLoop(String generalsDir, String zeroHourDir)
	{
		String nested = null;
		if(generalsDir != null && !generalsDir.isEmpty() && zeroHourDir != null && !zeroHourDir.isEmpty())
		{
			try
			{
				// Canonical paths resolve symlinks and "..", so different spellings of one folder
				// compare equal.
				String outer = new File(generalsDir).getCanonicalPath();
				String inner = new File(zeroHourDir).getCanonicalPath();
				// The trailing separator keeps a sibling from matching. Example: /a/G2 does not
				// start with /a/G/.
				String prefix = outer + File.separator;
				if(inner.equalsIgnoreCase(outer))
					nested = "Generals \u0438 Zero Hour \u2014 \u043e\u0434\u043d\u0430 \u043f\u0430\u043f\u043a\u0430";
				else if(inner.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT)))
					nested = "Zero Hour \u2192 " + inner.substring(prefix.length()).replace(File.separatorChar, '/') + " (Generals)";
			}
			catch(IOException ioe) { nested = null; }
		}
		if(nested != null) return nested;
		File[] dirs = (generalsDir == null || generalsDir.isEmpty()) ? null : new File(generalsDir).listFiles();
		if(dirs == null) return null;
		// имя в нижнем регистре → исходное имя подпапки
		HashMap<String, String> names = new HashMap<>();
		for(File f : dirs)
		{
			// The cap of 2000 bounds the listing below. Keys are lower case, so folders differing
			// only in case collapse into one.
			if(f.isDirectory() && names.size() < 2000) names.put(f.getName().toLowerCase(Locale.ROOT), f.getName());
		}
		if(names.isEmpty()) return null;
		HashMap<String, ArrayList<String>> deps = new HashMap<>();
		for(String key : names.keySet())
		{
			ArrayList<String> children = new ArrayList<>();
			// Only links between top-level subfolders are kept: a child counts as an edge when it
			// has the same name as another top-level folder.
			File[] sub = new File(generalsDir, names.get(key)).listFiles();
			if(sub != null)
			{
				for(File f : sub)
				{
					String lf = f.getName().toLowerCase(Locale.ROOT);
					if(f.isDirectory() && names.containsKey(lf) && !children.contains(lf)) children.add(lf);
				}
			}
			deps.put(key, children);
		}
		HashMap<String, Integer> color = new HashMap<>();
		for(String key : names.keySet())
		{
			// Nodes explored in an earlier search are skipped, and each search gets a fresh stack.
			if(color.containsKey(key)) continue;
			ArrayList<String> stack = new ArrayList<>();
			String loop = findDirectoryCycle(key, deps, color, stack);
			if(loop != null)
			{
				StringBuilder sb = new StringBuilder();
				// The cycle is the stack tail starting at loop's first occurrence. Example: stack
				// [a, b, c] with loop b gives "b → c → b", using the original names.
				for(int i = stack.indexOf(loop); i < stack.size(); i++)
				{
					sb.append(names.get(stack.get(i)));
					sb.append(" \u2192 ");
				}
				return sb.append(names.get(loop)).toString();
			}
		}
		return null;
	}
}
