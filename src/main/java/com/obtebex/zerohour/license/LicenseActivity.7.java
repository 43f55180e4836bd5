package com.obtebex.zerohour.license;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Locale;

public class LicenseActivity extends Activity {

    public static final PathInterpolator STANDARD_EASING = new PathInterpolator(0.4f, 0f, 0.2f, 1f);

    public ViewFactory ui;
    public FrameLayout rootLayout;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public long buildTime;
    public long lastEventTime;

    public boolean russian;

    public Runnable retryAction;
    public Runnable backAction;
    public Runnable folderAction;

    public int topInset;
    public int bottomInset;
    public int leftInset;
    public int rightInset;

    public final ArrayList<View> itemViews = new ArrayList<>();

    public LinearLayout actionRow;

    public FrameLayout bodyContainer;
    public final ArrayList<View> bottomDividers = new ArrayList<>();
    public final ActionRunnable hideSnackbarAction = new ActionRunnable(this, (byte) 22);
    public UpdateCard progressOverlay;
    public ActionButton actionButton;
    public final UpdateInstaller updateInstaller = new UpdateInstaller(this);

    /** Returns a key copied to the clipboard, or null. With acceptBarePayload a bare 12-character code is accepted too. */
    public final String readClipboardKey(boolean acceptBarePayload) {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null || !cm.hasPrimaryClip()) return null;
            ClipDescription description = cm.getPrimaryClipDescription();
            // A missing description does not reject the clip. Only a clip that declares no text
            // type is refused.
            if (description != null && !description.hasMimeType("text/*")) return null;
            ClipData clip = cm.getPrimaryClip();
            if (clip == null || clip.getItemCount() <= 0) return null;
            CharSequence text = clip.getItemAt(0).coerceToText(this);
            String code = ZfCodeUtils.extractCode(text);
            // A non-null code is returned as-is. The bare 12-character fallback runs only when
            // nothing was extracted, it is allowed, and the clip produced text.
            if (code != null || !acceptBarePayload || text == null) return code;
            // This keeps only ASCII letters and digits and upper-cases them with Locale.ROOT, so
            // the device language cannot change letters. For example, "abcd-efgh 1234" becomes
            // "ABCDEFGH1234", which has 12 characters and is then formatted.
            String compact = text.toString().replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
            return compact.length() == 12 ? ZfCodeUtils.formatCode(compact) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public final void showAccessSheet() {
        LicenseInfo rec = LicenseGuard.loadLicense(this);
        // Without a stored license no sheet is shown at all.
        if (rec == null) return;
        SubscriptionLabel view = computeLicenseView(rec);

        LinearLayout panel = ui.createVerticalLayout();
        // The border width is clamped to at least 1px, so it cannot round to zero on low-density
        // screens.
        panel.setBackground(new RoundedRectDrawable(-15328744, -13354186, Math.max(1, ui.dp(1)), ui.dp(16), 1));
        panel.setElevation(ui.dp(16));
        panel.setClickable(true);
        panel.setPadding(0, ui.dp(8), 0, ui.dp(20));

        View handle = new View(this);
        handle.setBackground(new DividerDrawable(1f, -13354186));
        LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(ui.dp(36), ui.dp(4));
        handleLp.gravity = Gravity.CENTER_HORIZONTAL;
        handleLp.bottomMargin = ui.dp(12);
        panel.addView(handle, handleLp);

        LinearLayout head = ui.createVerticalLayout();
        head.setPadding(ui.dp(20), ui.dp(4), ui.dp(20), ui.dp(12));
        head.addView(ui.createText(russian ? "Доступ" : "Access", 18f, -2698296, Brand.display()));
        LinearLayout status = ui.createRow();
        status.addView(view.buildLabel());
        TextView summary = ui.createText(view.primaryText + " · " + view.tertiaryText,
                13f, -4935000, Brand.body());
        summary.setPadding(ui.dp(8), 0, 0, 0);
        summary.setSingleLine(true);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        // A zero width with weight 1 lets the summary take the remaining row space and ellipsize
        // at the end instead of pushing the label out.
        status.addView(summary, new LinearLayout.LayoutParams(0, -2, 1f));
        ui.addWithTopMargin(head, status, 8);
        panel.addView(head);

        // Only the exact name "TRIAL" counts as a trial. Every other record gets the renew item,
        // which carries the record itself.
        boolean trialActive = "TRIAL".equals(rec.name);
        if (trialActive) {
            panel.addView(buildMenuItem("send", russian ? "Купить подписку" : "Buy subscription",
                    -10870, "open_in_new", null,
                    new LicenseActionTask(this, (byte) 6)));
        } else {
            panel.addView(buildMenuItem("send", russian ? "Продлить подписку" : "Renew subscription",
                    -10870, "open_in_new", null,
                    new LicenseRecordTask(this, rec, (byte) 1)));
        }

        panel.addView(buildMenuItem("key", russian ? "У меня есть ключ" : "I have a key",
                0, null, null,
                new LicenseActionTask(this, (byte) 7)));

        panel.addView(buildMenuItem("account_circle", russian ? "Сетевой профиль" : "Network profile",
                0, null, null,
                new LicenseActionTask(this, (byte) 8)));

        String deviceId = deviceIdValue(8);
        panel.addView(buildMenuItem("smartphone", russian ? "ID устройства" : "Device ID",
                0, "content_copy", deviceId,
                new LicenseActionTask(this, (byte) 9)));

        panel.addView(buildMenuItem("language", russian ? "Официальный сайт" : "Official website",
                0, "open_in_new", null,
                new LicenseActionTask(this, (byte) 10)));

        // --- Footer ---
        TextView footer = ui.createText(russian
                        ? "Открытый код · GPL-3.0 · модифицированная сборка GeneralsZH-Android-Port"
                        : "Open source · GPL-3.0 · modified build of GeneralsZH-Android-Port",
                11f, -9276050, Brand.body());
        footer.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), 0);
        panel.addView(footer);

        panel.addView(createDivider(false));

        updateLayoutHeights();
        attachSheet(panel, true);
    }


