/*
 * Robolectric tests that drive LicenseActivity through its launcher intent against the local
 * service stub. Each test plants folders and archives on a temporary external storage, then
 * asserts on screen text, on the next started activity and on SharedPreferences. setUp starts the
 * stub and builds the launch intent anew for each test, and tearDown stops the stub and clears the
 * statics the tests set, so no licence, API base or gate state carries over. Tests whose home
 * screen sits behind the licence add ShadowLicenseGuard through @Config and go through home.
 */
package com.obtebex.zerohour.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtebex.zerohour.stub.LicenseServiceStub;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7, 8, 9, 12, 13 and 14: setup steps, storage scan, archives, folder check, mod picker, Raptor base. */
@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest {
	/**
	 * Started anew in setUp and stopped in tearDown, which also clears the zf.api.base property
	 * the harness set.
	 */
	private LicenseServiceStub service;
	private Intent launch;
	private File sd;

	@Before
	public void setUp() throws Exception {
		// The Gate call runs before the stub and the activity are built, and Gate.reset in
		// tearDown undoes it.
		Gate.signaturePassed();
		service = ServiceHarness.start();
		launch = ServiceHarness.launchIntent();
		// Read after launchIntent has added a fresh temporary external dir, so each test's folders
		// land in a new storage root.
		sd = Environment.getExternalStorageDirectory();
	}

	@After
	public void tearDown() {
		// license is static and outlives the test, so it is cleared here even for tests that never
		// added the shadow.
		ShadowLicenseGuard.license = null;
		ServiceHarness.stop(service);
		Gate.reset();
	}

	/** A folder under storage holding the named files (not BIG archives, so none counts as cut short). */
	static File dir(File parent, String path, String... files) throws Exception {
		// Parent folders are created as needed; an empty path, as in dir(zh, "", "INI.big"),
		// writes the files straight into parent.
		File d = new File(parent, path);
		d.mkdirs();
		// Every file gets the same short text body, so the tests vary folders only by which file
		// names they hold.
		for (String f : files) Files.write(new File(d, f).toPath(), "not a BIG archive".getBytes("UTF-8"));
		return d;
	}

	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static View root(LicenseActivity a) {
		return a.getWindow().getDecorView();
	}

	private static void click(View root, String text) throws Exception {
		// The failure message carries the whole visible text of root, so a missing label shows
		// what the screen held instead.
		View v = Views.withText(root, text);
		assertNotNull(text + " in\n" + Views.text(root), v);
		v.performClick();
		// The 300 ms settle lets work started by the click post back to the main looper before the
		// caller asserts.
		StartLauncher.settle(300);
	}

	/** The TextView showing exactly this text, or null. */
	static TextView label(View v, String text) {
		// contentEquals matches the whole text, so a longer line that merely contains the name is
		// not returned. Only this view's own visibility is checked, not its parents'.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.getVisibility() == View.VISIBLE) return (TextView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// Depth-first, and the first match in child order wins.
				TextView hit = label(((ViewGroup) v).getChildAt(i), text);
				if (hit != null) return hit;
			}
		}
		return null;
	}

	/** Clicks "Use" on the scan row that shows the folder's name. */
	private static void use(View root, String name) throws Exception {
		// The label's grandparent is taken as the scan row, so "Use" is searched only inside that
		// row. A missing label throws NullPointerException here rather than failing an assertion.
		click((View) label(root, name).getParent().getParent(), "Use");
	}

	private static void assertSetup(LicenseActivity a, String action, String path) {
		// getNextStartedActivity removes the intent it returns, so consecutive assertSetup calls
		// check the activities started by consecutive clicks, in order. A null path asserts that
		// no zf_path extra was set.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("com.obtebex.zerohour.SetupActivity", i.getComponent().getClassName());
		assertEquals(action, i.getStringExtra("zf_action"));
		assertEquals(path, i.getStringExtra("zf_path"));
	}

	private LicenseActivity start() throws Exception {
		// setup() carries the activity through create, start and resume; the 2000 ms settle then
		// lets the start threads deliver the scan and the server replies.
		LicenseActivity a = Robolectric.buildActivity(LicenseActivity.class, launch).setup().get();
		StartLauncher.settle(2000);
		return a;
	}

	@Test
	public void setupStepsAskForFileAccessAndOpenTheFolderPickers() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppOpsManager ops = app.getSystemService(AppOpsManager.class);
		int uid = app.getApplicationInfo().uid;
		// MODE_ERRORED makes all-files access read as not granted, so the activity opens on the
		// setup steps (screenState 6).
		shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
		// The mistake: the game folder is the original Generals (INI.big without the Zero Hour rules).
		File plain = dir(sd, "Games/Generals", "INI.big", "Terrain.big", "Textures.big", "W3D.big");
		// The saved game folder has INI.big but no INIZH.big; the screen names it as plain
		// Generals and keeps the action button disabled.
		prefs("generalszh_setup").edit().putString("game_path", plain.getPath()).commit();
		ActivityController<LicenseActivity> c = Robolectric.buildActivity(LicenseActivity.class, launch).setup();
		LicenseActivity a = c.get();
		StartLauncher.settle(500);
		assertEquals(6, a.screenState);
		assertTrue(Views.text(root(a)).contains("Generals is the original Generals — the game won't start from it"));
		assertFalse(a.actionButton.isEnabled());

		// The first "Allow" is on the step list. The second is inside bodyContainer, and that
		// click opens the system all-files access page for this package.
		click(root(a), "Allow");
		click(a.bodyContainer, "Allow");
		Intent perm = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, perm.getAction());
		assertEquals("package:" + app.getPackageName(), perm.getDataString());

		// Access granted, a mod folder chosen, and the folder chosen before it remembered.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		File mod = dir(sd, "Mods/Contra", "INIZH.big");
		File prev = dir(sd, "Games/Zero Hour", "INIZH.big");
		prefs("generalszh_setup").edit().putString("game_path", mod.getPath()).commit();
		prefs("gzh_lic").edit().putString("prev_game", prev.getPath()).commit();
		// pause().resume() makes the activity read access and the saved paths again, so the mod
		// folder and the prev_game entry set just before show up as "Granted" and as the
		// back-to-previous line naming "Zero Hour".
		c.pause().resume();
		StartLauncher.settle(1500);
		String text = Views.text(root(a));
		assertTrue(text, text.contains("Granted"));
		assertTrue(text.contains("Or go back to the previous folder: Zero Hour"));
		// "Choose" and "Change" open the base and game pickers with no path. Going back passes the
		// remembered folder as zf_path with set_game.
		click(root(a), "Choose");
		assertSetup(a, "pick_base", null);
		click(root(a), "Change");
		assertSetup(a, "pick_game", null);
		click(root(a), "Go back to the previous folder");
		assertSetup(a, "set_game", prev.getPath());
	}

	@Test
	public void storageScanShowsFoldersToUseAndSearchesAgain() throws Exception {
		File zh = dir(sd, "Games/Zero Hour", "INIZH.big");
		File gen = dir(sd, "Games/Generals", "Terrain.big", "Textures.big", "W3D.big");
		// Not a game folder: plain Generals rules only.
		dir(sd, "Download/Old Generals", "INI.big");
		LicenseActivity a = start();
		String text = Views.text(root(a));
		assertTrue(text, text.contains("Tap Use — we'll check the folder and save it"));
		assertNull(label(root(a), "Old Generals"));
		// zh holds INIZH.big and is the only entry in iniPaths. gen holds just the three Generals
		// archives and is the only entry in partialPaths. The INI.big-only folder is in neither
		// list and gets no row.
		assertEquals(java.util.Arrays.asList(zh.getPath()), ModScanner2.scanResult.iniPaths);
		assertEquals(java.util.Arrays.asList(gen.getPath()), ModScanner2.scanResult.partialPaths);

		// "Use" on the Zero Hour row saves it as the game folder, while the Generals row is saved
		// as the base folder.
		use(root(a), "Zero Hour");
		assertSetup(a, "set_game", zh.getPath());
		use(root(a), "Generals");
		assertSetup(a, "set_base", gen.getPath());

		dir(sd, "Mods/Contra", "INIZH.big");
		// Clicked without settling so the searching message can be read before the rescan ends;
		// the Contra folder created just before must then appear.
		Views.withText(root(a), "Search again").performClick();
		assertTrue(Views.text(root(a)).contains("Looking through the storage and SD card…"));
		StartLauncher.settle(1500);
		assertNotNull(label(root(a), "Contra"));
	}

	@Test
	public void zipIsExtractedAndRarOpensInAnArchiverOrItsStorePage() throws Exception {
		File dl = dir(sd, "Download");
		File zip = new File(dl, "ZeroHour.zip");
		// Names in CP866, as old Windows archivers write them.
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip), Charset.forName("CP866"))) {
			// Entry names are written in CP866, and the Игра.big assertion after extraction checks
			// that the name comes back intact.
			z.putNextEntry(new ZipEntry("ZeroHour/INIZH.big"));
			// 9 << 20 is 9,437,184 zero bytes: the size the first space check must refuse and the
			// extracted file must match.
			z.write(new byte[9 << 20]);
			z.putNextEntry(new ZipEntry("ZeroHour/Игра.big"));
			z.closeEntry();
		}
		File rar = new File(dl, "generals-pack.download");
		// The seven bytes written here make the app call this .download file a RAR archive, as the
		// text assertion below shows.
		Files.write(rar.toPath(), new byte[] {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0});
		// 100 total, free and available blocks for Download, which the first Extract below reports
		// as too little for the 9 MiB entry.
		ShadowStatFs.registerStats(dl, 100, 100, 100);
		ActivityController<LicenseActivity> c = Robolectric.buildActivity(LicenseActivity.class, launch).setup();
		StartLauncher.settle(2000);
		LicenseActivity a = c.get();
		String text = Views.text(root(a));
		assertTrue(text, text.contains("Found the game archive, but it isn't extracted:"));
		assertTrue(text.contains("It's a RAR archive saved with a wrong extension — we'll fix that."));

		// No archiver installed: the file gets its extension and the card leads to the store page.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(root(a), "Open in an archiver");
		// The file is renamed to .rar on this click, even though no archiver opens it.
		assertTrue(new File(dl, "generals-pack.rar").isFile());
		assertTrue(Views.text(a.bodyContainer).contains("An archiver is needed"));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		click(a.bodyContainer, "Open Google Play");
		assertEquals("market://details?id=ru.zdevs.zarchiver", shadowOf(a).getNextStartedActivity().getDataString());
		c.pause().resume();
		StartLauncher.settle(1500);
		// With activity checks off, this time the VIEW intent for the renamed file is recorded
		// instead of failing.
		click(root(a), "Open in an archiver");
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.rar", view.getType());
		assertTrue(view.getDataString(), view.getDataString().endsWith("/Download/generals-pack.rar"));

		// The mistake: too little free space for the archive.
		click(root(a), "Extract");
		// The settle lets the space check run before its message is read; the size it names starts
		// with 9, from the 9 MiB entry.
		StartLauncher.settle(1000);
		assertTrue(Views.text(a.bodyContainer).contains("Not enough space: needs 9 "));
		click(a.bodyContainer, "Close");
		// 1 << 20 (1,048,576) blocks of each kind leave room, so the second Extract writes both
		// entries.
		ShadowStatFs.registerStats(dl, 1 << 20, 1 << 20, 1 << 20);
		click(root(a), "Extract");
		StartLauncher.settle(2500);
		// The entry must keep its full 9 << 20 length, not merely exist.
		assertEquals(9 << 20, new File(dl, "ZeroHour/INIZH.big").length());
		assertTrue(new File(dl, "ZeroHour/Игра.big").isFile());
		// statusMessage keeps the last progress text, which starts with "Extracting: " once
		// extraction has run.
		assertTrue(a.statusMessage, a.statusMessage.startsWith("Extracting: "));
		text = Views.text(root(a));
		assertTrue(text, text.contains("Extracted — looking for the folders"));
		assertNotNull(label(root(a), "ZeroHour"));
	}

	/** Home (behind the licence) with a game folder set; the refresh is only put off. */
	private LicenseActivity home(File game) throws Exception {
		// The 429 reply on /v1/refresh puts the licence refresh off, and the 48-hour grant keeps
		// the licence valid, so start() ends on the home screen (screenState 7).
		service.refuse("/v1/refresh", 429, "rate_limited", "later");
		ShadowLicenseGuard.grant("ZF-AAAA-BBBB-CCCC", 48);
		prefs("generalszh_setup").edit().putString("game_path", game.getPath()).commit();
		LicenseActivity a = start();
		assertEquals(7, a.screenState);
		return a;
	}

	/** Play → Classic → Play, past the minimize tip the first time. */
	private static void play(LicenseActivity a) throws Exception {
		click(root(a), "Play");
		click(a.bodyContainer, "Classic");
		click(a.bodyContainer, "Play");
		// The tip card appears only on the first play, so its button is clicked only when present;
		// later calls go straight to settling.
		if (a.bodyContainer != null && Views.withText(a.bodyContainer, "Got it, play") != null) click(a.bodyContainer, "Got it, play");
		StartLauncher.settle(1500);
	}

	@Test
	@Config(shadows = ShadowLicenseGuard.class)
	public void folderCheckTurnsOffLooseRuleFilesAndPlays() throws Exception {
		File zh = dir(sd, "Games/Zero Hour", "INIZH.big", "Terrain.big", "Textures.big", "W3D.big",
				"WindowZH.big", "W3DZH.big", "TexturesZH.big", "TerrainZH.big");
		// Two loose files under Data/INI give the "(2)" count in the folder check's message.
		dir(zh, "Data/INI", "Weapon.ini", "Armor.ini");
		LicenseActivity a = home(zh);
		play(a);
		assertTrue(Views.text(a.bodyContainer).contains("separate rule files in Data/INI (2)"));
		click(a.bodyContainer, "Turn off");
		StartLauncher.settle(1500);
		// "Turn off" renames Data/INI to Data/INI.off with its files kept, and the game activity
		// then starts.
		assertTrue(new File(zh, "Data/INI.off/Weapon.ini").isFile());
		assertFalse(new File(zh, "Data/INI").exists());
		assertEquals("com.obtebex.zerohour.GeneralsZHActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// The mistake: plain Generals' INI.big next to INIZH.big. "Play anyway" remembers the finding.
		dir(zh, "", "INI.big");
		// A second play runs the check again, which now finds INI.big beside INIZH.big.
		play(a);
		assertTrue(Views.text(a.bodyContainer).contains("The Zero Hour folder has INI.big from plain Generals next to INIZH.big."));
		click(a.bodyContainer, "Play anyway");
		StartLauncher.settle(1500);
		// folder_ack is stored as the folder path followed by "|" and more text, tying the
		// acknowledged finding to that folder.
		assertTrue(prefs("gzh_lic").getString("folder_ack", "").startsWith(zh.getPath() + "|"));
		assertEquals("com.obtebex.zerohour.GeneralsZHActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(shadows = ShadowLicenseGuard.class)
	public void modPickerSwitchesToAFoundModOrAnotherFolder() throws Exception {
		// zh has INIZH.big plus the three Generals archives and shows as "Zero Hour (no mod)".
		// Contra has only INIZH.big, hence its note about needing the original Generals.
		File zh = dir(sd, "Games/Zero Hour", "INIZH.big", "Terrain.big", "Textures.big", "W3D.big");
		File contra = dir(sd, "Mods/Contra", "INIZH.big");
		LicenseActivity a = home(zh);
		click(root(a), "change");
		StartLauncher.settle(1500);
		String text = Views.text(a.bodyContainer);
		assertTrue(text, text.contains("Zero Hour (no mod)\nCurrent · "));
		// The mistake it points out: the mod folder lacks the original Generals archives.
		assertTrue(text.contains("Contra\n") && text.contains("Needs the original Generals — we'll ask after you choose."));
		click(a.bodyContainer, "Contra");
		assertSetup(a, "set_game", contra.getPath());
		// Choosing another game folder saves the one it replaces as prev_game, the folder the
		// setup steps later offer to go back to.
		assertEquals(zh.getPath(), prefs("gzh_lic").getString("prev_game", null));
		click(root(a), "change");
		// "Another folder…" opens the game picker with no path.
		click(a.bodyContainer, "Another folder…");
		assertSetup(a, "pick_game", null);
	}

	@Test
	public void raptorTakesGeneralsFromItsArchiveOrAsksForIt() throws Exception {
		// The Generals folder sits beside Project Raptor under the same parent, and the app takes
		// it as the base on its own, showing a toast and starting set_base.
		File raptor = dir(sd, "Raptor/Project Raptor", "INIZH.big");
		File sibling = dir(sd, "Raptor/Generals", "Terrain.big", "Textures.big", "W3D.big");
		prefs("generalszh_setup").edit().putString("game_path", raptor.getPath()).commit();
		ActivityController<LicenseActivity> c = Robolectric.buildActivity(LicenseActivity.class, launch).setup();
		StartLauncher.settle(1000);
		LicenseActivity a = c.get();
		assertEquals("Project Raptor: using the Generals folder from its archive", ShadowToast.getTextOfLatestToast());
		assertSetup(a, "set_base", sibling.getPath());

		// The mistake: a regular Generals folder as the base, and no Generals from the archive beside the mod.
		File other = dir(sd, "Other/Project Raptor", "INIZH.big");
		File regular = dir(sd, "Games/Generals", "Terrain.big", "Textures.big", "W3D.big");
		// This Project Raptor folder has no Generals sibling and a regular Generals base is saved,
		// so the resume shows a card in a dialog instead of choosing a base.
		prefs("generalszh_setup").edit().putString("game_path", other.getPath()).putString("base_generals_path", regular.getPath()).commit();
		c.pause().resume();
		StartLauncher.settle(1000);
		Dialog d = ShadowDialog.getLatestDialog();
		View card = d.getWindow().getDecorView();
		assertTrue(Views.text(card).contains("Project Raptor needs the Generals folder from its archive"));
		// The click closes the dialog, opens the base picker and saves the regular base path under
		// zf_raptor_pick_from.
		click(card, "Choose Generals from the archive");
		assertFalse(d.isShowing());
		assertSetup(a, "pick_base", null);
		assertEquals(regular.getPath(), prefs("generalszh_setup").getString("zf_raptor_pick_from", null));
	}
}
