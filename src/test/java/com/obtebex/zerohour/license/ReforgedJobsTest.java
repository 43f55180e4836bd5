/*
 * Checks how ZeroFrontSupport.prepareReforgedLaunch turns a game folder and the generalszh_setup
 * preferences into launch.txt, userdata/Registry.ini, Options.ini, fonts and an overlay under
 * rfDir. It also checks how ReforgedActivity starts from those files or refuses, and how
 * LicenseRefresher reacts when refresh is refused. setUp starts a service and runs launchIntent
 * for its side effects, then clears the licence. Tests that need a licence grant it through
 * ShadowLicenseGuard before building the activity. Folders come from a TemporaryFolder, so each
 * test gets fresh ones.
 */
package com.obtebex.zerohour.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.obtebex.zerohour.stub.LicenseServiceStub;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 25-27: Reforged preparation, launch on the SDL stand-in, and the in-game licence loop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLicenseGuard.class)
public class ReforgedJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private LicenseServiceStub service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		service = ServiceHarness.start();
		ServiceHarness.launchIntent(); // storage and the app's uid, as at a start
		// Cleared after launchIntent, so every test starts without a granted licence.
		ShadowLicenseGuard.license = null;
	}

	@After
	public void tearDown() {
		// setUp always starts a service, so it is stopped unconditionally.
		ServiceHarness.stop(service);
		ShadowLicenseGuard.license = null;
	}

	private SharedPreferences setup() {
		return app.getSharedPreferences("generalszh_setup", 0);
	}

	private File rf(String name) {
		// Resolves a path under the Reforged directory that preparation writes into.
		return new File(ZeroFrontSupport.rfDir(app), name);
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** A folder holding the named files (each a few bytes, not BIG archives). */
	private File folder(String name, String... files) throws Exception {
		File dir = tmp.newFolder(name);
		// Each file holds four bytes of text; the checks here look only at names.
		for (String f : files) Files.write(new File(dir, f).toPath(), "data".getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	/** The saved game folder, prepared as the launcher does from detectInstall's status. */
	private File prepareGame() throws Exception {
		File game = folder("ZeroHour", "INIZH.big", "Terrain.big", "Textures.big", "W3D.big");
		// The path is saved with a trailing slash, yet the asserted files use game.getPath()
		// without one.
		setup().edit().putString("game_path", game.getPath() + "/").commit();
		// detectInstall reads the saved folders into the status that prepareReforgedLaunch takes.
		ZeroFrontSupport.prepareReforgedLaunch(app, LicenseActivity.detectInstall(app));
		return game;
	}

	@Test
	public void preparationWritesTheEngineFilesAndRefusesAFolderThatIsNotTheGame() throws Exception {
		File notGame = folder("Photos", "a.jpg");
		setup().edit().putString("game_path", notGame.getPath()).commit();
		try {
			ZeroFrontSupport.prepareReforgedLaunch(app, LicenseActivity.detectInstall(app));
			// AssertionError is an Error, not an Exception, so the catch below does not swallow it
			// if preparation wrongly succeeds.
			throw new AssertionError("a folder that isn't the game was prepared");
		} catch (Exception e) {
			assertEquals("The Zero Hour folder was not found. Set it in the “Game files” step.", e.getMessage());
		}
		// A refused preparation writes no launch.txt.
		assertFalse(rf("launch.txt").exists());

		File game = prepareGame();
		try (InputStream font = app.getAssets().open("zf_rf/fonts/DejaVuSans.ttf")) {
			// The bundled font is copied byte for byte; available() on the asset stream is taken
			// as its full length.
			assertEquals(font.available(), rf("fonts/DejaVuSans.ttf").length());
		}
		assertTrue(rf("fonts/LiberationSans-Regular.ttf").length() > 0);
		assertTrue(rf("overlay/Data/Patch.str").isFile());
		// With default preferences, ZH_ARGS quotes the root and overlay paths and ends in
		// -interface reforged -jobthreads 3, followed by the ZF_BUILD and ZH_TOUCH_LEGACY lines.
		assertEquals("ZH_ARGS=-root \"" + game.getPath() + "\" -overlay \"" + rf("overlay").getAbsolutePath()
				+ "\" -interface reforged -jobthreads 3\nZF_BUILD=202611061601\nZH_TOUCH_LEGACY=0\n", read(rf("launch.txt")));
		assertEquals("InstallPath = " + game.getPath() + "\n", read(rf("userdata/Registry.ini")));
		String options = read(rf("userdata/Options.ini"));
		assertTrue(options, options.startsWith("ClassicGraphics = yes\nStaticGameLOD = Low\n"));
		// A fresh Options.ini begins with classic graphics and low LOD and ends with a resolution,
		// VSync and HudScale 3; the regex checks only that width and height each end in an even
		// digit.
		assertTrue(options, options.matches("(?s).*\nResolution = \\d*[02468] \\d*[02468]\nVSync = yes\nHudScale = 3\n"));
	}

	@Test
	public void preparationRules() throws Exception {
		// A folder with Zero Hour's data but not INIZH.big/INI.big: the check text is the refusal.
		File mod = folder("Mod", "Terrain.big");
		LicenseStatus status = new LicenseStatus();
		// A hand-built status skips detectInstall, so only preparation's own check judges this
		// folder.
		status.gamePath = mod.getPath();
		try {
			ZeroFrontSupport.prepareReforgedLaunch(app, status);
			throw new AssertionError("prepared without game data");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("INIZH.big: НЕ НАЙДЕН (это не папка Zero Hour)\n"));
			// The refusal is a multi-line check report; only its first line and its ending are
			// pinned.
			assertTrue(e.getMessage(), e.getMessage().endsWith("укажите папку оригинального Generals."));
		}

		// A second launch keeps the user's Options.ini lines and rewrites only what changed; the
		// preferences shape the arguments; a base folder goes into Registry.ini.
		prepareGame();
		File options = rf("userdata/Options.ini");
		// Gamma is a line preparation does not manage and must survive; HudScale 2 must be put
		// back to 3.
		Files.write(options.toPath(), "ClassicGraphics = yes\nGamma = 70\nHudScale = 2\n".getBytes(StandardCharsets.UTF_8));
		// Sound off, FPS on and classic graphics off become -noaudio, -showHudOverlay and
		// ClassicGraphics = no.
		setup().edit().putBoolean("zf_rf_sound", false).putBoolean("zf_rf_fps", true)
				.putBoolean("zf_rf_classic_gfx", false).commit();
		File zh = folder("ZH", "INIZH.big");
		File base = folder("Generals", "Terrain.big", "Textures.big", "W3D.big");
		status = new LicenseStatus();
		status.gamePath = zh.getPath();
		status.basePath = base.getPath();
		ZeroFrontSupport.prepareReforgedLaunch(app, status);
		assertEquals("ClassicGraphics = no\nGamma = 70\nHudScale = 3\n", read(options));
		// A base folder adds a second Registry.ini line keyed Generals\InstallPath.
		assertEquals("InstallPath = " + zh.getPath() + "\nGenerals\\InstallPath = " + base.getPath() + "\n",
				read(rf("userdata/Registry.ini")));
		String launch = read(rf("launch.txt"));
		assertTrue(launch, launch.contains(" -noaudio -interface reforged -showHudOverlay -jobthreads 3\n"));

		// Classic interface: no HudScale is forced and the unchanged graphics leave the file as is.
		setup().edit().putBoolean("zf_rf_ui_v2", false).commit();
		ZeroFrontSupport.prepareReforgedLaunch(app, status);
		// With zf_rf_ui_v2 false, HudScale is no longer forced and the graphics value is
		// unchanged, so the file stays as the previous run left it.
		assertEquals("ClassicGraphics = no\nGamma = 70\nHudScale = 3\n", read(options));
		assertTrue(read(rf("launch.txt")).contains(" -interface classic"));
	}

	@Test
	public void launchIsDeniedWithoutALicence() {
		ReforgedActivity a = Robolectric.buildActivity(ReforgedActivity.class).setup().get();
		Intent next = shadowOf(a).getNextStartedActivity();
		// With no licence, the activity sends the user back to LicenseActivity.
		assertEquals(LicenseActivity.class.getName(), next.getComponent().getClassName());
		// The flags must be exactly CLEAR_TOP and SINGLE_TOP.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
		assertFalse(Views.text(a.getWindow().getDecorView()).contains("libSDLr.so"));
		// The engine libraries are not loaded and no logs directory is created.
		assertFalse(rf("logs").exists());
	}

	@Test
	public void launchRunsTheEngineWithTheEnvironmentAndLogs() throws Exception {
		ShadowLicenseGuard.grant("ZF-TEST-0000-0001", 24);
		File game = prepareGame();
		File logs = rf("logs");
		logs.mkdirs();
		// Six run logs are created, with i from 1 to 6, so the names sort by i. After the start
		// four run logs remain, and the one with i = 2 is among those removed.
		for (int i = 1; i <= 6; i++) Files.write(new File(logs, "run-2026010" + i + "-120000.txt").toPath(), new byte[1]);
		// The activity installs a CrashLogger process-wide, so the previous handler is saved here
		// and restored in finally for later tests.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		ActivityController<ReforgedActivity> c = Robolectric.buildActivity(ReforgedActivity.class).setup();
		ReforgedActivity a = c.get();
		try {
			// The argument list is empty; ZH_ARGS reaches the engine through the environment,
			// which is checked through the log below.
			assertEquals("SDL stand-in: libraries [libSDLr.so, libzfrf.so], arguments []",
					Views.text(a.getWindow().getDecorView()).trim());
			// The environment from launch.txt (Os.setenv logs each value it sets).
			StringBuilder env = new StringBuilder();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZFReforged")) env.append(item.msg).append('\n');
			assertTrue(env.toString(), env.toString().contains("setenv ZH_ARGS=-root \"" + game.getPath() + "\" -overlay "));
			assertTrue(env.toString().contains("setenv ZH_USER_DATA_DIR=" + ZeroFrontSupport.userdataDir(app).getAbsolutePath() + "\n"));
			assertTrue(env.toString().contains("setenv ZH_TOUCH_LEGACY=0\n"));
			// Crash logger: an uncaught exception is appended to logs/java-crash.txt.
			Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
			assertTrue(handler instanceof CrashLogger);
			// Calling the handler directly on an unstarted thread writes the crash file without
			// crashing the test.
			handler.uncaughtException(new Thread("zf-test"), new IllegalStateException("boom"));
			assertTrue(read(new File(logs, "java-crash.txt")).contains("thread zf-test\njava.lang.IllegalStateException: boom"));
			// Run logs: the four newest are kept.
			assertEquals(4, logs.list((d, n) -> n.startsWith("run-")).length);
			assertFalse(new File(logs, "run-20260102-120000.txt").exists());
			// Memory log.
			StartLauncher.settle(200);
			assertFalse(ShadowLog.getLogsForTag("ZFMem").isEmpty());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// clean-exit.txt appears only after finish and the rest of the lifecycle. It holds the
		// exit time in milliseconds, checked to fall within the last minute.
		assertFalse(new File(logs, "clean-exit.txt").exists());
		a.finish();
		c.pause().stop().destroy();
		assertEquals(LicenseActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		long at = Long.parseLong(read(new File(logs, "clean-exit.txt")));
		assertTrue(System.currentTimeMillis() - at < 60_000L);
	}

	@Test
	public void fatalPageWhenThePreparedFilesAreMissing() throws Exception {
		ShadowLicenseGuard.grant("ZF-TEST-0000-0001", 24);
		service.refuse("/v1/refresh", 429, "rate_limited", "later");
		// The licence is granted but prepareGame is not run, so launch.txt is missing and the
		// fatal page shows.
		ReforgedActivity a = Robolectric.buildActivity(ReforgedActivity.class).setup().get();
		View root = a.getWindow().getDecorView();
		String text = Views.text(root);
		assertTrue(text, text.startsWith("Could not prepare the launch\nReforged did not start."));
		assertTrue(text, text.contains("Нет launch.txt / ZH_ARGS"));
		Views.withText(root, "Send report").performClick();
		// The report is sent from another thread; 3 s of settling lets exactly one /v1/report
		// request arrive.
		StartLauncher.settle(3000);
		assertEquals(1, service.requestsTo("/v1/report").size());
		// Sending the report leaves a HelpDialog open, which is dismissed before the page's own
		// buttons are clicked.
		HelpDialog.current.dismiss(false);
		Views.withText(root, "Help").performClick();
		StartLauncher.settle(300);
		assertNotNull(HelpDialog.current);
		HelpDialog.current.dismiss(false);
		Views.withText(root, "Back to ZeroFront").performClick();
		assertTrue(a.isFinishing());
		assertEquals(LicenseActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cleanExitIsRecordedOnlyWhenTheGameFinishes() throws Exception {
		ShadowLicenseGuard.grant("ZF-TEST-0000-0001", 24);
		prepareGame();
		// Destroying the activity without calling finish writes no clean-exit.txt.
		Robolectric.buildActivity(ReforgedActivity.class).setup().pause().stop().destroy();
		assertFalse(new File(ZeroFrontSupport.logsDir(app), "clean-exit.txt").exists());
	}

	@Test
	public void inGameLoopEndsAccessOnTheServiceRefusal() throws Exception {
		ShadowLicenseGuard.grant("ZF-TEST-0000-0001", 24);
		ShadowLicenseGuard.license.count = 0;
		// The licence count is set to 0, and the key under k and m = 1 are stored before the loop
		// starts. Afterwards m is gone while the key stays.
		LicenseGuard.getPrefs(app).edit().putString("k", "ZF-TEST-0000-0001").putLong("m", 1L).commit();
		Thread loop = new Thread(new LicenseRefresher(app, (byte) 1), "zf-lic");
		loop.start();
		// The loop runs on its own thread; join waits up to 10 s, and the thread must have ended
		// by then.
		loop.join(10_000);
		assertFalse(loop.isAlive());
		// The toast is posted to the main looper, so the looper runs before the toast is read.
		StartLauncher.settle(100);
		LicenseServiceStub.Request request = service.requestsTo("/v1/refresh").get(0);
		// A refresh sent from the game marks its source as game in the body.
		assertTrue(request.body, request.body.contains("\"src\":\"game\""));
		assertFalse(LicenseGuard.getPrefs(app).contains("m"));
		assertEquals("ZF-TEST-0000-0001", LicenseGuard.getStoredKey(app));
		assertEquals("The subscription has ended.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void inGameLoopRules() throws Exception {
		// A temporary refusal with a licence that has run out locally: "needs internet", token kept.
		ShadowLicenseGuard.grant("ZF-TEST-0000-0001", 24);
		ShadowLicenseGuard.license.count = 0;
		// An end one second in the past makes the licence run out locally.
		ShadowLicenseGuard.license.end = System.currentTimeMillis() / 1000L - 1;
		LicenseGuard.getPrefs(app).edit().putLong("m", 1L).commit();
		// Here a 503 refusal, unlike the refusal above, shows the needs-internet toast and keeps
		// m.
		service.refuse("/v1/refresh", 503, "down", "later");
		// run() is called on the test thread, so the check completes before the next line.
		new LicenseRefresher(app, (byte) 1).run();
		StartLauncher.settle(100);
		assertEquals("Нужен интернет, чтобы проверить подписку.", ShadowToast.getTextOfLatestToast());
		assertTrue(LicenseGuard.getPrefs(app).contains("m"));
	}
}
