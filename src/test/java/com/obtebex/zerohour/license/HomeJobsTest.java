/*
 * Drives LicenseActivity under Robolectric the way the launcher starts it. A LicenseServiceStub
 * answers the network calls and ShadowLicenseGuard holds a granted licence. The tests check what
 * the home screen, engine picker, settings sheets, language switch and news cards show, what they
 * write to the generalszh_setup and gzh_lic preferences, and which activity they start. setUp
 * fills the signature cache before each test. home() then stores the service, refuses refresh,
 * grants a licence, writes the folders and launches, in that order, so the first build finds
 * everything in place. tearDown stops the service and clears both statics.
 */
package com.obtebex.zerohour.license;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obtebex.zerohour.stub.LicenseServiceStub;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10, 11, 15, 16, 17, 18, 24 (JOBS.md): home, engine choice and play, settings, language, news, autoplay. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLicenseGuard.class)
public class HomeJobsTest {
	/**
	 * Set by home() or directly by a test; tearDown stops it only when a test started one.
	 */
	private LicenseServiceStub service;

	/** Test side: a device that declares Vulkan 1.1 (Robolectric answers no to every versioned feature). */
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class ShadowVulkanDevice extends ShadowApplicationPackageManager {
		@Implementation
		protected boolean hasSystemFeature(String name, int version) {
			// Answers true only for the Vulkan version feature, and only when the version asked
			// for is at most this constant; every other feature, and any higher version, is
			// answered false.
			return "android.hardware.vulkan.version".equals(name) && version <= 4198400;
		}
	}

	@Before
	public void setUp() {
		// Fills the static signature cache before every test, so the start does not end on the
		// modified-copy screen that a failed check shows.
		Gate.signaturePassed();
	}

	@After
	public void tearDown() {
		if (service != null) ServiceHarness.stop(service);
		// Both are statics, so clearing them leaves the next test with no licence and an unchecked
		// signature.
		ShadowLicenseGuard.license = null;
		Gate.reset();
	}

	/**
	 * Opens the app's private preferences by file name: generalszh_setup holds the folders and
	 * engine choices, and gzh_lic holds the callsign, tips and cached news.
	 */
	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** A Zero Hour folder and a Generals folder side by side, saved as SetupActivity saves them. */
	static File gameFolders() throws Exception {
		// Each call makes a fresh temp root, so tests never share game folders.
		File root = Files.createTempDirectory("games").toFile();
		File game = new File(root, "Zero Hour"), base = new File(root, "Generals");
		game.mkdirs();
		base.mkdirs();
		// Only the names and the presence of non-empty files matter here; each archive holds four
		// bytes of text.
		for (String n : new String[] {"INIZH.big", "WindowZH.big", "W3DZH.big", "TexturesZH.big", "TerrainZH.big"})
			Files.write(new File(game, n).toPath(), "DATA".getBytes());
		for (String n : new String[] {"Terrain.big", "Textures.big", "W3D.big"})
			Files.write(new File(base, n).toPath(), "DATA".getBytes());
		// commit writes synchronously, so the launch that follows already reads both paths.
		prefs("generalszh_setup").edit().putString("game_path", game.getPath())
				.putString("base_generals_path", base.getPath()).commit();
		// Returns the Zero Hour folder; tests delete INIZH.big from it so the folder no longer
		// counts as the game.
		return game;
	}

	/** Behind the licence with the game set up: the launcher as it starts from its icon. */
	private LicenseActivity home(LicenseServiceStub started) throws Exception {
		service = started;
		// Refresh is refused with 429 rate_limited before the activity starts. The screen is
		// therefore built on the licence granted on the next line, where 48 shows as "2 d" left on
		// home.
		service.refuse("/v1/refresh", 429, "rate_limited", "later");
		ShadowLicenseGuard.grant("ZF-AAAA-BBBB-CCCC", 48);
		gameFolders();
		return launch(ServiceHarness.launchIntent());
	}

