package com.obtebex.zerohour.license;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Activity that builds the license, engine, mod and update screens in code. All Russian and
 * English text is chosen from the russian field or the device locale at build time.
 */
public class LicenseActivity extends Activity {

    public boolean awaitingReturn;
    public ScanResult dialogState;
    public boolean dirty;
    public long lastLoadTime;
    public ObjectAnimator animator;
    public LicenseTask3 pingTask;
    public FrameLayout rootLayout;
    public Runnable folderAction;
    public long buildStamp;
    public UpdateCard progressOverlay;
    public boolean isSubscribed;
    public TextView statusView;
    public String pendingValue;
    public ViewFactory ui;
    public boolean russian;
    public FrameLayout overlayLayout;
    public FrameLayout contentLayout;
    public byte screenState;
    public Runnable retryAction;
    public Runnable backAction;
    public int extraHeight;
    public int bottomInset;
    public int leftInset;
    public int rightInset;
    public LicenseButton actionButton;
    public LinearLayout buttonRow;
    public boolean animating;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ArrayList itemViews = new ArrayList<>();
    public final ArrayList bottomDividers = new ArrayList<>();
    public final LicenseActionTask dismissTask = new LicenseActionTask(this, (byte) 1);
    public final UpdateInstaller updateInstaller = new UpdateInstaller(this);

