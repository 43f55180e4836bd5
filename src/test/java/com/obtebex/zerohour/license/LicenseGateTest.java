package com.obtebex.zerohour.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.obtebex.zerohour.stub.LicenseServiceStub;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The licence gate's jobs (JOBS.md 1–6), run from the launcher intent against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLicenseGuard.class)
public class LicenseGateTest {
	private static final String BOT = "https://telegram.me/example_helpdesk";
	private static final String KEY = "ZF-AAAA-BBBB-CCCC";
	private LicenseServiceStub service;
	private LicenseActivity a;

	/** App statics outlive a test under Robolectric: no licence, an unchecked signature. */
	@Before
	@After
	public void clean() {
		if (service != null) ServiceHarness.stop(service);
		service = null;
		ShadowLicenseGuard.license = null;
		Gate.reset();
	}

	private LicenseActivity launch() throws Exception {
		a = Robolectric.buildActivity(LicenseActivity.class, ServiceHarness.launchIntent()).setup().get();
		StartLauncher.settle(1000);
		return a;
	}

	private String screen() {
		return Views.text(a.getWindow().getDecorView());
	}

	private void click(String text) throws Exception {
		View v = Views.withText(a.getWindow().getDecorView(), text);
		assertNotNull(text + " in\n" + screen(), v);
		v.performClick();
		StartLauncher.settle(700);
	}

	private Intent nextStarted() {
		return shadowOf(a).getNextStartedActivity();
	}

