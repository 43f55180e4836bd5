/*
 * Exercises, on real temporary folders, the checks that setup runs over a game folder.
 * LicenseActivity.extractArchive is checked for archive extraction, and GameFileScanner for folder
 * loops, missing patch volumes and hotkey archive conflicts. ModScanner2 is checked for mod naming
 * and LicenseActivity.detectInstall for install detection. The big and zip helpers write only
 * enough bytes for these readers to see entry names. The install test walks through one preference
 * state after another in a single method, so each step inherits the folders, marker and
 * preferences that the earlier steps left.
 */
package com.obtebex.zerohour.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The rules under setup and the folder check: unzip, folder loops, patch volumes, hotkeys, mod names, install detection. */
@RunWith(RobolectricTestRunner.class)
public class FolderRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Delegates to SetupJobsTest.dir with this test's temporary root, so every folder a test makes
	 * is removed with it.
	 */
	private File dir(String path, String... files) throws Exception {
		return SetupJobsTest.dir(tmp.getRoot(), path, files);
	}

	/** A BIG archive whose index lists the given entry names. */
	private static void big(File folder, String name, String... entries) throws Exception {
		// Writes the magic, a zero int, the entry count and another zero int, then for each entry
		// two zero ints and the name ended by a zero byte; DataOutputStream writes big-endian. No
		// entry has data, so only the index names matter to the scanners.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("BIGF");
		out.writeInt(0);
		out.writeInt(entries.length);
		out.writeInt(0);
		for (String e : entries) {
			out.writeInt(0);
			out.writeInt(0);
			out.writeBytes(e);
			out.writeByte(0);
		}
		Files.write(new File(folder, name).toPath(), bytes.toByteArray());
	}

	private static void zip(File file, String... names) throws Exception {
		// Each entry's content is its own name in UTF-8, which is enough for an extracted file to
		// exist.
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(file))) {
			for (String n : names) {
				z.putNextEntry(new ZipEntry(n));
				z.write(n.getBytes(StandardCharsets.UTF_8));
				z.closeEntry();
			}
		}
	}

	@Test
	public void extractionKeepsEveryEntryInsideTheTargetFolder() throws Exception {
		LicenseActivity a = Robolectric.buildActivity(LicenseActivity.class).get();
		File parent = dir("Download");
		// Registers a million blocks, all free, for the Download folder, so any free-space check
		// before extraction finds room.
		ShadowStatFs.registerStats(parent, 1 << 20, 1 << 20, 1 << 20);
		// One top folder: it unpacks beside the archive.
		zip(new File(parent, "zh.zip"), "Zero Hour/", "Zero Hour/INIZH.big");
		// A null result means the extraction succeeded.
		assertNull(a.extractArchive(new File(parent, "zh.zip")));
		assertTrue(new File(parent, "Zero Hour/INIZH.big").isFile());
		// Mixed roots: into a folder named after the archive; names that climb out are skipped.
		zip(new File(parent, "game.zip"), "ok/INIZH.big", "../evil.txt", "a/../../evil2.txt", "../game2/x.txt", "/abs.txt");
		assertNull(a.extractArchive(new File(parent, "game.zip")));
		assertTrue(new File(parent, "game/ok/INIZH.big").isFile());
		// An absolute name loses its leading slash and lands inside the target folder instead of
		// being skipped.
		assertTrue(new File(parent, "game/abs.txt").isFile());
		assertFalse(new File(parent, "evil.txt").exists());
		assertFalse(new File(parent, "evil2.txt").exists());
		// game2 starts with the target's name "game" yet lies outside it, and nothing is written
		// there.
		assertFalse(new File(parent, "game2").exists());
		// Nothing climbs past Download into the temporary root either.
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
	}

	@Test
	public void folderLoopsAreFoundByNestingOrByCyclingSubfolders() throws Exception {
		File game = dir("Zero Hour");
		String g = game.getPath();
		// The same folder, once with a trailing slash, is still reported as one shared folder.
		assertEquals("Generals \u0438 Zero Hour \u2014 \u043e\u0434\u043d\u0430 \u043f\u0430\u043f\u043a\u0430", GameFileScanner.findFolderLoop(g, g + "/"));
		// A base folder nested inside the game folder is reported with its path relative to the
		// game folder.
		assertEquals("Zero Hour \u2192 Sub/Generals (Generals)", GameFileScanner.findFolderLoop(g, dir("Zero Hour/Sub/Generals").getPath()));
		assertNull(GameFileScanner.findFolderLoop(dir("G").getPath(), dir("G2").getPath()));
		// Separate folders, or a null game path, report no loop.
		assertNull(GameFileScanner.findFolderLoop(null, g));
		dir("Zero Hour/A/b");
		dir("Zero Hour/B/A");
		// With no base given, the subfolders are scanned: A holds b and B holds A, and the
		// reported cycle A → B → A shows that subfolder names match without regard to case.
		assertEquals("A \u2192 B \u2192 A", GameFileScanner.findFolderLoop(g, null));
	}

	@Test
	public void patchVolumesAreMissingOnlyForARecognisedFamily() throws Exception {
		// Only the patch volume is present, so the base volume of its family is reported as
		// missing.
		assertEquals(Arrays.asList("!Contra009Final.big"),
				GameFileScanner.findMissingPatchVolumes(dir("c", "!!Contra009Final_Patch2.big").getPath()));
		// The base volume exists under a different case, so nothing is missing.
		assertEquals(Collections.emptyList(),
				GameFileScanner.findMissingPatchVolumes(dir("c2", "!!Contra009Final_Patch2.big", "!contra009final.BIG").getPath()));
		// An INI volume from another family makes its two sibling volumes missing.
		assertEquals(Arrays.asList("!!!!RaptorArt.big", "!!!!RaptorData.big"),
				GameFileScanner.findMissingPatchVolumes(dir("r", "!RaptorINI.big").getPath()));
		// A .txt file with a patch name is not a volume, and a folder that does not exist gives an
		// empty list rather than an error.
		assertEquals(Collections.emptyList(),
				GameFileScanner.findMissingPatchVolumes(dir("t", "!!Contra009Final_Patch.txt").getPath()));
		assertEquals(Collections.emptyList(), GameFileScanner.findMissingPatchVolumes(new File(tmp.getRoot(), "none").getPath()));
	}

	@Test
	public void hotkeyArchivesCountOnlyWhenALaterModArchiveSetsTheCommands() throws Exception {
		File hit = dir("hit");
		// Both slash and backslash separators are recognised in entry names.
		big(hit, "!Hotkeys.big", "Data/INI/CommandButton.ini");
		big(hit, "!Mod.big", "Data\\INI\\CommandSet.ini");
		big(hit, "INIZH.big", "Data\\INI\\CommandSet.ini");
		// !Mod.big sorts after !Hotkeys.big and sets CommandSet.ini, so the hotkey archive is
		// reported.
		assertEquals(Arrays.asList("!Hotkeys.big"), GameFileScanner.findConflictingHotkeyArchives(hit.getPath()));
		File afterBase = dir("after");
		big(afterBase, "!Hotkeys.big", "Data\\INI\\CommandButton.ini");
		big(afterBase, "INIZH.big");
		big(afterBase, "ZMod.big", "Data\\INI\\CommandSet.ini");
		// A CommandSet.ini archive that sorts after INIZH.big, as ZMod.big does, does not cause a
		// conflict.
		assertEquals(Collections.emptyList(), GameFileScanner.findConflictingHotkeyArchives(afterBase.getPath()));
		File noButtons = dir("nobuttons");
		big(noButtons, "!Hotkeys.big", "Data\\INI\\Weapon.ini");
		big(noButtons, "!Mod.big", "Data\\INI\\CommandSet.ini");
		// A hotkey archive without CommandButton.ini is never reported.
		assertEquals(Collections.emptyList(), GameFileScanner.findConflictingHotkeyArchives(noButtons.getPath()));
		File modFirst = dir("modfirst");
		big(modFirst, "!!Mod.big", "Data\\INI\\CommandSet.ini");
		big(modFirst, "!Hotkeys.big", "Data\\INI\\CommandButton.ini");
		// "!!Mod.big" sorts before "!Hotkeys.big", because '!' comes before 'H', so the mod sets
		// its commands first and no conflict is reported.
		assertEquals(Collections.emptyList(), GameFileScanner.findConflictingHotkeyArchives(modFirst.getPath()));
	}

	@Test
	public void modNamesComeFromTheFolderThenArchivesThenLooseRules() throws Exception {
		String contra = dir("Contra 009", "!RaptorINI.big").getPath();
		// The folder name wins over the Raptor archive inside it; describeMod(…, true) gives the
		// Russian label.
		assertEquals("Contra 009", ModScanner2.detectModName(contra));
		assertEquals("Мод: Contra 009", ModScanner2.describeMod(contra, true));
		// A folder with a plain name falls back to the name of the recognised archive.
		assertEquals("Project Raptor", ModScanner2.detectModName(dir("ZH", "INIZH.big", "!RaptorINI.big").getPath()));
		File loose = dir("My Game", "INIZH.big");
		dir("My Game/data/INI");
		// A loose data/INI folder makes the folder's own name the mod name.
		assertEquals("My Game", ModScanner2.detectModName(loose.getPath()));
		String plain = dir("Zero Hour", "INIZH.big").getPath();
		// Only INIZH.big means no mod; a folder that does not exist gives null even when its name
		// looks like a mod, and a null path describes as not set.
		assertNull(ModScanner2.detectModName(plain));
		assertEquals("Mod: none (Zero Hour)", ModScanner2.describeMod(plain, false));
		assertNull(ModScanner2.detectModName(new File(tmp.getRoot(), "Contra gone").getPath()));
		assertEquals("Mod: not set", ModScanner2.describeMod(null, false));
	}

	@Test
	public void installDetectionReadsTheSavedFoldersTheMarkerAndGameData() throws Exception {
		ServiceHarness.launchIntent();
		Context ctx = RuntimeEnvironment.getApplication();
		SharedPreferences setup = ctx.getSharedPreferences("generalszh_setup", Context.MODE_PRIVATE);
		LicenseStatus none = LicenseActivity.detectInstall(ctx);
		// With nothing saved, storage counts as granted but no game, base or unprepared folder is
		// found.
		assertTrue(none.storageGranted);
		assertFalse(none.gameFound || none.baseFound || none.unprepared);

		// A marker on storage names the folder only when that folder holds INIZH.big or INI.big.
		File marker = new File(Environment.getExternalStorageDirectory(), ".generalszh_gamepath.txt");
		Files.write(marker.toPath(), (dir("empty").getPath() + "\n").getBytes(StandardCharsets.UTF_8));
		// The marker names a folder without game archives, so no saved path is taken from it.
		assertNull(LicenseActivity.detectInstall(ctx).savedGamePath);
		String zh = dir("Zero Hour", "INIZH.big").getPath();
		// Surrounding spaces are trimmed and only the first line is used.
		Files.write(marker.toPath(), (" " + zh + " \nold").getBytes(StandardCharsets.UTF_8));
		LicenseStatus fromMarker = LicenseActivity.detectInstall(ctx);
		assertTrue(fromMarker.pathFromMarker && fromMarker.gameFound);
		assertEquals(zh, fromMarker.gamePath);

		// Plain Generals' INI.big is refused; one holding Zero Hour's weather.ini is the game.
		File plain = dir("Generals", "Terrain.big", "Textures.big", "W3D.big");
		big(plain, "INI.big", "Data\\INI\\Weapon.ini");
		setup.edit().putString("game_path", plain.getPath()).commit();
		LicenseStatus refused = LicenseActivity.detectInstall(ctx);
		// The saved game_path now wins over the marker, which still names zh, so pathFromMarker is
		// false.
		assertTrue(refused.unprepared);
		assertFalse(refused.gameFound || refused.selfContained || refused.pathFromMarker);
		File full = dir("Full", "Terrain.big", "Textures.big", "W3D.big");
		// Lower-case "ini.BIG", forward slashes and a Default/Weather.ini entry still make the
		// folder count as a complete game.
		big(full, "ini.BIG", "Data/INI/Default/Weather.ini");
		setup.edit().putString("game_path", full.getPath()).commit();
		LicenseStatus complete = LicenseActivity.detectInstall(ctx);
		assertTrue(complete.gameFound && complete.selfContained && complete.isReady());

		// A mod folder with a separate base; then the app's own GameData when no folder qualifies.
		setup.edit().putString("game_path", zh).putString("base_generals_path", plain.getPath()).commit();
		LicenseStatus withBase = LicenseActivity.detectInstall(ctx);
		// The Generals folder that was refused alone serves as the base for the mod folder, so the
		// setup is ready but not self-contained.
		assertTrue(withBase.isReady() && !withBase.selfContained);
		File gameData = new File(ctx.getExternalFilesDir(null), "GameData");
		SetupJobsTest.dir(gameData, "", "INIZH.big");
		setup.edit().putString("game_path", dir("nothing").getPath()).remove("base_generals_path").commit();
		// game_path names an empty folder while the marker still names zh, yet the app's GameData
		// is chosen, so a saved game_path keeps the marker out.
		LicenseStatus builtIn = LicenseActivity.detectInstall(ctx);
		assertTrue(builtIn.gameFound && !builtIn.baseFound);
		assertEquals(gameData.getPath(), builtIn.gamePath);
	}
}