// =========================================================================
// Bottom sheet
// =========================================================================

    public final void dismissOverlay() {
        final FrameLayout body = bodyContainer;
        if (body == null) return;
        // The field is cleared before the exit animation, so a second back press or dismiss
        // returns early. The view itself stays in the layout until the end action removes it.
        bodyContainer = null;

        // The layout is expected to hold the overlay at index 0 and the panel at index 1.
        View overlay = body.getChildAt(0);
        View panel   = body.getChildAt(1);
        overlay.animate().alpha(0f).setDuration(200).start();
        // A TRUE tag marks a bottom sheet, which slides down by its own height. Any other tag gets
        // the shorter fade-and-shrink exit.
        boolean sheet = Boolean.TRUE.equals(body.getTag());
        if (sheet) {
            panel.animate().translationY(panel.getHeight())
                    .setDuration(200)
                    .setInterpolator(STANDARD_EASING)
                    .withEndAction(new ViewRemover(this, body, (byte) 0))
                    .start();
        } else {
            panel.animate().alpha(0f).scaleX(0.96f).scaleY(0.96f)
                    .setDuration(150)
                    .withEndAction(new ViewRemover(this, body, (byte) 1))
                    .start();
        }

        // folderAction is cleared before it runs, so the action can set a new folderAction without
        // that one being wiped.
        Runnable action = folderAction;
        folderAction = null;
        if (action != null) action.run();
    }

    public final void addScrollSheet(LinearLayout panel, LinearLayout column) {
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        FrameLayout.LayoutParams scrollLp = new FrameLayout.LayoutParams(-1, -2);
        scroll.addView(column, scrollLp);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, -2));

        panel.addView(createDivider(false));

        updateLayoutHeights();
        attachSheet(panel, true);
    }

    public final void removeOverlay() {
        if (bodyContainer == null) return;
        // Unlike dismissOverlay, this removes the layout at once with no animation.
        rootLayout.removeView(bodyContainer);
        bodyContainer = null;

        Runnable action = folderAction;
        folderAction = null;
        if (action != null) action.run();
    }

    public final void showModifiedCopyError() {
        retryAction = new ActionRunnable(this, (byte) 17);
        // With no backAction, back falls through to the default activity handling.
        backAction = null;
        LicenseLayout v = buildStatusScreen("gpp_bad", -2534577, false,
                russian ? "Эта копия изменена" : "This copy was modified",
                russian ? "Приложение было перепаковано и не запустится. Скачайте оригинальную версию — ссылка есть в боте."
                        : "The app was repackaged and won't start. Download the original version — the link is in the bot.", false);
        LinearLayout column = v.contentContainer;
        actionButton = ui.createButton(0, "send", russian ? "Открыть бота" : "Open the bot", 15f, 48,
                new ButtonClickAction(this, (byte) 21));
        ui.addWithTopMargin(column, actionButton, 24);
        showStep(5, v.rootContainer, true);
    }

    public final void collectTaggedViews(View v) {
        Object tag = v.getTag();
        // Views are appended and never replaced. Walking the same tree twice adds each tagged view
        // again. The walk is depth-first, so parents come before their children.
        if ("top".equals(tag)) itemViews.add(v);
        else if ("bottom".equals(tag)) bottomDividers.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) collectTaggedViews(group.getChildAt(i));
        }
    }

