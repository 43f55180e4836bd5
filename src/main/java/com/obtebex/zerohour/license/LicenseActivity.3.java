package com.obtebex.zerohour.license;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Locale;

public class LicenseActivity extends Activity {

	static final int SCREEN_MAIN = 1;
	static final int SCREEN_CHECKING = 2;

	static final int STATE_AWAITING_INSTALL = 1;

	static final int MINT = -8402566;
	static final int SOFT = -2698296;
	static final int MUTED = -7433846;
	static final int ORANGE = -1005520;
	static final int DANGER = -2534577;

	static final int DP_PAD_XS = 6;
	static final int DP_PAD_M = 8;
	static final int DP_CARD_PAD = 16;

	static final int CODE_GROUP_LEN = 4;
	static final int CODE_PREFIX_LEN = 12;

	public UI ui;
	public FrameLayout root;
	public LinearLayout body;
	public FrameLayout popupLayer;

	public FrameLayout content;
	public byte screenState;

	public TextView snackbar;
	public UpdateCard overlay;
	public Runnable hideSnack;

	public boolean busy;
	public boolean animating;
	public long deadline;
	public int waitSec;
	public int elapsedSec;

	public ObjectAnimator pulse;
	public final ArrayList scrollTags = new ArrayList();
	public final ArrayList dividerTags = new ArrayList();

	public LicenseRequest pendingPlayer;
	public Runnable backAction;
	public Runnable onReturnCallback;
	public String gameDir;
	public String deviceId;
	public boolean prefLtr;

	public long prevTapTime;

	public LinearLayout keyBar;
	public TextView keyVal;
	public TextView deviceHint;
	public LicenseButton activateBtn;
	public EditText callsignInput;
	public long lastRequestMs;

	public final ActionRunnable ticker = new ActionRunnable(this, (byte) 22);

	public final UpdateInstaller updater = new UpdateInstaller(this);

	public String lastMessage = "";

	/**
	 * Kind 1 always means the install prompt. Kind 2 shows a snackbar only when isTemp is set and
	 * otherwise does nothing. Every other kind opens the engine picker.
	 */
	public final void presentEngineResult(LicenseRequest r, boolean isTemp) {
		if (r.kind == STATE_AWAITING_INSTALL) {
			showInstallPrompt();
			return;
		}
		if (r.kind == 2) {
			if (isTemp) {
				removeOverlay();
				showSnackbar(LicenseUtil.describeMod(detectInstall(this).deviceId, prefLtr), "check_circle", MINT);
			}
		} else {
			showEnginePicker(r.ok, r.message, r.canRetry);
		}
	}

	public final void handleSetupResult(LicenseRequest result, boolean isTemp) {
		if (!isTemp) {
			finishSetup(false);
			return;
		}
		// Keeps a copy of the result with a null path for use after the setup activity returns.
		// The path goes to that activity through the "zf_path" extra instead.
		pendingPlayer = new LicenseRequest(result.ok, result.message, result.canRetry, null, result.kind);
		Intent setup = new Intent();
		setup.setClassName(this, "com.obtebex.zerohour.SetupActivity");
		setup.putExtra("zf_action", "set_game");
		setup.putExtra("zf_path", result.path);
		startActivity(setup);
	}

	public final TextView buildStatusText(String text) {
		TextView tv = ui.createText(text, 13, MUTED, Brand.body());
		tv.setLineSpacing(0, 1.25F);
		return tv;
	}

	public final void setRussian(boolean ru) {
		// Only a real change is saved and redrawn. Here prefLtr holds the Russian choice, and
		// onReturnCallback rebuilds whichever screen is showing.
		if (ru != prefLtr) {
			getSharedPreferences("generalszh_setup", 0).edit().putString("language_tag", ru ? "ru" : "en").apply();
			prefLtr = ru;
			if (onReturnCallback != null) {
				onReturnCallback.run();
			}
		}
	}