	private static SharedPreferences lic() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("gzh_lic", Context.MODE_PRIVATE);
	}

	/** A game folder with the archives the install check looks for, set as both folders. */
	private static void gameFolders() throws Exception {
		File game = Files.createTempDirectory("zh").toFile();
		for (String n : new String[] {"INIZH.big", "Terrain.big", "Textures.big", "W3D.big"}) new File(game, n).createNewFile();
		RuntimeEnvironment.getApplication().getSharedPreferences("generalszh_setup", Context.MODE_PRIVATE).edit()
				.putString("game_path", game.getPath()).putString("base_generals_path", game.getPath()).commit();
	}

	/** Job 1: the start, behind no test gate: the signature check fails, the start threads reach the service. */
	@Test
	public void startShowsModifiedCopyAndReachesService() throws Exception {
		service = ServiceHarness.start();
		launch();
		assertEquals(5, a.screenState);
		assertTrue(screen().contains("This copy was modified"));
		assertEquals(1, service.requestsTo("/v1/version").size());
		assertTrue(service.requestsTo("/v1/ping").get(0).body.contains("\"kind\":\"open\""));
		click("Open the bot");
		assertEquals(BOT, nextStarted().getDataString());
		// No app can open the link: the link is shown for copying instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click("Open the bot");
		assertTrue(screen().contains(BOT));
	}

	/** Job 2: a minimum build above this one blocks on screen 8; Check again asks the service again; Direct link. */
	@Test
	public void updateRequiredScreen() throws Exception {
		Gate.signaturePassed();
		File apk = File.createTempFile("app", ".apk");
		service = ServiceHarness.start(ServiceHarness.BUILD + 1, ServiceHarness.BUILD + 1, apk, "{\"items\":[]}",
				Collections.<String, File>emptyMap());
		launch();
		assertEquals(8, a.screenState);
		assertTrue(screen().contains("Please update the app"));
		click("Check again");
		assertEquals(2, service.requestsTo("/v1/version").size());
		click("Direct link (browser)");
		assertEquals(service.baseUrl() + "/download/app.apk", nextStarted().getDataString());
		// Checking again while offline keeps the block.
		service.stop();
		click("Check again");
		StartLauncher.settle(500);
		assertEquals(8, a.screenState);
		assertEquals(ServiceHarness.BUILD + 1, lic().getLong("upd_min", 0L));
	}

	/** Job 3: key entry: typing and paste are formatted, the clipboard hint, Activate is refused; empty and no-key clipboard. */
	@Test
	public void keyEntryActivateIsRefused() throws Exception {
		Gate.signaturePassed();
		service = ServiceHarness.start();
		lic().edit().putBoolean("tu", true).commit();
		launch();
		assertEquals(1, a.screenState);
		click("Activate");
		assertTrue(screen().contains("Enter the full key."));
		click("Paste");
		assertTrue(screen().contains("There is no key like ZF-XXXX-XXXX-XXXX in the clipboard."));
		a.callsignField.setText("zf 1234 5678 abcd");
		assertEquals("ZF-1234-5678-ABCD", a.callsignField.getText().toString());
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("k", "your key: zf-aaaa-bbbb-cccc"));
		a.callsignField.clearFocus();
		a.callsignField.requestFocus();
		click("Key in clipboard: ZF-AAAA-BBBB-CCCC");
		assertEquals("ZF-AAAA-BBBB-CCCC", a.callsignField.getText().toString());
		a.callsignField.setText("");
		click("Paste");
		assertEquals("ZF-AAAA-BBBB-CCCC", a.callsignField.getText().toString());
		assertTrue(service.requestsTo("/v1/activate").isEmpty());
		click("Activate");
		StartLauncher.settle(1000);
		assertTrue(service.requestsTo("/v1/activate").get(0).body.contains("\"key\":\"ZF-AAAA-BBBB-CCCC\""));
		assertTrue(screen().contains("This key was not accepted."));
		assertEquals(1, a.screenState);
		assertEquals("", lic().getString("t", ""));
	}

	private void playClassic() throws Exception {
		click("Play");
		Views.withText(a.bodyContainer, "Classic").performClick();
		StartLauncher.settle(300);
		Views.withText(a.bodyContainer, "Play").performClick();
		StartLauncher.settle(1000);
	}

	/** Job 4: fresh install → setup "24 hours free" → Play → minimize warning → /v1/trial refused → trial ended; offline first. */
	@Test
	public void freeTrialIsRefused() throws Exception {
		Gate.signaturePassed();
		service = ServiceHarness.start();
		gameFolders();
		launch();
		assertEquals(6, a.screenState);
		assertTrue(screen().contains("24 hours free"));
		service.stop();
		playClassic();
		assertTrue(screen().contains("Don't minimize the game"));
		click("Got it, play");
		StartLauncher.settle(500);
		assertTrue(screen().contains("The first launch needs internet"));
		assertEquals(6, a.screenState);
		service = ServiceHarness.start();
		playClassic();
		assertEquals(1, service.requestsTo("/v1/trial").size());
		assertEquals(3, a.screenState);
		assertTrue(screen().contains("Free trial has ended"));
		assertTrue(lic().getBoolean("tu", false));
	}

	/** A stored key whose licence no longer holds: the start shows screen 2 and checks the subscription. */
	private void launchWithLapsedLicence() throws Exception {
		lic().edit().putString("k", KEY).commit();
		ShadowLicenseGuard.grant(KEY, -1);
		launch();
	}

	/** Job 5: screen 2 → /v1/refresh "expired" → subscription ended (4) → renew link, I've renewed — check. */
	@Test
	public void subscriptionCheckExpired() throws Exception {
		Gate.signaturePassed();
		service = ServiceHarness.start();
		service.refuse("/v1/refresh", 429, "rate_limited", "later");
		launchWithLapsedLicence();
		assertEquals(2, a.screenState);
		assertTrue(screen().contains("Checking subscription…"));
		service.refuse("/v1/refresh", 403, "expired", "The subscription has ended.");
		click("Retry");
		StartLauncher.settle(500);
		assertTrue(service.requestsTo("/v1/refresh").get(1).body.contains("\"key\":\"" + KEY + "\""));
		assertEquals(4, a.screenState);
		assertTrue(screen().contains("Subscription has ended") && screen().contains(KEY));
		click("Renew in Telegram");
		assertTrue(nextStarted().getDataString().endsWith("?start=renew_" + KEY));
		click("I've renewed — check");
		StartLauncher.settle(500);
		assertEquals(3, service.requestsTo("/v1/refresh").size());
	}

	/** Job 5's other outcomes: trial used (3, "tu"), another refusal (key entry), offline line, update required. */
	@Test
	public void subscriptionCheckOutcomes() throws Exception {
		Gate.signaturePassed();
		service = ServiceHarness.start();
		service.refuse("/v1/refresh", 403, "trial_used", "The trial was used.");
		launchWithLapsedLicence();
		assertEquals(3, a.screenState);
		assertTrue(lic().getBoolean("tu", false));
		service.refuse("/v1/refresh", 403, "invalid_key", "This key is no longer valid.");
		launch();
		assertEquals(1, a.screenState);
		assertTrue(screen().contains("This key is no longer valid."));
		assertEquals(KEY, a.callsignField.getText().toString());
		service.refuse("/v1/refresh", 403, "update_required", "Update");
		launch();
		assertEquals(8, a.screenState);
		lic().edit().remove("upd_min").commit();
		service.stop();
		launch();
		assertEquals(2, a.screenState);
		assertTrue(screen().contains("Internet is needed to check the subscription."));
	}

	/** Job 6: the access sheet from home: renew link, device ID copy, network profile, website, I have a key (back → home). */
	@Test
	public void accessSheet() throws Exception {
		Gate.signaturePassed();
		service = ServiceHarness.start();
		service.refuse("/v1/refresh", 429, "rate_limited", "later");
		ShadowLicenseGuard.grant(KEY, 48);
		gameFolders();
		launch();
		assertEquals(7, a.screenState);
		click("Access");
		click("Renew subscription");
		assertTrue(nextStarted().getDataString().endsWith("?start=renew_" + KEY));
		click("Device ID");
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(a.archivePath, cm.getPrimaryClip().getItemAt(0).getText().toString());
		click("Official website");
		assertEquals("https://site.example", nextStarted().getDataString());
		click("Network profile");
		assertEquals("com.obtebex.zerohour.GeneralsOnlineActivity", nextStarted().getComponent().getClassName());
		click("Access");
		click("I have a key");
		assertEquals(1, a.screenState);
		a.onBackPressed();
		assertEquals(7, a.screenState);
	}
}