	private static LicenseActivity launch(Intent intent) throws Exception {
		// setup runs create, start and resume; settling for 1000 ms then lets the start threads
		// post their results to the main looper.
		LicenseActivity a = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
		StartLauncher.settle(1000);
		return a;
	}

	private static void click(View root, String text) throws InterruptedException {
		View v = Views.withText(root, text);
		// The wanted text doubles as the failure message when no view carries it; the 300 ms
		// settle lets posted UI changes land before the next assertion.
		assertNotNull(text, v);
		v.performClick();
		StartLauncher.settle(300);
	}

	/** Runs the main looper until the condition holds (threads post back), at most 20 s. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// 200 passes of 100 ms give the 20 s ceiling. The loop stops early once the condition
		// holds and does not fail on timeout, so the assertion after each await reports a miss.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) StartLauncher.settle(100);
	}

	private static View decor(Activity a) {
		return a.getWindow().getDecorView();
	}

	private static Intent next(Activity a) {
		// getNextStartedActivity consumes the queued intent, so a second call returns the next one
		// or null; await peeks instead, to leave it in place.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void homeScreenShowsEngineFolderLicenceReadyCallsignLanNewsAndLinks() throws Exception {
		LicenseActivity a = home(ServiceHarness.start());
		// 7 is the state the home page is built in; the same start with a folder lacking INIZH.big
		// gives 6, the setup screen.
		assertEquals(7, a.screenState);
		String text = Views.text(decor(a));
		// The licence end is in seconds, so it is multiplied by 1000 before being formatted with
		// the device locale.
		String until = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
				.format(new Date(ShadowLicenseGuard.license.end * 1000L));
		for (String s : new String[] {"Choose engine · Zero Hour", "SUBSCRIPTION", "until " + until, "2 d",
				"Ready to play", "STATUS: READY · 3/3", "CALLSIGN", "LOCAL NETWORK", "Both phones must be on the same network",
				"OFFICIAL WEBSITE", "ABOUT", "Reforged uses FFmpeg (LGPL 2.1+)"}) {
			assertTrue(s, text.contains(s));
		}
		// The NEWS header stays hidden while there are no promo cards.
		assertFalse("no news yet", text.contains("NEWS"));
		EditText callsign = null;
		// The last EditText among the touchables is taken as the callsign field; the code below
		// requires one to exist.
		for (View v : decor(a).getTouchables()) if (v instanceof EditText) callsign = (EditText) v;
		callsign.setText("Rambo");
		// setText alone stores the callsign at once, with no focus change or button press.
		assertEquals("Rambo", prefs("gzh_lic").getString("nick", null));
		callsign.setText("   ");  // a blank callsign keeps the last one
		assertEquals("Rambo", prefs("gzh_lic").getString("nick", null));
		callsign.setText("A-very-long-callsign");
		// A 20-character callsign is cut to its first 11 characters: "A-very-long-callsign"
		// becomes "A-very-long".
		assertEquals("A-very-long", prefs("gzh_lic").getString("nick", null));
		click(decor(a), "OFFICIAL WEBSITE");
		assertEquals("https://site.example", next(a).getDataString());
		click(decor(a), "Zero Hour Reforged (GPL-3.0) — github.com/reforged-dev/CnCGeneralsZH-Reforged");
		// For the source-code link only the view action is checked, not its address.
		assertEquals(Intent.ACTION_VIEW, next(a).getAction());

		// A folder that isn't the game (no INIZH.big): no home, the setup screen instead.
		new File(prefs("generalszh_setup").getString("game_path", null), "INIZH.big").delete();
		// A fresh launch checks the folder again, so deleting one file moves this start from home
		// to setup.
		LicenseActivity b = launch(ServiceHarness.launchIntent());
		assertEquals(6, b.screenState);
		assertFalse(Views.text(decor(b)).contains("Ready to play"));
	}

	@Test
	@Config(shadows = ShadowVulkanDevice.class)
	public void enginePickerMinimizeWarningAndLaunchOfClassicThenReforged() throws Exception {
		LicenseActivity a = home(ServiceHarness.start());
		// PLAY on home opens the picker; Classic expands that card, Show first makes it the
		// default engine, and the picker's own PLAY starts it.
		click(decor(a), "PLAY");
		assertTrue(Views.text(a.bodyContainer).contains("Which engine?"));
		click(a.bodyContainer, "Classic");
		click(a.bodyContainer, "Show first");
		click(a.bodyContainer, "PLAY");
		assertTrue(Views.text(a.bodyContainer).contains("Don't minimize the game"));
		// The minimize warning appears on the first play; its button starts the game and sets
		// tip_minimize, so the Reforged start below gets no warning.
		click(a.bodyContainer, "GOT IT, PLAY");
		// The game starts asynchronously; peeking waits for the intent without taking it off the
		// queue.
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals("com.obtebex.zerohour.GeneralsZHActivity", next(a).getComponent().getClassName());
		SharedPreferences setup = prefs("generalszh_setup");
		assertEquals("classic", setup.getString("zf_engine", null));
		assertEquals("classic", setup.getString("zf_engine_default", null));
		assertTrue(prefs("gzh_lic").getBoolean("tip_minimize", false));
		// The ping sent on play names its kind as play in the JSON body.
		assertTrue(service.requestsTo("/v1/ping").toString().contains("\"kind\":\"play\""));

		// The engine·folder row opens the same picker; Reforged is prepared, then started (no warning twice).
		click(decor(a), "What will start: Choose engine, Zero Hour");
		click(a.bodyContainer, "Reforged");
		click(a.bodyContainer, "PLAY");
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals("com.obtebex.zerohour.license.ReforgedActivity", next(a).getComponent().getClassName());
		assertEquals("reforged", setup.getString("zf_engine", null));
		// zf_engine follows the engine last played, while zf_engine_default keeps the Show first
		// choice.
		assertEquals("classic", setup.getString("zf_engine_default", null));
		// Preparing Reforged writes launch.txt under the files dir before ReforgedActivity is
		// started.
		assertTrue(new File(a.getFilesDir(), "rf/launch.txt").isFile());
	}

	@Test
	public void reforgedIsLockedWithItsReasonWithoutVulkan() throws Exception {
		// Without the Vulkan shadow, Robolectric answers no to every versioned feature, so
		// Reforged is locked here.
		LicenseActivity a = home(ServiceHarness.start());
		click(decor(a), "PLAY");
		click(a.bodyContainer, "Classic");
		click(a.bodyContainer, "Reforged");
		String sheet = Views.text(a.bodyContainer);
		assertTrue(sheet.contains("Unavailable: needs Android 10+ and Vulkan 1.1"));
		// Clicking the locked card neither expands it nor collapses Classic, which is why
		// Classic's description is still on the sheet.
		assertTrue("the locked card does not open; Classic stays open", sheet.contains("Runs even on weak phones."));
		assertFalse(sheet.contains("REFORGED SETTINGS"));
		// Nothing was started, so the started-activity queue is empty.
		assertNull(next(a));
	}

	@Test
	public void reforgedSettingsSheetWritesItsPreferences() throws Exception {
		LicenseActivity a = home(ServiceHarness.start());
		click(decor(a), "SETTINGS");
		click(a.bodyContainer, "Reforged settings");
		assertTrue(Views.text(a.bodyContainer).contains("Applied the next time the game starts."));
		SharedPreferences setup = prefs("generalszh_setup");
		click(a.bodyContainer, "REFORGED");  // already chosen: nothing is written
		// zf_rf_ui_v2 is written only when the interface choice changes.
		assertFalse(setup.contains("zf_rf_ui_v2"));
		click(a.bodyContainer, "CLASSIC");
		click(a.bodyContainer, "Simple graphics (faster)");
		click(a.bodyContainer, "Sound");
		click(a.bodyContainer, "Show FPS");
		// The defaults passed to getBoolean are the opposite of the expected values, so a key that
		// was never written fails the assertion.
		assertFalse(setup.getBoolean("zf_rf_ui_v2", true));
		assertFalse(setup.getBoolean("zf_rf_classic_gfx", true));
		assertFalse(setup.getBoolean("zf_rf_sound", true));
		assertTrue(setup.getBoolean("zf_rf_fps", false));
		click(a.bodyContainer, "Change mod");
		assertTrue(Views.text(a.bodyContainer).contains("Choose a mod"));
		// Closing the sheet makes SETTINGS findable on the home view again.
		a.removeOverlay();
		click(decor(a), "SETTINGS");
		click(a.bodyContainer, "Reforged settings");
		click(a.bodyContainer, "Classic game settings");
		Intent setupIntent = next(a);
		assertEquals("com.obtebex.zerohour.SetupActivity", setupIntent.getComponent().getClassName());
		assertFalse(setupIntent.hasExtra("zf_action"));
		// The setup intent carries no zf_action extra, and opening it closes the sheet, leaving
		// bodyContainer null.
		assertNull(a.bodyContainer);
	}

	@Test
	public void settingsSheetSetsTheEngineShownFirst() throws Exception {
		LicenseActivity a = home(ServiceHarness.start());
		click(decor(a), "SETTINGS");
		String sheet = Views.text(a.bodyContainer);
		assertTrue(sheet.contains("ENGINE SHOWN FIRST") && sheet.contains("No preselection"));
		click(a.bodyContainer, "Classic");
		assertEquals("classic", prefs("generalszh_setup").getString("zf_engine_default", null));
		// Reforged is locked on a device without Vulkan, so the click leaves the stored default at
		// classic.
		click(a.bodyContainer, "Reforged");  // locked on this phone: the choice stays
		assertEquals("classic", prefs("generalszh_setup").getString("zf_engine_default", null));
		click(a.bodyContainer, "Classic game settings");
		assertEquals("com.obtebex.zerohour.SetupActivity", next(a).getComponent().getClassName());
		click(decor(a), "SETTINGS");
		click(a.bodyContainer, "Reforged settings");
		assertTrue(Views.text(a.bodyContainer).contains("Applied the next time the game starts."));
		// Next Play opens the picker with Classic expanded.
		a.removeOverlay();
		click(decor(a), "PLAY");
		// CHANGE MOD shows because Classic, the default set above, opens expanded in the picker.
		assertTrue(Views.text(a.bodyContainer).contains("CHANGE MOD"));
	}

	@Test
	public void languageSwitchBeforeTheLicenceIsKept() throws Exception {
		service = ServiceHarness.start();
		// No licence and no folders are set up, so the start lands on the setup screen before any
		// licence is taken.
		LicenseActivity a = launch(ServiceHarness.launchIntent());
		assertTrue(Views.text(decor(a)).contains("Let's set up the game"));
		click(decor(a), "RU");
		// The choice is stored as a language tag, and the visible text changes without a relaunch.
		assertEquals("ru", prefs("generalszh_setup").getString("language_tag", null));
		assertTrue(Views.text(decor(a)).contains("Подготовим игру"));
		click(decor(a), "RU");  // the chosen language has no action
		assertTrue(Views.text(decor(a)).contains("Подготовим игру"));
		// A new activity reads language_tag back, so the choice survives the relaunch.
		LicenseActivity again = launch(ServiceHarness.launchIntent());
		assertTrue(Views.text(decor(again)).contains("Подготовим игру"));
		click(decor(again), "EN");
		assertEquals("en", prefs("generalszh_setup").getString("language_tag", null));
		assertTrue(Views.text(decor(again)).contains("Let's set up the game"));
	}

	@Test
	public void newsCardsFromThePromoWithImagesAndCache() throws Exception {
		File png = File.createTempFile("promo", ".png");
		// An 8 by 4 PNG is written to a temp file for the service to serve; its width, 8, is
		// checked later on the decoded card image.
		Bitmap image = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
		image.eraseColor(0xFF3366AA);
		try (FileOutputStream out = new FileOutputStream(png)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The first item has a body, a link and a servable image; the second has only a title and
		// an image path with no file behind it.
		String promo = "{\"items\":[{\"title\":\"Weekend tournament\",\"body\":\"Sign up in the bot\","
				+ "\"link\":\"https://site.example/cup\",\"image\":\"/promo/cup.png\"},"
				+ "{\"title\":\"New maps\",\"image\":\"/promo/missing.png\"}]}";
		// The last two arguments are the promo JSON and a map from request path to the file served
		// for it.
		LicenseActivity a = home(ServiceHarness.start(ServiceHarness.BUILD, 0L, null, promo,
				Collections.singletonMap("/promo/cup.png", png)));
		// Cards and images load on other threads, so the test waits until both cards exist and the
		// first image has arrived.
		await(() -> a.promoRow.getChildCount() == 2 && promoImage(a, 0) != null);
		String text = Views.text(decor(a));
		assertTrue(text.contains("NEWS") && text.contains("Weekend tournament") && text.contains("Read more")
				&& text.contains("New maps"));
		// The promo list is requested exactly once during this start.
		assertEquals(1, service.requestsTo("/v1/promo").size());
		// Each build of the home page loads its card images; onResume may rebuild it once more.
		assertFalse(service.requestsTo("/promo/cup.png").isEmpty());
		// The raw promo JSON is kept under promo_json, which the later launch reads when the
		// service is gone.
		assertTrue(prefs("gzh_lic").getString("promo_json", "").contains("Weekend tournament"));
		File cache = new File(a.getCacheDir(), "promo");
		// The cache name is the image path with its slashes turned into underscores, so
		// /promo/cup.png becomes _promo_cup.png.
		assertTrue(new File(cache, "_promo_cup.png").isFile());
		assertFalse("a missing image is not cached", new File(cache, "_promo_missing.png").exists());
		assertEquals(8, promoImage(a, 0).getWidth());
		// The card whose image could not be fetched keeps a null bitmap.
		assertNull(promoImage(a, 1));
		click(decor(a), "Weekend tournament");
		assertEquals("https://site.example/cup", next(a).getDataString());

		// The next start shows the cached cards and its image from the cache, even with the service gone.
		service.stop();  // the API base now refuses connections
		LicenseActivity b = launch(ServiceHarness.launchIntent());
		assertTrue(Views.text(decor(b)).contains("Weekend tournament"));
		await(() -> promoImage(b, 0) != null);
		assertNotNull(promoImage(b, 0));
	}

	private static Bitmap promoImage(LicenseActivity a, int card) {
		// Assumes each card is a ViewGroup whose first child is the ClippedBitmapView that holds
		// its image.
		return ((ClippedBitmapView) ((ViewGroup) a.promoRow.getChildAt(card)).getChildAt(0)).bitmap;
	}

	@Test
	public void autoplayRequestOpensTheEnginePicker() throws Exception {
		LicenseActivity a = home(ServiceHarness.start());
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// Skin.allowLaunch returns false for a bare Activity and starts an intent with zf_autoplay
		// set, which is then launched as the launcher.
		assertFalse(Skin.allowLaunch(game));
		Intent autoplay = next(game);
		assertTrue(autoplay.getBooleanExtra("zf_autoplay", false));
		LicenseActivity b = launch(autoplay);
		assertTrue(Views.text(b.bodyContainer).contains("Which engine?"));
		// The launcher removes the extra once it has handled it, so the request acts once per
		// intent.
		assertFalse("fires once per intent", b.getIntent().hasExtra("zf_autoplay"));

		// Without the game folders: the setup screen and the request to set them first.
		new File(prefs("generalszh_setup").getString("game_path", null), "INIZH.big").delete();
		// The extra is set again on a copy, so this launch carries the request whatever the
		// earlier launch did to the intent.
		LicenseActivity c = launch(new Intent(autoplay).putExtra("zf_autoplay", true));
		assertEquals(6, c.screenState);
		assertTrue(Views.text(decor(c)).contains("Set the game folders first — see the search below"));
	}
}