	/**
	 * The steps run in order: drop the overlay, clear the old views and tag lists, add the new
	 * layout, collect its tags, then update heights. If the tag lists were not cleared first,
	 * views from the previous screen would stay in them.
	 */
	public final void showScreen(int state, LinearLayout layout, boolean centered) {
		screenState = (byte) state;
		removeOverlay();
		content.removeAllViews();
		scrollTags.clear();
		dividerTags.clear();
		// Gravity 1 is horizontal centre. When centered is set, the width is capped at 520dp, or
		// the screen width if that is smaller.
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(-1, -1, 1);
		if (centered) {
			flp.width = Math.min(getResources().getDisplayMetrics().widthPixels, ui.dp(520));
		}
		content.addView(layout, flp);
		collectTaggedViews(layout);
		updateLayoutHeights();
	}

	public final void setProgressMessage(String text, int color) {
		// Does nothing until showMain has created the hint view.
		if (deviceHint != null) {
			deviceHint.setText(text);
			deviceHint.setTextColor(color);
			deviceHint.setVisibility(View.VISIBLE);
			if (callsignInput != null) {
				// Error colour marks the key field as invalid.
				ui.setErrorState(callsignInput, color == DANGER);
			}
		}
	}

	public final LinearLayout createSheet() {
		LinearLayout sheet = ui.createVerticalLayout();
		// The stroke width is at least 1 px, so it never rounds down to zero on low-density
		// screens.
		sheet.setBackground(new RoundedRectDrawable(-15328744, -13354186, Math.max(1, ui.dp(1)), ui.dp(16), 1));
		sheet.setElevation(ui.dp(16));
		sheet.setClickable(true);
		sheet.setPadding(0, ui.dp(DP_PAD_M), 0, ui.dp(20));
		View handle = new View(this);
		handle.setBackground(new PillDrawable(1.0F, -13354186));
		LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(ui.dp(36), ui.dp(4));
		handleLp.gravity = 1;
		handleLp.bottomMargin = ui.dp(12);
		sheet.addView(handle, handleLp);
		return sheet;
	}

	public final LinearLayout createSheetRow(String icon, String label, int color, String trailingIcon, String value, Runnable action) {
		LinearLayout row = ui.createRow();
		row.setPadding(ui.dp(20), 0, ui.dp(20), 0);
		row.setMinimumHeight(ui.dp(56));
		// The row is fixed at 56dp tall. A color of 0 means the default icon and label colours are
		// used.
		row.setBackground(ui.createRipple(new PresetStyle((byte) 7), new PresetStyle((byte) 8), 0, 2, false));
		row.setClickable(true);
		row.addView(ui.createIcon(22, color != 0 ? color : -4935000, icon));
		TextView title = ui.createText(label, 15, color != 0 ? color : SOFT, Brand.body());
		title.setPadding(ui.dp(16), 0, ui.dp(DP_PAD_M), 0);
		row.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
		if (value != null) {
			TextView valueView = ui.createEllipsizedText(value, 13, MUTED);
			valueView.setPadding(0, 0, ui.dp(DP_PAD_M), 0);
			row.addView(valueView);
		}
		if (trailingIcon != null) {
			row.addView(ui.createIcon(22, "content_copy".equals(trailingIcon) ? ORANGE : -9276050, trailingIcon));
		}
		row.setOnClickListener(new RunnableClickListener(action, (byte) 1));
		row.setLayoutParams(new LinearLayout.LayoutParams(-1, ui.dp(56)));
		return row;
	}

	/* Upper-cased prefix of the device id, split into dash-separated groups. */
	public final String formatKey(int length) {
		String id = deviceId;
		String head = id.substring(0, Math.min(length, id.length())).toUpperCase(Locale.ROOT);
		StringBuilder builder = new StringBuilder();
		int next;
		for (int start = 0; start < head.length(); start = next) {
			if (builder.length() > 0) {
				builder.append('-');
			}
			next = start + CODE_GROUP_LEN;
			builder.append(head, start, Math.min(head.length(), next));
		}
		return builder.toString();
	}

	/**
	 * A null path gives "". Only a leading "/storage/emulated/0" and one optional slash are
	 * replaced. For example, "/storage/emulated/0/Games/ZH" becomes "Storage/Games/ZH".
	 */
	public final String shortenStoragePath(String path) {
		return path == null ? "" : path.replaceFirst("^/storage/emulated/0/?", prefLtr ? "Память/" : "Storage/");
	}