    /**
     * Builds a modal card with a title, a body and two buttons, then hands it to attachCard.
     * onSecondary may be null; showInstallPermissionNotice passes null.
     */
    public final void showMessageCard(String iconName, int iconColor, String title, String body, String secondary, String primary, Runnable onPrimary, Runnable onSecondary) {
        LinearLayout card = ui.createVerticalLayout();
        card.setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(20));
        // The stroke width never drops below 1, even where ui.dp(1) comes out as 0.
        card.setBackground(new RoundedBackground(0xFF1C211E, 0xFF343B36, Math.max(1, ui.dp(1)), ui.dp(14), 0));
        card.setElevation(ui.dp(16));
        card.setClickable(true);
        card.addView(ui.createIconFrame(iconName, iconColor, 44, 22, iconColor == 0xFFF0A830 ? 0 : 0.14f, 0));
        if (iconColor == 0xFFF0A830) {
            card.getChildAt(0).setBackground(new RoundedBackground(0xFF241C0E, 0, 0, ui.dp(8), 0));
        }
        TextView titleView = ui.createText(title, 19, 0xFFD6D3C8, Brand.display());
        titleView.setLineSpacing(0.0f, 1.15f);
        ui.addWithTopMargin(card, titleView, 16);
        TextView bodyView = ui.createText(body, 14, 0xFFB4B2A8, Brand.body());
        bodyView.setLineSpacing(0, 1.3f);
        ui.addWithTopMargin(card, bodyView, 6);
        LinearLayout buttonRow = ui.createRow();
        buttonRow.setGravity(Gravity.END);
        LicenseButton secondaryButton = ui.createButton(1, null, secondary, 12, 44, new LicenseClickListener2(this, onSecondary, (byte) 1));
        buttonRow.addView(secondaryButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(44)));
        // The primary listener receives onSecondary as well as onPrimary, not only onPrimary.
        LicenseButton primaryButton = ui.createButton(0, null, primary, 14, 44, new DialogClickListener(this, onSecondary, onPrimary, (byte) 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(44));
        params.leftMargin = ui.dp(8);
        buttonRow.addView(primaryButton, params);
        ui.addWithTopMargin(card, buttonRow, 20);
        attachCard(card, false);
    }

    /**
     * Builds a clickable row with the title on the left and an icon on the right. The action runs
     * through the row's click listener.
     */
    public final LinearLayout buildMenuRow(String title, String iconName, Runnable action) {
        LinearLayout row = ui.createRow();
        row.setPadding(ui.dp(16), ui.dp(12), ui.dp(12), ui.dp(12));
        row.setMinimumHeight(ui.dp(52));
        row.setBackground(ui.createRipple(new ButtonStyle((byte) 11), new ButtonStyle((byte) 12), 0, 2, false));
        row.setClickable(true);
        TextView label = ui.createText(title, 14, 0xFFD6D3C8, Brand.body());
        label.setLineSpacing(0, 1.2f);
        // Width 0 with weight 1 lets the label take the leftover width, so the icon stays at the
        // right edge.
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View chevron = ui.createIcon(20, 0xFF72756E, iconName);
        // This cast assumes createIcon already set LinearLayout params on the icon. addView
        // without params keeps them, so this margin applies.
        LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) chevron.getLayoutParams();
        iconParams.leftMargin = ui.dp(12);
        row.addView(chevron);
        row.setOnClickListener(new ClickListener(action, (byte) 2));
        return row;
    }

    /**
     * The first-run picker always starts from the stored engine choice, with forcing turned off.
     */
    public final void showFirstRunPicker(boolean moveToMod) {
        String stored = ZeroFrontSupport.getEngineChoice(this);
        showEnginePicker(moveToMod, stored, false);
    }

    /**
     * Adds one promo card to the buttonRow field, not to a local row. optString yields "" for a
     * missing key, so an absent link or image counts as empty.
     */
    public final void addPromoCard(JSONObject promo, int position) {
        LinearLayout card = ui.createCard();
        String link = promo.optString("link");
        if (!link.isEmpty()) {
            card.setBackground(ui.createRipple(new PressBackground(this, (byte) 3), new PressBackground(this, (byte) 4), ui.dp(14), 0, false));
            card.setClickable(true);
            card.setOnClickListener(new ActionClickListener(this, link, (byte) 4));
        }
        String imagePath = promo.optString("image");
        if (!imagePath.isEmpty()) {
            // The image view is added at a fixed 120 dp before the loader thread starts, so the
            // card already has its final size.
            ClippedBitmapView imageView = new ClippedBitmapView(this, ui.dp(14), 0);
            card.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(120)));
            // Every character outside letters, digits, "_" and "." becomes "_". For example,
            // "img/a-b.png" is cached as "img_a_b.png".
            File cached = new File(new File(getCacheDir(), "promo"), imagePath.replaceAll("[^A-Za-z0-9_.]", "_"));
            new Thread(new BackgroundTask2(this, cached, imagePath, imageView)).start();
        }
        LinearLayout body = ui.createVerticalLayout();
        body.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(14));
        body.addView(ui.createBoldText(promo.optString("title")));
        String description = promo.optString("body");
        if (!description.isEmpty()) {
            TextView desc = ui.createText(description, 13, 0xFF8E918A, Brand.body());
            desc.setLineSpacing(0,1.2f);
            desc.setMaxLines(4);
            desc.setEllipsize(TextUtils.TruncateAt.END);
            ui.addWithTopMargin(body, desc, 4);
        }
        if (!link.isEmpty()) {
            String hint = russian ? "Подробнее" : "Read more";
            TextView cta = ui.createText(hint, 13, 0xFFFFBE4D, Brand.body());
            ui.addWithTopMargin(body, cta, 8);
        }
        card.addView(body);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ui.dp(272), LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only cards after the first get a 12 dp gap on the left.
        if (position > 0) params.leftMargin = ui.dp(12);
        buttonRow.addView(card, params);
    }

    public final void showEnginePicker(boolean blocked, String stored, boolean forceAsset) {
        String unavailable = ZeroFrontSupport.getUnavailableReason(this);
        LicenseStatus status = detectInstall(this);
        // One-element arrays let the list builder and the check-row handler change the choice and
        // the force flag after this method returns.
        String[] choiceHolder = {stored};
        boolean[] forceHolder = {forceAsset};
        LinearLayout scroll = createContentSheet();
        LinearLayout layout = ui.createVerticalLayout();
        LinearLayout title = ui.createVerticalLayout();
        title.setPadding(ui.dp(20), ui.dp(4), ui.dp(20), ui.dp(12));
        String titleText = ZeroFrontSupport.isRussianLocale(this) ? "На каком движке играть?" : "Which engine?";
        title.addView(ui.createText(titleText, 18, 0xFFD6D3C8, Brand.display()));
        layout.addView(title);
        LinearLayout container = ui.createVerticalLayout();
        container.setPadding(ui.dp(16), 0, ui.dp(16), 0);
        layout.addView(container);
        // The builder gets its own holder so it can re-run itself and rebuild the list in place.
        // The run below does the first build.
        final Runnable[] rebuilder = new Runnable[1];
        rebuilder[0] = new ModListBuilder(this, container, unavailable, choiceHolder, status, blocked, forceHolder, rebuilder);
        rebuilder[0].run();
        String checkTitle = ZeroFrontSupport.isRussianLocale(this) ? "Раскрывать первым" : "Show first";
        String checkSub = ZeroFrontSupport.isRussianLocale(this) ?
                "Эта карточка будет раскрыта при следующем «Играть»" : "This card will be expanded next time you tap Play";
        // The row starts from forceAsset, and changes are written into forceHolder.
        layout.addView(buildCheckRow(checkTitle, checkSub, forceAsset, new ResultHandler(forceHolder, (byte) 2)));
        addScrollSheet(scroll, layout);
    }

    public final void addUpgradeCard(LinearLayout container) {
        long stamp = buildStamp;
        // Only a build stamp above this constant records the stamp and adds the update card.
        // Otherwise the container is left unchanged.
        if (stamp > 202611061601L) {
            UpdateState.recordStamp(this, stamp);
            progressOverlay = new UpdateCard(ui, updateInstaller, russian);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = ui.dp(16);
            container.addView(progressOverlay.container, params);
        }
    }

    public final void showKeyStatus(LicenseRecord record, String inactiveNote) {
        // retryAction lets this screen be rebuilt with the same record and note. backAction is
        // cleared, so no back handler remains from an earlier screen.
        retryAction = new PendingActionRunnable(this, record, inactiveNote, (byte) 0);
        backAction = null;
        String title = russian ? "Подписка закончилась" : "Subscription has ended";
        // A non-empty inactiveNote replaces the default text only in Russian. English always shows
        // the fixed sentence.
        String message = (inactiveNote != null && !inactiveNote.isEmpty() && russian) ? inactiveNote
                : (russian ? "Продлите её в боте — ключ останется прежним." : "Renew it in the bot — your key stays the same.");
        LicenseLayout layout = buildStatusCard("event_busy", 0xFFF0A830, false, title, message, false);
        LinearLayout box = layout.contentContainer;
        String keyValue = record.name;
        // With a key, the screen shows the key with copy, renew and check buttons. Without one, it
        // shows a single buy button. actionButton points to whichever primary button was built.
        if (keyValue != null && !keyValue.isEmpty()) {
            LinearLayout row = ui.createCard();
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(ui.dp(16), ui.dp(12), ui.dp(4), ui.dp(12));
            LinearLayout textColumn = ui.createVerticalLayout();
            String label = russian ? "Ваш ключ" : "Your key";
            textColumn.addView(ui.createText(label, 12, 0xFF8E918A, Brand.body()));
            TextView keyText = ui.createEllipsizedText(keyValue, 15, 0xFFD6D3C8);
            keyText.setLetterSpacing(0.04f);
            ui.addWithTopMargin(textColumn, keyText, 2);
            row.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(ui.createIconButton("content_copy", 0xFFF0A830, new ActionClickListener(this, keyValue, (byte) 2)));
            ui.addWithTopMargin(box, row, 24);
            String renewTitle = russian ? "Продлить в Telegram" : "Renew in Telegram";
            LicenseButton renewBtn  = ui.createButton(0, "send", renewTitle, 15, 48,  new ActionClickListener(this, keyValue, (byte) 3));
            actionButton = renewBtn;
            ui.addWithTopMargin(box, renewBtn, 24);
            String verifyTitle = russian ? "Я продлил — проверить" : "I've renewed — check";
            ui.addWithTopMargin(box, ui.createButton(1, null, verifyTitle, 15, 48, new ButtonClickListener(this, (byte) 7)), 8);
        } else {
            String buyTitle = russian ? "Купить ключ в Telegram" : "Buy a key in Telegram";
            LicenseButton buyBtn = ui.createButton(0, "send", buyTitle, 15, 48, new ButtonClickListener(this, (byte) 8));
            actionButton = buyBtn;
            ui.addWithTopMargin(box, buyBtn, 24);
        }
        String otherKey = russian ? "Ввести другой ключ" : "Enter another key";
        ui.addWithTopMargin(box, ui.createButton(2, null, otherKey, 14, 44, new DialogClickListener(this, record, inactiveNote, (byte) 0)), 8);
        addFooter(4, layout.rootContainer, true);
    }

    public final void launchSetup(String action, String data) {
        // The return flag is set and any pending dismissTask is cancelled before leaving for
        // SetupActivity.
        awaitingReturn = true;
        mainHandler.removeCallbacks(dismissTask);
        Intent intent = new Intent();
        intent.setClassName(this, "com.obtebex.zerohour.SetupActivity");
        intent.putExtra("zf_action", action);
        intent.putExtra("zf_path", data);
        startActivity(intent);
    }

    public final void showFfmpegNotice() {
        // The built-in text is used only when the asset can't be read.
        String text = readAssetText("zf_rf/licenses/ffmpeg-NOTICE.txt");
        if (text == null) {
            text = russian
                    ? "Reforged использует библиотеки FFmpeg 8.1.2 на условиях GNU LGPL 2.1 или новее.\n"
                        + "https://ffmpeg.org"
                    : "Reforged uses libraries from FFmpeg 8.1.2 under the GNU LGPL, version 2.1 or later.\n"
                        + "https://ffmpeg.org";
        }
        String title = russian ? "Лицензия FFmpeg" : "FFmpeg license";
        String fullText = russian ? "Полный текст" : "Full text";
        showTextCard(title, text, false, fullText, new LicenseActionTask(this, (byte) 17));
    }

    /**
     * Applies the side insets and the stored heights. Layout params are replaced only when the
     * height differs, and views with no params are skipped.
     */
    public final void updateLayoutHeights() {
        View content = contentLayout;
        content.setPadding(leftInset, 0, rightInset, 0);
        for (Object viewObj : itemViews) {
            View view = (View) viewObj;
            int targetHeight = extraHeight;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null && params.height != targetHeight) {
                params.height = targetHeight;
                view.setLayoutParams(params);
            }
        }

        for (Object viewObj : bottomDividers) {
            View view = (View) viewObj;
            int targetHeight = bottomInset;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null && params.height != targetHeight) {
                params.height = targetHeight;
                view.setLayoutParams(params);
            }
        }

        View root = rootLayout;
        // Only in screenState 7 is the root resized. For example, at 2 px per dp with extraHeight
        // 48, the height is 728 + 48 = 776 px.
        if (root != null && screenState == 7) {
            int totalHeight = ui.dp(364) + extraHeight;
            ViewGroup.LayoutParams params = root.getLayoutParams();
            if (params != null && params.height != totalHeight) {
                params.height = totalHeight;
                root.setLayoutParams(params);
            }
        }
    }

    /**
     * Shows the mod list at once from the current data, then starts a new scan unless a recent
     * result can be reused.
     */
    public final void showModPicker(final LicenseRequest request) {
        final LicenseStatus status = detectInstall(this);
        final LinearLayout scroll = createContentSheet();
        LinearLayout layout = ui.createVerticalLayout();
        LinearLayout titleBlock = ui.createVerticalLayout();
        titleBlock.setPadding(ui.dp(20), ui.dp(4), ui.dp(20), ui.dp(8));
        String title = ZeroFrontSupport.isRussianLocale(this) ? "Выберите мод" : "Choose a mod";
        titleBlock.addView(ui.createText(title, 18, 0xFFD6D3C8, Brand.display()));
        String caption = russian
                ? "Один выбор для Классики и Reforged: Contra, Project Raptor или чистый Zero Hour."
                : "One choice for Classic and Reforged: Contra, Project Raptor or plain Zero Hour.";
        ui.addWithTopMargin(titleBlock, ui.createCaption(caption), 4);
        layout.addView(titleBlock);
        LinearLayout container = ui.createVerticalLayout();
        layout.addView(container);
        String browseLabel = russian ? "Другая папка…" : "Another folder…";
        layout.addView(buildFolderRow("folder_open", browseLabel, 0, "chevron_right", null,
                new PageOpener(this, request, (byte) 1)));

        addScrollSheet(scroll, layout);
        // folderAction is stored here, and it differs from the row's own opener in its mode byte.
        folderAction = new PageOpener(this, request, (byte) 2);

        // All three archives must be present in status.owner; one missing file makes this false.
        final boolean hasAssets  = containsAllFiles(status.owner, "Terrain.big", "Textures.big", "W3D.big");
        final LicenseTask2 rebuild = new LicenseTask2(this, container, request, status, hasAssets);
        rebuild.run();
        // A scan result younger than 30 seconds is reused instead of scanning again.
        if (dialogState != null && !dirty && System.currentTimeMillis() - lastLoadTime < 30000L) return;

        // pingTask is assigned before startScan, so it is already in place when the scan begins.
        pingTask = new LicenseTask3(this, container, rebuild, (byte) 10);
        startScan(false);
    }

    public final void showInstallPermissionNotice() {
        String title = russian ? "Разрешите установку обновления"
                : "Allow installing the update";
        String message = russian
                ? "Android ставит приложения только с вашего разрешения. Откроется настройка: включите "
                    + "«Разрешить для этого источника» и вернитесь в ZeroFront — скачивание начнётся само."
                : "Android installs apps only with your permission. A settings page opens: turn on "
                    + "“Allow from this source” and come back to ZeroFront — the download starts by itself.";
        String dismiss = russian ? "Позже" : "Later";
        String confirm = russian ? "Открыть настройку" : "Open settings";
        // This card has no secondary action, so "Later" gets null.
        showMessageCard("lock", 0xFFF0A830,
                title, message, dismiss, confirm, new ClickAction(this, (byte) 20), null);
    }

}