// =========================================================================
// Snackbar (floating card with slide-up + fade animation)
// =========================================================================

    public final void showSnackbar(String message, String iconName, int iconColor) {
        // Remove the old one instantly (without animation)
        if (actionRow != null) {
            // The previous snackbar is dropped instantly so only one is ever attached. Its pending
            // hide is rescheduled below.
            rootLayout.removeView(actionRow);
            actionRow = null;
        }

        LinearLayout snackbar = ui.createRow();
        snackbar.setPadding(ui.dp(16), ui.dp(6), ui.dp(8), ui.dp(6));
        snackbar.setMinimumHeight(ui.dp(52));
        snackbar.setBackground(new RoundedRectDrawable(-14933730, -13354186, Math.max(1, ui.dp(1)), ui.dp(14), 0));
        snackbar.setElevation(ui.dp(16));

        snackbar.addView(ui.createIcon(20, iconColor, iconName));

        TextView text = ui.createText(message, 14f, -2698296, Brand.body());
        text.setPadding(ui.dp(12), 0, ui.dp(8), 0);
        snackbar.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));

        View ok = ui.createButton(2, null, "OK", 13f, 36, new ButtonClickAction(this, (byte) 10));
        ok.setPadding(ui.dp(10), 0, ui.dp(10), 0);
        snackbar.addView(ok, new LinearLayout.LayoutParams(-2, ui.dp(36)));

        // The width is the root's width, or the display width before layout, minus 32dp of side
        // margin, capped at 560dp. For example, a 360dp-wide screen gives 328dp and a 1000dp
        // screen gives 560dp.
        int maxWidth = Math.min((rootLayout.getWidth() > 0
                        ? rootLayout.getWidth() : getResources().getDisplayMetrics().widthPixels) - ui.dp(32),
                ui.dp(560));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(maxWidth, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // bottomInset keeps the card above the system bar area.
        lp.bottomMargin = ui.dp(16) + bottomInset;
        rootLayout.addView(snackbar, lp);
        actionRow = snackbar;

        // The start state is set before the animation so the card rises 16dp while fading in.
        snackbar.setAlpha(0f);
        snackbar.setTranslationY(ui.dp(16));
        snackbar.animate().alpha(1f).translationY(0f)
                .setDuration(200).setInterpolator(STANDARD_EASING).start();

        // Removing the callback first restarts the 3-second timer for each new snackbar instead of
        // letting an older timer hide it early.
        mainHandler.removeCallbacks(hideSnackbarAction);
        mainHandler.postDelayed(hideSnackbarAction, 3000);
    }

    /** Copies text to the clipboard and confirms it with a snackbar. */
    public final void copyToClipboard(String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        showSnackbar(russian ? "Скопировано" : "Copied", "check_circle", -8402566);
    }

    public final void showTrialEnded(final String trialMessage) {
        retryAction = new MessageRunnable(this, trialMessage, (byte) 2);
        backAction = null;
        // A custom trialMessage is shown only in Russian. English always gets the default text,
        // and a null or empty message falls back to the default too.
        String desc = trialMessage != null && !trialMessage.isEmpty() && russian
                ? trialMessage
                : (russian
                ? "Оформите подписку в Telegram-боте — ключ придёт сразу после оплаты."
                : "Get a subscription in the Telegram bot — the key arrives right after payment.");
        LicenseLayout v = buildStatusScreen("hourglass_bottom", -1005520, false,
                russian ? "Пробный период закончился" : "Free trial has ended", desc, false);
        LinearLayout column = v.contentContainer;
        actionButton = ui.createButton(0, "send",
                russian ? "Купить подписку в Telegram" : "Buy in Telegram", 15f, 48,
                new ButtonClickAction(this, (byte) 6));
        ui.addWithTopMargin(column, actionButton, 24);
        ui.addWithTopMargin(column, ui.createButton(1, null,
                russian ? "У меня есть ключ" : "I have a key", 15f, 48,
                new ActionClickListener(this, trialMessage, (byte) 1)), 8);
        showStep(3, v.rootContainer, true);
    }

    public final void hideSnackbar() {
        final LinearLayout snackbar = actionRow;
        if (snackbar == null) return;
        // The field is cleared before the fade. A snackbar shown during the fade is then not
        // treated as this one, and a repeated call returns early.
        actionRow = null;
        snackbar.animate().alpha(0f).translationY(ui.dp(16))
                .setDuration(200)
                .withEndAction(new ViewRemover(this, snackbar, (byte) 2))
                .start();
    }

    public final void showUpdateRequired() {
        retryAction = new ActionRunnable(this, (byte) 12);
        backAction = null;

        LicenseLayout view = buildStatusScreen("download", -1005520, false,
                russian ? "Нужно обновить приложение" : "Please update the app",
                russian
                        ? "Эта версия больше не запускает игру. Скачайте новую и установите поверх этой — ключ, папки и настройки сохранятся."
                        : "This version can no longer start the game. Download the new one and install it over this one — your key, folders and settings stay.",
                true);
        LinearLayout column = view.contentContainer;

        // The recorded build time is never lower than this constant, even if buildTime is older or
        // zero.
        UpdateState.recordBuildTime(this, Math.max(buildTime, 202611061602L));
        progressOverlay = new UpdateCard(ui, updateInstaller, russian);
        ui.addWithTopMargin(column, progressOverlay.container, 24);

        ui.addWithTopMargin(column, ui.createButton(2, "refresh",
                russian ? "Проверить снова" : "Check again", 14f, 44,
                new ButtonClickAction(this, (byte) 19)), 8);

        ui.addWithTopMargin(column, ui.createButton(2, "open_in_new",
                russian ? "Прямая ссылка (браузер)" : "Direct link (browser)", 13f, 44,
                new ButtonClickAction(this, (byte) 20)), 0);

        TextView hint = ui.createText(russian
                        ? "Если телефон спросит, разрешите установку из ZeroFront — это наш APK с того же сервера."
                        : "If the phone asks, allow installing from ZeroFront — it's our APK from the same server.",
                13f, -7433846, Brand.body());
        hint.setGravity(Gravity.CENTER);
        ui.addWithTopMargin(column, hint, 16);
        showStep(8, view.rootContainer, true);
    }

    @Override
    public final void onBackPressed() {
        // The back press is handled in priority order: an open overlay closes first, then the
        // current screen's backAction, and only then the default activity handling.
        if (bodyContainer != null) { dismissOverlay(); return; }
        if (backAction != null) { backAction.run(); return; }
        super.onBackPressed();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuild the current screen.
        if (retryAction != null) retryAction.run();
    }
}