	public final void showMain(String error) {
		// When the language changes, this screen is rebuilt with the same error message.
		onReturnCallback = new TextActionRunnable(this, error, (byte) 8);
		// Back navigation is offered only when a stored license exists and is still valid.
		backAction = (LicenseGuard.loadLicense(this) != null && LicenseGuard.isLicenseValid(this)) ? new ActionRunnable(this, (byte) 6) : null;

		LinearLayout page = ui.createVerticalLayout();
		page.addView(createDivider(true));
		LinearLayout chrome = ui.createRow();
		chrome.setPadding(ui.dp(16), ui.dp(8), ui.dp(8), ui.dp(8));
		chrome.addView(ui.createLogo());
		LinearLayout titles = ui.createVerticalLayout();
		titles.setPadding(ui.dp(10), 0, 0, 0);
		titles.addView(ui.createText("ZeroFront", 16, SOFT, Brand.display()));
		titles.addView(ui.createText(prefLtr ? "Тактический лаунчер" : "Tactical launcher", 11, MUTED, Brand.body()));
		chrome.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
		chrome.addView(HelpDialog.helpButton(this, ui));
		LinearLayout locale = buildLanguageToggle(true);
		LinearLayout.LayoutParams localeLp = new LinearLayout.LayoutParams(-2, -2);
		localeLp.setMarginEnd(ui.dp(DP_PAD_M));
		chrome.addView(locale, localeLp);
		page.addView(chrome, new LinearLayout.LayoutParams(-1, ui.dp(56)));

		LinearLayout column = ui.createVerticalLayout();
		ScrollView scroller = new ScrollView(this);
		scroller.setFillViewport(true);
		scroller.setVerticalScrollBarEnabled(false);
		scroller.addView(column, new FrameLayout.LayoutParams(-1, -2));
		page.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));

		// The weight-1 scroller between the header and the dividers takes all the remaining
		// height.
		page.addView(ui.createVerticalLayout(), new LinearLayout.LayoutParams(-1, -2));
		page.addView(createDivider(false));

		FrameLayout hero = new FrameLayout(this);
		final int heroH = ui.dp(168);
		final int heroRadius = ui.dp(14);
		hero.setBackground(new RoundedRectDrawable(-14933730, 0, 0, heroRadius, 0));
		ClippedBitmapView art = new ClippedBitmapView(this, heroRadius, heroRadius);
		int heroId = getResources().getIdentifier("zf_onb", "drawable", getPackageName());
		Bitmap heroBmp = null;
		// getIdentifier returns 0 when the drawable is absent. Any decode failure, including
		// running out of memory, leaves the bitmap null, and that null is passed to the view.
		if (heroId != 0) {
			try {
				heroBmp = BitmapFactory.decodeResource(getResources(), heroId);
			} catch (Throwable t) {
				heroBmp = null;
			}
		}
		art.setBitmap(heroBmp, 0.7F, 0.5F);
		hero.addView(art, new FrameLayout.LayoutParams(-1, -1));
		View scrim = new View(this);
		scrim.setBackground(new LinearGradientDrawable(new int[] { 0, 0, UI.withAlpha(0.75F, -15789551) }, new float[] { 0, 0.45F, 1 }));
		hero.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
		LinearLayout heroTexts = ui.createVerticalLayout();
		TextView eyebrow = ui.createUppercaseText("C&C: Generals", 11, 0.08F, -10870);
		eyebrow.setTypeface(Brand.body());
		heroTexts.addView(eyebrow);
		heroTexts.addView(ui.createText("Zero Hour", 24, SOFT, Brand.display()));
		// 8388691 is bottom|start gravity, so the titles sit in the lower leading corner of the
		// hero.
		FrameLayout.LayoutParams heroLp = new FrameLayout.LayoutParams(-2, -2, 8388691);
		heroLp.leftMargin = ui.dp(16);
		heroLp.bottomMargin = ui.dp(14);
		hero.addView(heroTexts, heroLp);
		LinearLayout.LayoutParams heroFrame = new LinearLayout.LayoutParams(-1, heroH);
		heroFrame.leftMargin = ui.dp(DP_CARD_PAD);
		heroFrame.rightMargin = ui.dp(DP_CARD_PAD);
		column.addView(hero, heroFrame);

		LinearLayout card = ui.createVerticalLayout();
		card.setPadding(ui.dp(DP_CARD_PAD), ui.dp(20), ui.dp(DP_CARD_PAD), 0);
		column.addView(card);

		addUpgradeCard(card);
		card.addView(buildProgressBar(1, 3, prefLtr ? "Активация" : "Activation"));
		ui.addWithTopMargin(card, buildTitle(prefLtr ? "Активация доступа" : "Activate access", prefLtr ? "Ключ привязывается к этому устройству." : "The key is bound to this device."), 16);

		TextView caption = ui.createText(prefLtr ? "Ключ доступа" : "Access key", 13, -4935000, Brand.body());
		ui.addWithTopMargin(card, caption, 16);
		callsignInput = ui.createEditText("ZF-XXXX-XXXX-XXXX", true);
		callsignInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// The key is forced to upper case and cut off at 32 characters.
		callsignInput.setFilters(new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter(32) });
		callsignInput.setTextSize(14);
		String saved = LicenseGuard.getStoredKey(this);
		// The stored "TRIAL" marker is not a key, so the field starts empty in that case.
		callsignInput.setText("TRIAL".equals(saved) ? "" : saved);
		EditText field = callsignInput;
		field.addTextChangedListener(new LicenseCodeWatcher(this));
		LinearLayout inputRow = ui.createRow();
		inputRow.addView(field, new LinearLayout.LayoutParams(0, ui.dp(48), 1));
		View pasteBtn = ui.createButton(1, "content_paste", prefLtr ? "Вставить" : "Paste", 12, 48, new ActionClickListener2(this, (byte) 13));
		pasteBtn.setPadding(ui.dp(12), 0, ui.dp(12), 0);
		LinearLayout.LayoutParams pasteLp = new LinearLayout.LayoutParams(-2, ui.dp(48));
		pasteLp.leftMargin = ui.dp(DP_PAD_M);
		inputRow.addView(pasteBtn, pasteLp);
		ui.addWithTopMargin(card, inputRow, 6);

		keyBar = ui.createRow();
		keyBar.setPadding(ui.dp(12), 0, ui.dp(12), 0);
		keyBar.setMinimumHeight(ui.dp(44));
		keyBar.setBackground(ui.createRipple(new StyleSupplier(this, (byte) 5), new StyleSupplier(this, (byte) 6), ui.dp(8), 0, false));
		keyBar.setClickable(true);
		keyBar.addView(ui.createIcon(18, ORANGE, "content_paste"));
		keyVal = ui.createText("", 13, -10870, Brand.body());
		keyVal.setSingleLine(true);
		keyVal.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		keyVal.setPadding(ui.dp(10), 0, ui.dp(DP_PAD_M), 0);
		keyBar.addView(keyVal, new LinearLayout.LayoutParams(0, -2, 1));
		keyBar.addView(ui.createText(prefLtr ? "Вставить" : "Paste", 13, ORANGE, Brand.bold()));
		keyBar.setOnClickListener(new LicenseKeyClickListener(this, field, (byte) 0));
		// The paste bar starts hidden. The focus and text listeners decide when it appears.
		keyBar.setVisibility(View.GONE);
		ui.addWithTopMargin(card, keyBar, DP_PAD_M);
		field.setOnFocusChangeListener(new LicenseFocusListener(this));
		TextView hint = ui.createText("", 13, MUTED, Brand.body());
		hint.setLineSpacing(0, 1.2F);
		hint.setVisibility(View.GONE);
		deviceHint = hint;
		ui.addWithTopMargin(card, hint, DP_PAD_XS);

		activateBtn = ui.createButton(0, null, prefLtr ? "Активировать" : "Activate", 15, 48, new LicenseKeyClickListener(this, field, (byte) 1));
		ui.addWithTopMargin(card, activateBtn, 16);

		// The trial button appears only while a license is still required.
		if (LicenseGuard.needsLicense(this)) {
			View trial = ui.createButton(1, null, prefLtr ? "Попробовать бесплатно" : "Try for free", 15, 48, new ActionClickListener2(this, (byte) 14));
			ui.addWithTopMargin(card, trial, DP_PAD_M);
		}

		View buyBtn = ui.createButton(2, "send", prefLtr ? "Купить ключ в Telegram" : "Buy a key in Telegram", 14, 44, new ActionClickListener2(this, (byte) 15));
		ui.addWithTopMargin(card, buyBtn, DP_PAD_M);

		// This must run after deviceHint and callsignInput are assigned above. Otherwise
		// setProgressMessage would skip the hint and the error state.
		if (error != null) {
			setProgressMessage(error, DANGER);
		}

		// This weight-1 spacer, together with setFillViewport, pushes the footer to the bottom
		// when the content is short.
		column.addView(new View(this), new LinearLayout.LayoutParams(-1, 0, 1));
		LinearLayout footer = ui.createVerticalLayout();
		footer.setPadding(ui.dp(DP_CARD_PAD), ui.dp(24), ui.dp(DP_CARD_PAD), ui.dp(12));
		LinearLayout deviceRow = ui.createRow();
		deviceRow.setPadding(ui.dp(12), 0, ui.dp(12), 0);
		deviceRow.setBackground(ui.createRipple(new StyleSupplier(this, (byte) 1), new StyleSupplier(this, (byte) 2), 0, 2, false));
		deviceRow.addView(ui.createText(prefLtr ? "ID устройства" : "Device ID", 13, -4935000, Brand.body()), new LinearLayout.LayoutParams(0, -2, 1));
		// The first 12 characters of the device id are shown as three groups of 4.
		deviceRow.addView(ui.createEllipsizedText(formatKey(CODE_PREFIX_LEN), 13, SOFT));
		View copy = ui.createIcon(16, ORANGE, "content_copy");
		((LinearLayout.LayoutParams) copy.getLayoutParams()).leftMargin = ui.dp(DP_PAD_M);
		deviceRow.addView(copy);
		deviceRow.setClickable(true);
		deviceRow.setOnClickListener(new ActionClickListener2(this, (byte) 3));
		deviceRow.setLayoutParams(new LinearLayout.LayoutParams(-1, ui.dp(44)));
		footer.addView(deviceRow);
		LinearLayout legal = ui.createRow();
		legal.addView(ui.createText(prefLtr ? "Открытый код · GPL-3.0" : "Open source · GPL-3.0", 11, -9276050, Brand.body()), new LinearLayout.LayoutParams(0, -2, 1));
		String webLabel = prefLtr ? "Официальный сайт" : "Official website";
		TextView link = ui.createText(webLabel, 13, -16819, Brand.body());
		link.setSingleLine(true);
		Drawable globe = ui.loadIcon("language", -16819);
		if (globe != null) {
			globe.setBounds(0, 0, ui.dp(18), ui.dp(18));
			link.setCompoundDrawablesRelative(globe, null, null, null);
			link.setCompoundDrawablePadding(ui.dp(4));
		}
		// 16 is vertical-centre gravity.
		link.setGravity(16);
		link.setPadding(0, ui.dp(8), 0, ui.dp(8));
		link.setOnClickListener(new ActionClickListener2(this, (byte) 25));
		legal.addView(link);
		ui.addWithTopMargin(footer, legal, DP_PAD_M);
		column.addView(footer);

		showScreen(SCREEN_MAIN, page, true);
	}

	public final void showChecking() {
		// On this screen activateBtn now points to the Retry button, not the Activate button from
		// the main screen.
		onReturnCallback = new ActionRunnable(this, (byte) 5);
		backAction = null;
		LoadingScreen loading = showLoading(null, -1005520, true, prefLtr ? "Проверяем подписку…" : "Checking subscription…", prefLtr ? "Обычно это занимает пару секунд." : "It usually takes a couple of seconds.", false);
		LinearLayout card = loading.body;
		activateBtn = ui.createButton(1, "refresh", prefLtr ? "Повторить" : "Retry", 15, 48, new ActionClickListener2(this, (byte) 11));
		ui.addWithTopMargin(card, activateBtn, 24);
		ui.addWithTopMargin(card, ui.createButton(2, null, prefLtr ? "Ввести другой ключ" : "Enter another key", 14, 44, new ActionClickListener2(this, (byte) 12)), DP_PAD_M);
		showScreen(SCREEN_CHECKING, loading.root, true);
	}

}
