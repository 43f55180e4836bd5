/*
 * Unit tests for the update rules: the result codes of FileUtils.validateApk, the move from IDLE
 * to READY in checkDownloaded, the failure codes ApkDownloader stores, and the UpdateCard text for
 * each code. FileUtils keeps the update state in static fields, so tearDown stops the stub if one
 * was started and puts those fields back to idle values. apk builds the test files as zips of a
 * set size, with or without a manifest entry.
 */
package com.obtebex.zerohour.license;

import android.app.Application;
import android.view.View;

import com.obtebex.zerohour.stub.LicenseServiceStub;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules under job 19: APK validation, the update state, the downloader's failure codes and their card texts. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
	private LicenseServiceStub service;

	@After
	public void tearDown() {
		// Only the download test starts a stub, so service may still be null here.
		if (service != null) ServiceHarness.stop(service);
		resetUpdateState();
	}

	/** FileUtils keeps the update state in statics, which outlive a test. */
	static void resetUpdateState() {
		// Each field is put back by hand; a state or apkFile left over would change what
		// checkDownloaded and UpdateCard do in the next test.
		FileUtils.state = FileUtils.IDLE;
		FileUtils.apkFile = null;
		FileUtils.downloadedVersion = 0;
		FileUtils.failureCode = 0;
		FileUtils.cancelRequested = false;
		FileUtils.installRequested = false;
		FileUtils.stateListener = null;
		FileUtils.downloadedBytes = 0;
		FileUtils.totalBytes = 0;
	}

	/** A zip of the given size (incompressible padding), with or without an AndroidManifest.xml entry. */
	static File apk(File file, int size, boolean manifest) throws Exception {
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			if (manifest) {
				zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
				zip.write("<manifest/>".getBytes(StandardCharsets.UTF_8));
			}
			zip.putNextEntry(new ZipEntry("classes.dex"));
			byte[] padding = new byte[size];
			// A fixed seed gives the same incompressible bytes on each run, so the zip is about
			// size bytes on disk, e.g. just over 5 MiB for 5 << 20.
			new Random(1).nextBytes(padding);
			zip.write(padding);
		}
		return file;
	}

	@Test
	public void validateApkAndCheckDownloaded() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File dir = FileUtils.updateDirectory(app);
		File valid = apk(new File(dir, "ZeroFront-202612010000.apk"), 5 << 20, true);
		// A 5 MiB zip with a manifest gives 0. A missing file or a 1024-byte one gives 2. A zip
		// without AndroidManifest.xml, or 6 MiB of zeros that is no zip at all, gives 3.
		assertEquals(0, FileUtils.validateApk(valid));
		assertEquals(2, FileUtils.validateApk(new File(dir, "missing.apk")));
		assertEquals(2, FileUtils.validateApk(apk(new File(dir, "small.apk"), 1024, true)));
		assertEquals(3, FileUtils.validateApk(apk(new File(dir, "nomanifest.apk"), 5 << 20, false)));
		File notZip = new File(dir, "text.apk");
		Files.write(notZip.toPath(), new byte[6 << 20]);
		assertEquals(3, FileUtils.validateApk(notZip));

		LicenseActivity a = Robolectric.buildActivity(LicenseActivity.class).get();
		// This build's own version and an APK not on disk are not "downloaded".
		FileUtils.checkDownloaded(a, 202611061601L);
		assertEquals(FileUtils.IDLE, FileUtils.state);
		FileUtils.checkDownloaded(a, 202612020000L);
		assertEquals(FileUtils.IDLE, FileUtils.state);
		// Only from IDLE.
		FileUtils.state = FileUtils.FAILED;
		FileUtils.checkDownloaded(a, 202612010000L);
		assertNull(FileUtils.apkFile);
		FileUtils.state = FileUtils.IDLE;
		// From IDLE, the file named for 202612010000 is found, so the state becomes READY with
		// apkFile and downloadedVersion set.
		FileUtils.checkDownloaded(a, 202612010000L);
		assertEquals(FileUtils.READY, FileUtils.state);
		assertEquals(valid, FileUtils.apkFile);
		assertEquals(202612010000L, FileUtils.downloadedVersion);
	}

	/** The downloader's failure codes (HTTP, free space, not an APK) and the card text each one gets. */
	@Test
	public void downloadFailuresAndTheirCardTexts() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File served = apk(new File(app.getCacheDir(), "served.apk"), 5 << 20, false);
		service = ServiceHarness.start(202612010000L, 0L, served, "{\"items\":[]}", Collections.<String, File>emptyMap());
		File dir = FileUtils.updateDirectory(app);
		String url = service.baseUrl() + "/download/app.apk";

		// No free space registered: StatFs reports 0 bytes.
		new ApkDownloader(app, url, 202612010000L).run();
		assertEquals(4, FileUtils.failureCode);
		ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
		// With space registered, a path the stub does not serve ends with code 1.
		new ApkDownloader(app, service.baseUrl() + "/download/none.apk", 202612010000L).run();
		assertEquals(1, FileUtils.failureCode);
		// The served file is a zip without a manifest, so the run ends with code 3 and leaves the
		// update directory empty.
		new ApkDownloader(app, url, 202612010000L).run();
		assertEquals(3, FileUtils.failureCode);
		assertEquals(0, dir.list().length);

		String[] texts = {"Can't reach the server. Check your connection and try again.",
				"The file was not fully downloaded. Try again.",
				"The downloaded file does not look like the app. Try again or download in Telegram.",
				"Not enough free space: about 150 MB are needed.",
				"Could not save the file. Try again."};
		// Code n is paired with texts[n - 1], so code 4 must show the free-space text. setFailed
		// puts the state to FAILED before each card is built.
		for (int code = 1; code <= 5; code++) {
			FileUtils.setFailed(code);
			assertEquals(FileUtils.FAILED, FileUtils.state);
			View card = new UpdateCard(new StateHolder(app), null, false).container;
			String text = Views.text(card);
			assertTrue(text, text.contains("Download failed") && text.contains(texts[code - 1]));
		}
	}
}
