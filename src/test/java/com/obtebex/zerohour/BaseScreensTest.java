/*
 * Robolectric tests that drive SetupActivity, FolderPickerActivity and LogViewerActivity through
 * real clicks and activity results, and check the styling and navigation Skin adds to them.
 * Folders of dummy game files live under a TemporaryFolder, and the outcome of a folder pick is
 * read back from the "generalszh_setup" preferences, which the screens write. Every click and
 * result is followed by idling the main looper, so that work the screen posted has run before the
 * next assertion. Background work, such as building the log zip, is awaited by repeatedly idling
 * for a fixed time.
 */
package com.obtebex.zerohour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtebex.zerohour.license.HelpDialog;
import com.obtebex.zerohour.license.LicenseActivity;
import com.obtebex.zerohour.license.RoundedRectDrawable;
import com.obtebex.zerohour.license.ServiceHarness;
import com.obtebex.zerohour.license.Skin;
import com.obtebex.zerohour.license.Views;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 28-31: the base screens the launcher starts by name, and Skin's hooks on them. */
@RunWith(RobolectricTestRunner.class)
public class BaseScreensTest {
	/**
	 * Gives each test a fresh directory that is deleted afterwards, so game folders made by one
	 * test are never seen by another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context app;

	/**
	 * Runs before every test, so each activity built afterwards starts from the storage and uid
	 * state that launchIntent prepares.
	 */
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ServiceHarness.launchIntent(); // shared storage and the app's uid, as at a start
	}

	/**
	 * Tests read the keys "game_path" and "base_generals_path" here to see what a pick actually
	 * saved, independent of what the screen shows.
	 */
	private SharedPreferences setup() {
		return app.getSharedPreferences("generalszh_setup", 0);
	}

	/**
	 * Every file gets the same four bytes. Only the set of file names decides how the screens
	 * treat a folder in these tests, for example three .big files for the original Generals.
	 * Calling it again on an existing folder reuses it and adds files.
	 */
	private File folder(File parent, String name, String... files) throws Exception {
		File dir = new File(parent, name);
		dir.mkdirs();
		for (String f : files) Files.write(new File(dir, f).toPath(), "data".getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	private static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	/**
	 * A missing view fails with the looked-for text as the message. Idling afterwards runs
	 * whatever the click posted, so the caller can assert on the result straight away.
	 */
	private static void click(Activity a, String text) {
		View v = Views.withText(root(a), text);
		assertNotNull(text, v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper while background threads post back. */
	private static void settle(long millis) throws InterruptedException {
		// Idles every 50 ms for the whole span, even if the work finished early, because one idle
		// call would miss messages a background thread posts later. settle(3000) gives about 60
		// idle passes.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * The same extra carries the picker's start folder on the way in and the chosen folder on the
	 * way out.
	 */
	private static Intent result(String path) {
		return new Intent().putExtra("selected_path", path);
	}

	/**
	 * If nothing was started, getNextStartedActivity returns null, and the test fails here with a
	 * NullPointerException.
	 */
	private static String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Request code 1001 is the game-folder pick and 1003 the original-Generals pick. With nothing
	 * saved, the first picker opens at external storage. The second opens at the mod folder's
	 * parent: with the mod at Games/ShockWave, it opens at Games.
	 */
	@Test
	public void setupChoosesBothFoldersThroughThePicker() throws Exception {
		File games = tmp.newFolder("Games");
		File mod = folder(games, "ShockWave", "INIZH.big");
		File photos = folder(games, "Photos", "a.jpg");
		File base = folder(games, "Generals", "Terrain.big", "Textures.big", "W3D.big");
		SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
		assertTrue(Views.text(root(a)).contains("Not set\nOriginal Generals: Not set\n"));

		click(a, "Choose game folder");
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(1001, pick.requestCode);
		assertEquals(FolderPickerActivity.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals(Environment.getExternalStorageDirectory().getPath(), pick.intent.getStringExtra("selected_path"));
		// The result ends in "/", but the next assertion shows the path is saved without it.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, result(mod.getPath() + "/"));
		assertEquals(mod.getPath(), setup().getString("game_path", null));
		// The mod lacks the original Generals: the status explains it (Skin.statusFix, folderProblem).
		String need = "This mod needs the original Generals — set it above.";
		// A mod folder holding only INIZH.big is saved but reported as incomplete. The same
		// explanation appears both in the status and as a toast.
		assertTrue(Views.text(root(a)).contains("Incomplete\nFolder: " + mod.getPath() + "\n" + need + "\nChoose game folder\n"));
		assertEquals(need, ShadowToast.getTextOfLatestToast());

		click(a, "Choose original Generals folder");
		pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(1003, pick.requestCode);
		assertEquals(games.getPath(), pick.intent.getStringExtra("selected_path"));
		// A folder that isn't the original Generals is refused.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, result(photos.getPath()));
		assertNull(setup().getString("base_generals_path", null));
		assertEquals(app.getString(R.string.setup_base_generals_not_here), ShadowToast.getTextOfLatestToast());
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, result(base.getPath()));
		assertEquals(base.getPath(), setup().getString("base_generals_path", null));
		assertTrue(Views.text(root(a)).contains("Folder: " + mod.getPath() + "\nReady\nOriginal Generals: " + base.getPath() + "\n"));
	}

	@Test
	public void setupFollowsTheLaunchersActionsAndGoesBack() throws Exception {
		File game = folder(tmp.getRoot(), "ZH", "INIZH.big", "Terrain.big", "Textures.big", "W3D.big");
		File base = folder(tmp.getRoot(), "Generals", "Terrain.big", "Textures.big", "W3D.big");
		// set_game: the path is applied and Setup returns.
		Intent setGame = new Intent(app, SetupActivity.class).putExtra("zf_action", "set_game").putExtra("zf_path", game.getPath());
		// (The window has the focus, as on a device.)
		SetupActivity a = Robolectric.buildActivity(SetupActivity.class, setGame).setup().windowFocusChanged(true).get();
		// idleFor advances the looper clock by 400 ms, so work the screen posted with a delay also
		// runs before the preference is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(game.getPath(), setup().getString("game_path", null));
		assertTrue(a.isFinishing());

		// pick_base: the picker opens; once a new folder is saved, the next resume returns.
		Intent pickBase = new Intent(app, SetupActivity.class).putExtra("zf_action", "pick_base");
		// The controller is kept so that pause and resume can be replayed after the picker result
		// arrives.
		ActivityController<SetupActivity> c = Robolectric.buildActivity(SetupActivity.class, pickBase).setup().windowFocusChanged(true);
		a = c.get();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(1003, pick.requestCode);
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, result(base.getPath()));
		// The screen finishes on the resume that follows a saved pick, not at the result itself,
		// so the test must cycle pause and resume before waiting.
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertEquals(base.getPath(), setup().getString("base_generals_path", null));
		assertTrue(a.isFinishing());

		// Back (the app bar's back icon) returns to the launcher.
		a = Robolectric.buildActivity(SetupActivity.class).setup().get();
		Views.withText(root(a), "Back to ZeroFront").performClick();
		Intent back = shadowOf(a).getNextStartedActivity();
		assertEquals(LicenseActivity.class.getName(), back.getComponent().getClassName());
		// The flags must equal exactly NEW_TASK | CLEAR_TOP, not merely contain them. Compare the
		// SINGLE_TOP pair that returnToHub uses in skinHooksOnTheSetupScreen.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
		assertTrue(a.isFinishing());
	}

	@Test
	public void folderPickerBrowsesAndReturnsTheChosenFolder() throws Exception {
		File games = tmp.newFolder("Games");
		File zh = folder(games, "ZeroHour", "INIZH.big");
		folder(games, "other");
		// The ".cache" folder is made to show that dot-folders are left out of the list. The
		// expected row order puts "other" before "ZeroHour", so the sort is not plain String
		// order.
		folder(games, ".cache");
		// A start path that no longer exists opens the nearest folder above it.
		Intent start = new Intent(app, FolderPickerActivity.class).putExtra("selected_path", games.getPath() + "/gone/deeper");
		FolderPickerActivity a = Robolectric.buildActivity(FolderPickerActivity.class, start).setup().get();
		ListView list = find(root(a), ListView.class);
		// Takes the text between the title and the ".." row: the folder actually opened (Games,
		// the nearest existing ancestor of gone/deeper) and the invalid-folder hint.
		assertEquals(games.getPath() + "\n" + app.getString(R.string.folderpicker_hint_invalid) + "\n", Views.text(root(a)).split("Choose a folder\n")[1].split("\\.\\.")[0]);
		assertEquals(".. (up one level)|other|ZeroHour", rows(list));
		// Position 0 is the up row, so position 2 is ZeroHour. Clicking 0 afterwards climbs back
		// to Games, and the final click re-enters ZeroHour before the folder is confirmed.
		list.performItemClick(null, 2, 2);
		assertTrue(Views.text(root(a)).contains(zh.getPath() + "\nGame files found in this folder.\n"));
		list.performItemClick(null, 0, 0);
		assertTrue(Views.text(root(a)).contains(games.getPath() + "\nNo game files here."));
		list.performItemClick(null, 2, 2);
		click(a, "Use this folder");
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(zh.getPath(), shadowOf(a).getResultIntent().getStringExtra("selected_path"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void logViewerShowsTheClassicLogWithTheExitHistory() throws Exception {
		Files.write(new File(app.getFilesDir(), "crash.log").toPath(),
				"FATAL error in W3DDisplay\nframe 12\n".getBytes(StandardCharsets.UTF_8));
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// Adds a native-crash exit record with status 11, which the viewer lists under its Android
		// exit-history heading after the log files.
		shadowOf(am).addApplicationExitInfo(app.getPackageName(), 4242, ApplicationExitInfo.REASON_CRASH_NATIVE, 11);
		LogViewerActivity a = Robolectric.buildActivity(LogViewerActivity.class).setup().get();
		TextView log = a.findViewById(android.R.id.text1);
		String text = log.getText().toString();
		assertTrue(text, text.startsWith("=== crash.log (last crash) ===\nFATAL error in W3DDisplay\nframe 12\n"));
		// A log that isn't there is named as such.
		assertTrue(text, text.contains("=== generals-stderr.log (last run) ===\nNo log yet: start the game once.\n"));
		assertTrue(text, text.contains("\n=== Закрытия приложения (данные Android) ===\n"));
		assertTrue(text, text.contains("CRASH_NATIVE (вылет движка) · status 11"));
		Spanned colored = (Spanned) log.getText();
		// Looks for spans only on the first character of "FATAL". error[0] throws if that line
		// carries no color, and the "frame 12" line must carry none.
		ForegroundColorSpan[] error = colored.getSpans(text.indexOf("FATAL"), text.indexOf("FATAL") + 1, ForegroundColorSpan.class);
		assertEquals(0xFFD9534F, error[0].getForegroundColor());
		assertEquals(0, colored.getSpans(text.indexOf("frame 12"), text.indexOf("frame 12") + 1, ForegroundColorSpan.class).length);
		// Copy takes the whole text, the exit history included.
		click(a, "Copy");
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(text, clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void skinHooksOnTheSetupScreen() throws Exception {
		SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
		float density = app.getResources().getDisplayMetrics().density;
		// appBar: back icon first, help icon last, the title restyled.
		TextView title = (TextView) Views.withText(root(a), "Game setup");
		// The title sits one layout below the bar row, so the bar is its grandparent. The back
		// icon is the bar's first child and the help icon its last.
		LinearLayout bar = (LinearLayout) title.getParent().getParent();
		assertEquals("Back to ZeroFront", bar.getChildAt(0).getContentDescription());
		assertEquals("Help", bar.getChildAt(bar.getChildCount() - 1).getContentDescription());
		// getTextSize is in pixels, so 18 times density means 18 dp at the default font scale.
		assertEquals(18 * density, title.getTextSize(), 0.01f);
		// page, card, section, chip: the header sits above a flat rounded panel; the chip is square.
		View header = Views.withText(root(a), app.getString(R.string.setup_card_game_folder));
		LinearLayout headerRow = (LinearLayout) header.getParent();
		LinearLayout page = (LinearLayout) headerRow.getParent();
		// The panel is the sibling that follows the header row in the page. The header row's first
		// child is hidden, and the chip is the panel's first child.
		View panel = page.getChildAt(page.indexOfChild(headerRow) + 1);
		assertEquals("zf_panel", panel.getTag());
		assertTrue(panel.getBackground() instanceof RoundedRectDrawable);
		assertEquals(View.GONE, headerRow.getChildAt(0).getVisibility());
		TextView chip = (TextView) ((ViewGroup) panel).getChildAt(0);
		assertEquals(0f, ((GradientDrawable) chip.getBackground()).getCornerRadius(), 0f);
		// button: kind 0 is filled (ink text), kind 1 is an amber outline.
		Button choose = (Button) Views.withText(root(a), "Choose game folder");
		assertTrue(choose.getBackground() instanceof StateListDrawable);
		assertEquals(0xFF1A1206, choose.getCurrentTextColor());
		assertEquals(0xFFF0A830, ((Button) Views.withText(root(a), "Launch game")).getCurrentTextColor());
		// The help icon opens Help.
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		assertTrue(HelpDialog.current != null && HelpDialog.current.activity == a);
		// Dismissing clears the static HelpDialog.current, so the sheet does not stay open while
		// the next steps run.
		HelpDialog.current.dismiss(false);
		// returnToHub (no base screen calls it: called as the base app would) reuses the launcher.
		Skin.returnToHub(a);
		Intent hub = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, hub.getFlags());
		// allowLaunch: "Launch game" goes through the launcher with autoplay.
		click(a, "Launch game");
		Intent launch = shadowOf(a).getNextStartedActivity();
		assertEquals(LicenseActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(launch.getBooleanExtra("zf_autoplay", false));
		assertTrue(a.isFinishing());
		// setupTab: its "Back to ZeroFront" button tops the page and leaves Setup.
		a = Robolectric.buildActivity(SetupActivity.class).setup().get();
		View host = find(root(a), android.widget.ScrollView.class);
		LinearLayout content = (LinearLayout) ((ViewGroup) host).getChildAt(0);
		// Searching only the first child of the scroll content checks that the tab's back button
		// is at the top of the page, not just somewhere on it.
		View tabBack = Views.withText(content.getChildAt(0), "Back to ZeroFront");
		assertNotNull(tabBack);
		tabBack.performClick();
		assertEquals(LicenseActivity.class.getName(), started(a));
		assertTrue(a.isFinishing());
	}

	@Test
	public void skinHooksOnThePickerAndTheLogViewer() throws Exception {
		File zh = folder(tmp.getRoot(), "ZeroHour", "INIZH.big");
		Intent start = new Intent(app, FolderPickerActivity.class).putExtra("selected_path", zh.getPath());
		FolderPickerActivity p = Robolectric.buildActivity(FolderPickerActivity.class, start).setup().get();
		// screen: the path label keeps the end of a long path visible.
		TextView path = (TextView) Views.withText(root(p), zh.getPath());
		assertEquals(TextUtils.TruncateAt.START, path.getEllipsize());
		// folderRefresh: the valid hint becomes a green badge; folderRow: the up row is light amber.
		TextView hint = (TextView) Views.withText(root(p), "Game files found in this folder.");
		assertTrue(hint.getBackground() instanceof RoundedRectDrawable);
		// The hint's text color is set together with its badge background.
		assertEquals(-3938625, hint.getCurrentTextColor());
		ListView list = find(root(p), ListView.class);
		// Builds row 0 directly from the adapter, so its text color can be checked without laying
		// out the list.
		TextView up = (TextView) list.getAdapter().getView(0, null, list);
		assertEquals(0xFFFFBE4D, up.getCurrentTextColor());

		// screen on the log viewer: the path bar moves below the log; shareLogs shares the log zip.
		HelpDialog.zipInProgress = false; // a zip left running by an earlier test in this JVM
		LogViewerActivity l = Robolectric.buildActivity(LogViewerActivity.class).setup().get();
		ViewGroup content = (ViewGroup) ((ViewGroup) l.findViewById(android.R.id.content)).getChildAt(0);
		View share = Views.withText(root(l), "Share");
		// Share must sit inside the last child of the content view, which shows the path bar was
		// moved below the log.
		assertTrue(isAncestor(content.getChildAt(content.getChildCount() - 1), share));
		share.performClick();
		// The zip is built off the main thread, so three seconds of idling pass before looking for
		// the chooser.
		settle(3000);
		Intent chooser = shadowOf(l).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM)).endsWith("/zerofront-logs.zip"));
	}

	private static boolean isAncestor(View parent, View child) {
		// Climbs the parent chain and stops when the parent is no longer a View, as at the window
		// root.
		for (View v = child; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v == parent) return true;
		}
		return false;
	}

	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		// Joins the adapter's items as text with "|", matching the string form asserted in
		// folderPickerBrowsesAndReturnsTheChosenFolder.
		for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(i > 0 ? "|" : "").append(list.getAdapter().getItem(i));
		return sb.toString();
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// Depth-first, in child order. The view itself counts, so the first match wins, and null
		// means none in the whole tree.
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T hit = find(((ViewGroup) view).getChildAt(i), type);
				if (hit != null) return hit;
			}
		}
		return null;
	}
}
