/*
 * Robolectric tests for the launcher's update download, help sheet, FFmpeg notice, graphics repair
 * after crashes, crash reports and usage pings. They also test the ZeroFrontSupport rules behind
 * those features. Each flow starts a service through ServiceHarness, builds LicenseActivity from
 * launchIntent, then polls with await until the screen or the recorded service requests show the
 * expected result. HelpDialog, FileUtils, Gate and ShadowLicenseGuard keep state in statics, so it
 * is reset before and after every test. Exit records come from Robolectric's
 * ShadowActivityManager, and their native tombstones are written by hand in protobuf wire format
 * with msg and varint.
 */
package com.obtebex.zerohour.license;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.obtebex.zerohour.stub.LicenseServiceStub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowStatFs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 20-23: help sheet, FFmpeg notice, graphics crash repair, crash report and pings; plus their rules. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsJobsTest {
	/**
	 * Null in tests that start no service, so tearDown stops it only when one was started.
	 */
	private LicenseServiceStub service;

	/** The app keeps the help sheet's and the update's state in statics, which outlive a test. */
	@Before
	public void resetStatics() throws Exception {
		HelpDialog.current = null;
		HelpDialog.diagnosticsState = 0;
		HelpDialog.zipInProgress = false;
		UpdateRulesTest.resetUpdateState();
	}

	@After
	public void tearDown() throws Exception {
		// The service is stopped first so no late request reaches it, then the static gate and
		// license state are cleared.
		if (service != null) ServiceHarness.stop(service);
		Gate.reset();
		ShadowLicenseGuard.license = null;
		// Resetting again after the test leaves clean statics for tests in other classes, which do
		// not run this @Before.
		resetStatics();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds (or the time is up). */
	private static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before each settle, so one that already holds returns at once.
		// On timeout it returns false instead of throwing, so the caller's assertTrue reports the
		// failure.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			StartLauncher.settle(100);
		}
		return true;
	}

	private static View click(View root, String text) {
		View v = Views.withText(root, text);
		// The failure message includes the whole screen text, to show what was there instead.
		assertNotNull(text + " in:\n" + Views.text(root), v);
		v.performClick();
		return v;
	}

	private static Intent nextStarted(LicenseActivity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	private static JSONObject body(LicenseServiceStub.Request r) throws Exception {
		return new JSONObject(r.body);
	}

	// --- a hand-made protobuf, the shape the tombstone reader reads ---

	private static void varint(ByteArrayOutputStream out, long v) {
		// Writes seven bits at a time, lowest first, setting the high bit on every byte but the
		// last. The unsigned shift lets a negative value end after ten bytes. Example: 300 is
		// written as 0xAC, 0x02.
		while ((v & ~0x7FL) != 0) {
			out.write((int) ((v & 0x7F) | 0x80));
			v >>>= 7;
		}
		out.write((int) v);
	}

	/** Field `number` with a varint (Long) or a length-delimited value (String / byte[]). */
	private static byte[] msg(Object... numberValue) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Arguments alternate between an Integer field number and its value, so an odd count fails
		// with an array index error.
		for (int i = 0; i < numberValue.length; i += 2) {
			int number = (Integer) numberValue[i];
			Object value = numberValue[i + 1];
			if (value instanceof Long) {
				// The tag is the field number shifted left by three. Wire type 0 marks a varint
				// here, and type 2 at the length-delimited branch below, which writes the length
				// before the bytes.
				varint(out, number << 3);
				varint(out, (Long) value);
			} else {
				// Nested messages arrive as the byte[] that msg returns. Any other type fails with
				// a ClassCastException.
				byte[] data = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
				varint(out, (number << 3) | 2);
				varint(out, data.length);
				out.write(data, 0, data.length);
			}
		}
		return out.toByteArray();
	}

	/** A native-crash tombstone whose crashing thread (tid 7) has one frame in the given library. */
	private static byte[] tombstone(String library) {
		// Outer field 6 holds 7, and the thread entry under field 16 carries the same id 7.
		// tombstoneReaderAndLogTails shows this match is how the reader picks the crashing thread,
		// since it skips a thread with id 8.
		return msg(6, 7L, 16, msg(1, 7L, 2, msg(2, "RenderThread", 4, msg(1, 0x1234L, 6, library))));
	}

	private static ApplicationExitInfo exit(String process, int reason, long time, int importance, byte[] trace) {
		return ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName(process).setReason(reason)
				.setTimestamp(time).setImportance(importance).setDescription("")
				.setTraceInputStream(trace == null ? null : new ByteArrayInputStream(trace) {
					@Override
					public void close() {
						// ByteArrayInputStream.reset returns to the mark, which is position 0
						// here, so every read starts from the first byte.
						reset(); // Android opens a new trace stream on each call; this one rewinds when closed
					}
				}).build();
	}

	private static void addExit(ApplicationExitInfo info) {
		// Records build up through the test, and the methods under test read all of them, so later
		// assertions see earlier additions too.
		ShadowActivityManager am = shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE));
		am.addApplicationExitInfo(info);
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(file)) {
			w.write(text);
		}
	}

	// ------------------------------------------------------------------ job 19

	/**
	 * /v1/version names a newer build → old APKs cleaned, update card and prompt → install-permission notice →
	 * settings → back with permission → download → "Update downloaded" → installer intent with a FileProvider URI.
	 */
	@Test
	public void inAppUpdateDownloadsTheApkAndStartsTheInstaller() throws Exception {
		// Larger than the number in the old APK's name below, so the served build counts as newer.
		// It also forms the downloaded file's name.
		long latest = 202612010000L;
		// 5 << 20 bytes is 5 MB. The failure test serves only 1024 bytes.
		File served = UpdateRulesTest.apk(new File(app().getCacheDir(), "served.apk"), 5 << 20, true);
		service = ServiceHarness.start(latest, 0L, served, "{\"items\":[]}", Collections.<String, File>emptyMap());
		Gate.signaturePassed();
		Intent launch = ServiceHarness.launchIntent();
		File dir = FileUtils.updateDirectory(app());
		File old = new File(dir, "ZeroFront-202611061601.apk");
		write(old, "old");
		// Gives free-space queries on the update folder an answer, so the download is not refused
		// for lack of room.
		ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
		// Starting without install permission brings up the notice before any download.
		shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(false);
		ActivityController<LicenseActivity> c = Robolectric.buildActivity(LicenseActivity.class, launch).setup();
		LicenseActivity a = c.get();
		View root = a.getWindow().getDecorView();
		assertTrue(await(() -> Views.withText(root, "Download and install") != null, 5000));
		// The older APK is removed once the newer version is known, before anything is downloaded.
		assertFalse(old.exists());
		assertEquals(1, service.requestsTo("/v1/version").size());
		assertTrue(Views.text(root).contains("A new version is out"));

		click(root, "Download and install");
		StartLauncher.settle(300);
		assertTrue(Views.text(root).contains("Allow installing the update"));
		click(root, "Open settings");
		assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", nextStarted(a).getAction());
		shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
		// Returning from settings is modelled by pause and resume. With the permission now
		// granted, the download starts from there.
		c.pause().resume();
		assertTrue(await(() -> FileUtils.state == FileUtils.READY, 20000));
		StartLauncher.settle(300);
		File apk = new File(dir, "ZeroFront-" + latest + ".apk");
		assertEquals(served.length(), apk.length());
		assertEquals(served.length(), FileUtils.totalBytes);
		Intent install = null;
		// Drains every started intent and keeps the last VIEW one, skipping the settings intent
		// started earlier.
		for (Intent i; (i = nextStarted(a)) != null; ) if (Intent.ACTION_VIEW.equals(i.getAction())) install = i;
		assertNotNull(install);
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getDataString(), install.getDataString().startsWith("content://com.obtebex.zerohour.fileprovider/"));
		assertTrue(install.getDataString().endsWith("/update/ZeroFront-" + latest + ".apk"));
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertTrue(Views.text(root).contains("Update downloaded"));
	}

	/** Harmless mistake: the served file is too small to be the APK → the card's failure text, nothing kept. */
	@Test
	public void updateTooSmallToBeTheApkShowsItsFailure() throws Exception {
		File served = UpdateRulesTest.apk(new File(app().getCacheDir(), "served.apk"), 1024, true);
		service = ServiceHarness.start(202612010000L, 0L, served, "{\"items\":[]}", Collections.<String, File>emptyMap());
		Gate.signaturePassed();
		Intent launch = ServiceHarness.launchIntent();
		ShadowStatFs.registerStats(FileUtils.updateDirectory(app()), 100000, 100000, 100000);
		shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
		LicenseActivity a = Robolectric.buildActivity(LicenseActivity.class, launch).setup().get();
		View root = a.getWindow().getDecorView();
		assertTrue(await(() -> Views.withText(root, "Download and install") != null, 5000));
		click(root, "Download and install");
		assertTrue(await(() -> Views.text(root).contains("Download failed"), 10000));
		assertTrue(Views.text(root).contains("The file was not fully downloaded. Try again."));
		// A failed download must leave the update folder empty.
		assertEquals(0, FileUtils.updateDirectory(app()).list().length);
	}

	// ------------------------------------------------------------------ job 20

	/** Help sheet from the screen-5 page: links, Classic log, log zip through FileProvider, support report. */
	@Test
	public void helpSheetSendsReportSharesLogZipAndOpensItsPages() throws Exception {
		service = ServiceHarness.start();
		LicenseActivity a = Robolectric.buildActivity(LicenseActivity.class, ServiceHarness.launchIntent()).setup().get();
		StartLauncher.settle(1000);
		View page = a.getWindow().getDecorView();
		assertTrue(Views.text(page).contains("This copy was modified"));

		String[][] links = {
				{"Video: getting started", "https://game-hub.example/media/guide.en.mp4"},
				{"How to play multiplayer", "https://game-portal.example/en/multiplayer"},
				{"Contact support", "https://telegram.me/example_support_bot"},
				{"Open HQ", "https://telegram.me/example_support_bot?startapp=hq"}};
		// Help is opened again for each link, and each link must start a VIEW intent for exactly
		// its address.
		for (String[] link : links) {
			click(page, "Help");
			StartLauncher.settle(300);
			click(HelpDialog.current.sheet, link[0]);
			Intent opened = nextStarted(a);
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertEquals(link[1], opened.getDataString());
		}
		click(page, "Help");
		StartLauncher.settle(300);
		click(HelpDialog.current.sheet, "Classic log (view)");
		assertEquals("com.obtebex.zerohour.LogViewerActivity", nextStarted(a).getComponent().getClassName());
		// Opening the log viewer also clears HelpDialog.current, so Help must be opened again
		// below.
		assertNull(HelpDialog.current);

		// Share the log (archive): cache/zerofront-logs.zip through the FileProvider.
		click(page, "Help");
		StartLauncher.settle(300);
		click(HelpDialog.current.sheet, "Share the log (archive)");
		// A one-slot array lets the lambda store the intent it polled.
		Intent[] chooser = new Intent[1];
		// The archive is built in the background, so the test polls for up to 20 seconds until the
		// chooser is started.
		assertTrue(await(() -> (chooser[0] = nextStarted(a)) != null, 20000));
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/zip", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.obtebex.zerohour.fileprovider/cache/zerofront-logs.zip", uri.toString());
		try (ZipFile zip = new ZipFile(new File(a.getCacheDir(), "zerofront-logs.zip"))) {
			assertNotNull(zip.getEntry("zerofront-report.txt"));
		}

		// Send a report to support: POST /v1/report kind support, then the result with the id.
		StartLauncher.settle(300);
		click(HelpDialog.current.sheet, "Send a report to support");
		// diagnosticsState reaches 2 after a successful send and 3 after a failed one, as the two
		// awaits here show.
		assertTrue(await(() -> HelpDialog.diagnosticsState == 2, 20000));
		List<LicenseServiceStub.Request> reports = service.requestsTo("/v1/report");
		assertEquals(1, reports.size());
		assertEquals("support", body(reports.get(0)).getString("kind"));
		assertTrue(Views.text(HelpDialog.current.sheet).contains("Report #1 sent"));
		// The report id returned by the service is kept as "rep_id". "Contact support" then opens
		// a link ending in start=rep_1 instead of the plain support link.
		assertEquals("1", LicenseGuard.getPrefs(a).getString("rep_id", ""));
		click(HelpDialog.current.sheet, "Contact support");
		assertEquals("https://telegram.me/example_help_bot?start=rep_1", nextStarted(a).getDataString());

		// Harmless mistake: the service can't be reached → "Not sent" with the archive and a retry.
		click(HelpDialog.current.sheet, "Back");
		// Stopping the service makes the second send fail to connect.
		service.stop();
		click(HelpDialog.current.sheet, "Send a report to support");
		assertTrue(await(() -> HelpDialog.diagnosticsState == 3, 20000));
		View failed = HelpDialog.current.sheet;
		for (String shown : new String[] {"Not sent", "Share the archive", "Try again"}) assertNotNull(shown, Views.withText(failed, shown));
	}

	// ------------------------------------------------------------------ job 21

	/** Home screen About row → FFmpeg notice from assets → "Full text" → the LGPL text from assets → Back. */
	@Test
	@Config(shadows = ShadowLicenseGuard.class)
	public void ffmpegNoticeAndLgplTextComeFromAssets() throws Exception {
		service = ServiceHarness.start();
		// Refresh calls are refused with 429, so the license granted through ShadowLicenseGuard is
		// the one in force.
		service.refuse("/v1/refresh", 429, "rate_limited", "later");
		Gate.signaturePassed();
		ShadowLicenseGuard.grant("ZF-AAAA-BBBB-CCCC", 48);
		File game = Files.createTempDirectory("zh").toFile();
		// One folder with all four .big files serves as both the game and the original Generals,
		// so setup is complete and the home screen with the About row is shown.
		for (String n : new String[] {"INIZH.big", "Terrain.big", "Textures.big", "W3D.big"}) new File(game, n).createNewFile();
		app().getSharedPreferences("generalszh_setup", Context.MODE_PRIVATE).edit()
				.putString("game_path", game.getPath()).putString("base_generals_path", game.getPath()).commit();
		LicenseActivity a = Robolectric.buildActivity(LicenseActivity.class, ServiceHarness.launchIntent()).setup().get();
		StartLauncher.settle(1000);
		assertEquals(7, a.screenState);
		View root = a.getWindow().getDecorView();
		click(root, "Reforged uses FFmpeg (LGPL 2.1+)");
		StartLauncher.settle(300);
		assertTrue(Views.text(root).contains("FFmpeg license"));
		assertTrue(Views.text(root).contains("FFmpeg is free software. The full licence text is under \"Full text\"."));
		click(root, "Full text");
		StartLauncher.settle(300);
		String lgpl = Views.text(root);
		assertTrue(lgpl.contains("GNU LGPL 2.1") && lgpl.contains("GNU LESSER GENERAL PUBLIC LICENSE"));
		click(root, "Back");
		StartLauncher.settle(300);
		assertTrue(Views.text(root).contains("FFmpeg license"));
	}

	// ------------------------------------------------------------------ job 22

	/** Two Vulkan native crashes in a row → render_backend.cfg moved aside → "Back to the standard graphics". */
	@Test
	public void graphicsRepairDropsVulkanAfterTwoVulkanCrashes() throws Exception {
		service = ServiceHarness.start();
		File cfg = new File(app().getFilesDir(), "render_backend.cfg");
		write(cfg, "vulkan\n");
		long now = System.currentTimeMillis();
		String pkg = app().getPackageName();
		// "da" holds when a crash report last went out. Set to now, it keeps this start from
		// sending another report, so only the graphics repair acts.
		LicenseGuard.getPrefs(app()).edit().putLong("da", now).commit(); // a crash report just went out
		// Both crashes have a frame in libvulkan.so, ten minutes and one minute ago, giving two
		// Vulkan crashes in a row.
		addExit(exit(pkg, ApplicationExitInfo.REASON_CRASH_NATIVE, now - 600000, 100, tombstone("/system/lib64/libvulkan.so")));
		addExit(exit(pkg, ApplicationExitInfo.REASON_CRASH_NATIVE, now - 60000, 100, tombstone("/system/lib64/libvulkan.so")));
		LicenseActivity a = Robolectric.buildActivity(LicenseActivity.class, ServiceHarness.launchIntent()).setup().get();
		View root = a.getWindow().getDecorView();
		assertTrue(await(() -> Views.text(root).contains("Back to the standard graphics"), 5000));
		assertFalse(cfg.exists());
		// The config is renamed with a ".vulkan" suffix, not deleted, and keeps its content.
		assertEquals("vulkan", ZeroFrontSupport.readFirstLine(new File(app().getFilesDir(), "render_backend.cfg.vulkan")));
		assertTrue(LicenseGuard.getPrefs(a).getLong("vk_dropped", 0) >= now);
	}

	// ------------------------------------------------------------------ job 23

	/**
	 * A native crash since the last run → POST /v1/report kind crash with crash.log; pings "open" and, on leaving, "hub".
	 * An app crash on a launcher thread → zf-crash-java.log, sent once at the next start.
	 */
	@Test
	public void crashReportIsUploadedAtStartAndUsagePingsAreSent() throws Exception {
		service = ServiceHarness.start();
		Thread.setDefaultUncaughtExceptionHandler(null); // the handler an earlier test's launcher left
		// The native crash text goes into the first crash log, and the exit record without a trace
		// is what triggers the upload.
		write(new File(app().getFilesDir(), ZeroFrontSupport.CRASH_LOGS[0]), "=== NATIVE CRASH ===\nsignal 11 in libGLESv2_adreno.so\n");
		addExit(exit(app().getPackageName(), ApplicationExitInfo.REASON_CRASH_NATIVE, System.currentTimeMillis() - 60000, 100, null));
		ActivityController<LicenseActivity> c = Robolectric.buildActivity(LicenseActivity.class, ServiceHarness.launchIntent()).setup();
		assertTrue(await(() -> !service.requestsTo("/v1/report").isEmpty() && !service.requestsTo("/v1/ping").isEmpty(), 10000));
		JSONObject report = body(service.requestsTo("/v1/report").get(0));
		assertEquals("crash", report.getString("kind"));
		assertTrue(report.getString("text").contains("signal 11 in libGLESv2_adreno.so"));
		assertEquals("open", body(service.requestsTo("/v1/ping").get(0)).getString("kind"));
		// Waiting for "dx" makes sure the upload is fully recorded before the pause sends the
		// second ping.
		assertTrue(await(() -> LicenseGuard.getPrefs(app()).getLong("dx", 0) != 0, 5000)); // the app has recorded the sent report
		// A little over a second passes before the pause, so the "hub" ping reports at least one
		// second.
		StartLauncher.settle(1100);
		c.pause();
		assertTrue(await(() -> service.requestsTo("/v1/ping").size() == 2, 5000));
		JSONObject hub = body(service.requestsTo("/v1/ping").get(1));
		assertEquals("hub", hub.getString("kind"));
		assertTrue(hub.getLong("secs") >= 1);

		// With the default handler cleared at the start, the handler that writes zf-crash-java.log
		// can only be the one this test's launcher installed.
		Thread worker = new Thread(() -> { throw new IllegalStateException("worker fault"); }, "zf-worker");
		worker.start();
		worker.join();
		File javaLog = new File(app().getFilesDir(), "zf-crash-java.log");
		assertTrue(Files.readString(javaLog.toPath()).contains("поток zf-worker"));
		c.destroy();
		// Clearing "da" lets the next start send again, so the Java crash log becomes the second
		// report.
		LicenseGuard.getPrefs(app()).edit().remove("da").commit(); // a minute has passed
		Robolectric.buildActivity(LicenseActivity.class, ServiceHarness.launchIntent()).setup();
		assertTrue(await(() -> service.requestsTo("/v1/report").size() == 2, 10000));
		assertTrue(body(service.requestsTo("/v1/report").get(1)).getString("text").contains("IllegalStateException: worker fault"));
		// "dj" is set to the log's modification time, so the same file is not sent again. That is
		// why the third start below leaves the count at two.
		assertTrue(await(() -> LicenseGuard.getPrefs(app()).getLong("dj", 0) == javaLog.lastModified(), 5000)); // ... and the sent log, as a real minute would
		LicenseGuard.getPrefs(app()).edit().remove("da").commit();
		Robolectric.buildActivity(LicenseActivity.class, ServiceHarness.launchIntent()).setup();
		StartLauncher.settle(2000);
		assertEquals(2, service.requestsTo("/v1/report").size());
	}

	// ------------------------------------------------------------------ rules

	/** Which exit records are reported, and the crash report's window: nothing new → no request, once a minute at most. */
	@Test
	public void exitRecordsThatCountAsCrashes() throws Exception {
		ServiceHarness.launchIntent();
		Context ctx = app();
		String pkg = ctx.getPackageName();
		long now = System.currentTimeMillis();
		// Low-memory exits count only in the foreground. Native crashes and ANRs count even from
		// the cached state.
		int fg = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		int cached = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		assertTrue(ZeroFrontSupport.shouldReportExit(ctx, exit(pkg, ApplicationExitInfo.REASON_CRASH_NATIVE, now, cached, null)));
		assertTrue(ZeroFrontSupport.shouldReportExit(ctx, exit(pkg, ApplicationExitInfo.REASON_ANR, now, cached, null)));
		assertFalse(ZeroFrontSupport.shouldReportExit(ctx, exit(pkg, ApplicationExitInfo.REASON_USER_REQUESTED, now, fg, null)));
		assertTrue(ZeroFrontSupport.shouldReportExit(ctx, exit(pkg, ApplicationExitInfo.REASON_LOW_MEMORY, now, fg, null)));
		assertFalse(ZeroFrontSupport.shouldReportExit(ctx, exit(pkg, ApplicationExitInfo.REASON_LOW_MEMORY, now, cached, null)));
		// REASON_OTHER with the description "Remove Task" is not reported.
		ApplicationExitInfo swiped = ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName(pkg)
				.setReason(ApplicationExitInfo.REASON_OTHER).setImportance(fg).setDescription("Remove Task").build();
		assertFalse(ZeroFrontSupport.shouldReportExit(ctx, swiped));
		// A self exit counts only with a non-zero status: 0 is skipped and 1 is reported.
		ApplicationExitInfo exitOk = ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName(pkg)
				.setReason(ApplicationExitInfo.REASON_EXIT_SELF).setStatus(0).build();
		assertFalse(ZeroFrontSupport.shouldReportExit(ctx, exitOk));
		ApplicationExitInfo exitFail = ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName(pkg)
				.setReason(ApplicationExitInfo.REASON_EXIT_SELF).setStatus(1).build();
		assertTrue(ZeroFrontSupport.shouldReportExit(ctx, exitFail));
		// Reforged's own signalled exit right after its clean-exit marker is intended.
		write(new File(ZeroFrontSupport.logsDir(ctx), "clean-exit.txt"), "ok");
		assertFalse(ZeroFrontSupport.shouldReportExit(ctx, exit(pkg + ":rf", ApplicationExitInfo.REASON_SIGNALED, now, fg, null)));
		assertTrue(ZeroFrontSupport.shouldReportExit(ctx, exit(pkg + ":rf", ApplicationExitInfo.REASON_SIGNALED, now - 60000, fg, null)));

		service = ServiceHarness.start();
		SharedPreferences prefs = LicenseGuard.getPrefs(ctx);
		addExit(exit(pkg, ApplicationExitInfo.REASON_USER_REQUESTED, now - 60000, fg, null));
		// Harmless mistake of job 23: only a user-requested exit → no report, the window moves on.
		ZeroFrontSupport.sendCrashReportIfNeeded(ctx);
		assertTrue(service.requestsTo("/v1/report").isEmpty());
		assertTrue(prefs.getLong("dx", 0) >= now);
		// Timestamps just past the current time keep the records newer than the window that has
		// already moved on. The second one is blocked only by the once-a-minute limit.
		addExit(exit(pkg, ApplicationExitInfo.REASON_CRASH, System.currentTimeMillis() + 1, fg, null));
		ZeroFrontSupport.sendCrashReportIfNeeded(ctx);
		assertEquals(1, service.requestsTo("/v1/report").size());
		// At most one report a minute.
		addExit(exit(pkg, ApplicationExitInfo.REASON_CRASH, System.currentTimeMillis() + 2, fg, null));
		ZeroFrontSupport.sendCrashReportIfNeeded(ctx);
		assertEquals(1, service.requestsTo("/v1/report").size());
	}

	/** Which exit records lead to the Vulkan drop or to the safe-graphics (render thread) config. */
	@Test
	public void exitRecordsThatLeadToAGraphicsRepair() throws Exception {
		ServiceHarness.launchIntent();
		Context ctx = app();
		String pkg = ctx.getPackageName();
		long now = System.currentTimeMillis();
		File cfg = new File(ctx.getFilesDir(), "render_backend.cfg");
		write(cfg, "vulkan\n");
		// One Vulkan crash, then a GLES crash before it: the run is broken.
		addExit(exit(pkg, ApplicationExitInfo.REASON_CRASH_NATIVE, now - 300000, 100, tombstone("/vendor/lib64/libGLESv2_adreno.so")));
		addExit(exit(pkg, ApplicationExitInfo.REASON_CRASH_NATIVE, now - 200000, 100, tombstone("/system/lib64/libvulkan.so")));
		assertFalse(ZeroFrontSupport.tryDropVulkan(ctx));
		// A second Vulkan crash with a Reforged-process exit in between: the other process is skipped.
		addExit(exit(pkg + ":rf", ApplicationExitInfo.REASON_CRASH, now - 150000, 100, null));
		addExit(exit(pkg, ApplicationExitInfo.REASON_CRASH_NATIVE, now - 100000, 100, tombstone("/data/app/lib/arm64/libdxvk_d3d8.so")));
		assertTrue(ZeroFrontSupport.tryDropVulkan(ctx));
		// The same crashes never drop it twice.
		write(cfg, "vulkan\n");
		assertFalse(ZeroFrontSupport.tryDropVulkan(ctx));
		cfg.delete();

		// GLES crash after a resume: "thread" goes into the game folder's gx_gles_noopt.txt, once.
		File game = Files.createTempDirectory("zh").toFile();
		new File(game, "INIZH.big").createNewFile();
		ctx.getSharedPreferences("generalszh_setup", Context.MODE_PRIVATE).edit().putString("game_path", game.getPath()).commit();
		write(new File(ctx.getFilesDir(), "crash.log"), "=== NATIVE CRASH ===\n#00 pc 1234 /vendor/lib64/egl/libGLESv2_adreno.so\n");
		File stderr = new File(ctx.getExternalFilesDir(null), "generals-stderr.log");
		write(stderr, "[gx] context taken back after resume (threaded)\n");
		addExit(exit(pkg, ApplicationExitInfo.REASON_CRASH_NATIVE, System.currentTimeMillis(), 100, null));
		assertTrue(ZeroFrontSupport.repairRenderThreadConfig(ctx));
		assertEquals("thread\n", new String(Files.readAllBytes(new File(game, "gx_gles_noopt.txt").toPath()), StandardCharsets.UTF_8));
		assertFalse(ZeroFrontSupport.repairRenderThreadConfig(ctx));
		// A crash after the app went to the background again is not the resume crash.
		write(stderr, "[gx] context taken back after resume (threaded)\nSDL WILL_ENTER_BACKGROUND\n");
		new File(game, "gx_gles_noopt.txt").delete();
		addExit(exit(pkg, ApplicationExitInfo.REASON_CRASH_NATIVE, System.currentTimeMillis() + 1000, 100, null));
		assertFalse(ZeroFrontSupport.repairRenderThreadConfig(ctx));
	}

	/** The tombstone reader on a small hand-made protobuf; the file-tail reader and byte sizes it prints. */
	@Test
	public void tombstoneReaderAndLogTails() throws Exception {
		byte[] signal = msg(1, 11L, 2, "SEGV_MAPERR", 4, "SIGSEGV", 9, 0x10L);
		byte[] frames = msg(2, "RenderThread",
				4, msg(1, 0x1234L, 4, "vkQueueSubmit", 5, 40L, 6, "/data/app/lib/arm64/libzfrf.so", 8, "abc123"),
				4, msg(1, 0x5678L, 6, "/data/app/lib/arm64/libzfrf.so", 8, "abc123"),
				4, msg(1, 0x9abcL, 6, "/system/lib64/libvulkan.so", 8, "def456"));
		byte[] log = msg(1, "main",
				2, msg(1, "12:00:01", 3, 7L, 4, 4L, 5, "libc", 6, "Fatal signal 11 \n"),
				2, msg(1, "12:00:00", 3, 99L, 4, 3L, 5, "chatty", 6, "other thread, low priority"),
				2, msg(1, "12:00:02", 3, 99L, 4, 6L, 5, "DEBUG", 6, "backtrace"));
		// The thread with id 8 is skipped because field 6 names 7. Of the three maps entries, the
		// two libvulkan.so ones are counted together and the empty name counts as (anon), giving
		// "3" and "libvulkan.so=2, (anon)=1".
		byte[] data = msg(6, 7L, 10, signal, 14, "vk device lost",
				16, msg(1, 8L, 2, msg(2, "Binder", 4, msg(6, "/system/lib64/libbinder.so"))),
				16, msg(1, 7L, 2, frames),
				17, msg(7, "/system/lib64/libvulkan.so"), 17, msg(7, "/system/lib64/libvulkan.so"), 17, msg(7, ""),
				18, log);
		String text = ZeroFrontSupport.readTombstone(new ByteArrayInputStream(data));
		assertEquals("сигнал: 11 SEGV_MAPERR (SIGSEGV) fault 0x10\n"
				+ "abort: vk device lost\n"
				+ "отображений памяти (maps): 3 — лимит Android ≈ 65530\n"
				+ "чьи: libvulkan.so=2, (anon)=1\n"
				+ "поток вылета: RenderThread\n"
				+ "#00 rel 0x00001234  libzfrf.so (vkQueueSubmit+40)  BuildId abc123\n"
				+ "#01 rel 0x00005678  libzfrf.so\n"
				+ "#02 rel 0x00009abc  libvulkan.so\n"
				+ "--- logcat (main) ---\n"
				+ "libc I 12:00:01: Fatal signal 11\n"
				+ "DEBUG E 12:00:02: backtrace\n", text);
		// Cut short inside a field: what was read before stays, nothing throws.
		byte[] cut = java.util.Arrays.copyOf(data, 30);
		// Cut to 30 bytes, the data ends inside a later field, but the signal line decoded before
		// that point is still returned.
		assertTrue(ZeroFrontSupport.formatTombstone(cut).startsWith("сигнал: 11 SEGV_MAPERR (SIGSEGV) fault 0x10\n"));
		// 0xAC carries 0x2C = 44 with the continue bit, and 0x02 adds 2 × 128 = 256, giving 300.
		// The int array holds the read position.
		assertEquals(300, ZeroFrontSupport.readVarint(new byte[] {(byte) 0xAC, 0x02}, new int[] {0}));

		File big = new File(app().getCacheDir(), "big.log");
		// The 100 KB file ends in "z". A 1024-byte tail therefore ends in "az" plus the added
		// newline and starts with a note giving the total size.
		byte[] bytes = new byte[100 * 1024];
		java.util.Arrays.fill(bytes, (byte) 'a');
		bytes[bytes.length - 1] = 'z';
		Files.write(big.toPath(), bytes);
		String tail = ZeroFrontSupport.readFileTail(big, 1024);
		assertTrue(tail.startsWith("… (начало обрезано, всего 100 КБ)\n"));
		assertTrue(tail.endsWith("az\n"));
		// A missing file yields a text starting with the 14 characters "(не читается: " instead of
		// an exception.
		assertEquals("(не читается: ", ZeroFrontSupport.readFileTail(new File(big.getPath() + ".missing"), 10).substring(0, 14));
		// Gigabytes get one decimal, while megabytes and kilobytes are whole numbers. 1536 bytes
		// is 1.5 KB and prints as "2 КБ", so values are rounded.
		assertEquals("3.0 ГБ", ZeroFrontSupport.formatBytes(3L << 30));
		assertEquals("5 МБ", ZeroFrontSupport.formatBytes(5L << 20));
		assertEquals("2 КБ", ZeroFrontSupport.formatBytes(1536));
	}
}
