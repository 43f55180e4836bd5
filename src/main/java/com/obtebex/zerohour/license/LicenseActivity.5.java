package com.obtebex.zerohour.license;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class LicenseActivity extends Activity {

    /**
     * screenState value at which refreshClipboardHint is allowed to show a clipboard key.
     */
    private static final int STATE_CODE = 1;

    /**
     * Easing shared by the overlay entry animations: it starts fast and settles gently into place.
     */
    public static final PathInterpolator STANDARD_EASING =
            new PathInterpolator(0.4f, 0f, 0.2f, 1f);

    public TextView progressText;
    public ViewFactory ui;

    public final UpdateInstaller updateInstaller = new UpdateInstaller(this);

    public boolean russian;
    public int extraHeight;
    public int bottomInset;
    public byte screenState;
    public LinearLayout pageContent;
    public FrameLayout bodyContainer;
    public FrameLayout rootLayout;
    public String lastSetupPath;
    public int currentStep;
    public EditText callsignField;
    public TextView statusLabel;

    public ObjectAnimator pulseAnimator;
    public Runnable retryAction;
    public Runnable backAction;

    public final void showOverlay(LinearLayout panel, boolean bottomSheet) {
        // Only one overlay exists at a time. Any previous one is removed before bodyContainer is
        // pointed at the new frame.
        removeOverlay();
        FrameLayout frame = new FrameLayout(this);
        View dim = new View(this);
        dim.setBackgroundColor(ViewFactory.withAlpha(bottomSheet ? 0.70f : 0.75f, -14933730));
        // Taps outside the panel land on this dim view, which covers the whole frame behind it.
        dim.setOnClickListener(new ActionClickListener2(this, (byte) 2));
        frame.addView(dim, new FrameLayout.LayoutParams(-1, -1));

        int sheetMax = ui.dp(640);
        boolean wideWindow = rootLayout.getWidth() > sheetMax;
        FrameLayout.LayoutParams sheetParams =
                bottomSheet
                        ? new FrameLayout.LayoutParams(
                                wideWindow ? sheetMax : -1, -2, 81)
                        : new FrameLayout.LayoutParams(
                                Math.min(getResources().getDisplayMetrics().widthPixels - ui.dp(48), ui.dp(400)),
                                -2,
                                17);
        frame.addView(panel, sheetParams);
        rootLayout.addView(frame, new FrameLayout.LayoutParams(-1, -1));
        bodyContainer = frame;
        // The tag records which kind of overlay this frame holds, as a Boolean (true for a bottom
        // sheet).
        frame.setTag(bottomSheet);

        dim.setAlpha(0f);
        dim.animate().alpha(1f).setDuration(200).start();
        if (bottomSheet) {
            // The sheet starts 480dp below its resting place and slides up. The dialog instead
            // fades in and grows from 96% scale.
            panel.setTranslationY(ui.dp(480));
            panel.animate().translationY(0f).setDuration(250).setInterpolator(STANDARD_EASING).start();
        } else {
            panel.setAlpha(0f);
            panel.setScaleX(0.96f);
            panel.setScaleY(0.96f);
            panel.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200).setInterpolator(STANDARD_EASING).start();
        }
    }

    public final void showSettingsPanel() {
        LinearLayout panel = ui.createVerticalLayout();
        // The border is at least 1px, so it can't round down to nothing on low-density screens.
        panel.setBackground(new RoundedRectDrawable(-15328744, -13354186, Math.max(1, ui.dp(1)), ui.dp(16), 1));
        panel.setElevation(ui.dp(16));
        // A clickable panel consumes its own taps, so they don't fall through to the dim view
        // underneath.
        panel.setClickable(true);
        panel.setPadding(0, ui.dp(8), 0, ui.dp(20));

        View handle = new View(this);
        handle.setBackground(new DividerDrawable(1f, -13354186));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(ui.dp(36), ui.dp(4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = ui.dp(12);
        panel.addView(handle, handleParams);

        LinearLayout section = ui.createVerticalLayout();
        LinearLayout header = ui.createVerticalLayout();
        header.setPadding(ui.dp(20), ui.dp(4), ui.dp(20), ui.dp(8));
        header.addView(ui.createText(russian ? "Настройки Reforged" : "Reforged settings", 18, -2698296, Brand.display()));
        TextView subtitle = ui.createText(
                russian
                        ? "Применяются при следующем запуске игры."
                        : "Applied the next time the game starts.",
                13,
                -7433846,
                Brand.body());
        ui.addWithTopMargin(header, subtitle, 4);
        section.addView(header);

        section.addView(buildActionRow(
                "folder_open",
                ZeroFrontSupport.isRussianLocale(this) ? "Сменить мод" : "Change mod",
                0,
                "chevron_right",
                null,
                new ActionRunnable(this, (byte) 15)));
        LuaStub uiMode = detectInstall(this);
        TextView engineLabel = ui.createText(
                LicenseUtil.describeMod(uiMode.deviceId, russian),
                12,
                -7433846,
                Brand.body());
        engineLabel.setPadding(ui.dp(58), 0, ui.dp(20), ui.dp(6));
        section.addView(engineLabel);

        LinearLayout interfaceSection = ui.createVerticalLayout();
        interfaceSection.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(8));
        interfaceSection.addView(ui.createBoldText(russian ? "Интерфейс" : "Interface"));
        TextView interfaceHint = ui.createText(
                russian
                        ? "Классика — левая кнопка отдаёт приказ. Reforged — консоль по центру, приказ правой кнопкой."
                        : "Classic — left button gives orders. Reforged — console in the middle, right button gives orders.",
                12,
                -7433846,
                Brand.body());
        interfaceHint.setLineSpacing(0, 1.2f);
        ui.addWithTopMargin(interfaceSection, interfaceHint, 2);
        // Settings are saved in the "generalszh_setup" preferences file and read again at the next
        // game start, as the subtitle above states.
        SharedPreferences setupPrefs = getSharedPreferences("generalszh_setup", 0);
        boolean v2Active = setupPrefs.getBoolean("zf_rf_ui_v2", true);
        String[] labels = { russian ? "Классика" : "Classic", "Reforged" };
        TextView[] uiToggles = new TextView[2];
        // One-element arrays are used so the click listeners and the refresh task share and update
        // the same selection. The Reforged layout is selected unless "zf_rf_ui_v2" was saved as
        // false.
        int[] activeIdx = { v2Active ? 1 : 0 };
        boolean[] allowed = { true, true };
        UiVersionSaver uiSaver = new UiVersionSaver(this);
        InterpolatorSink easing = new InterpolatorSink();
        LinearLayout toggleRow = ui.createRow();
        toggleRow.setPadding(ui.dp(3), ui.dp(3), ui.dp(3), ui.dp(3));
        toggleRow.setBackground(
                new RoundedRectDrawable(
                        ViewFactory.withAlpha(0.75f, -15789551),
                        -13354186,
                        Math.max(1, ui.dp(1)),
                        ui.dp(8),
                        0));
        BackgroundTask2 updateToggles = new BackgroundTask2(this, uiToggles, activeIdx, allowed, (byte) 4);
        for (int i = 0; i < 2; i++) {
            TextView cell = ui.createUppercaseText(labels[i], 13, 0.04f, -4935000);
            cell.setGravity(Gravity.CENTER);
            cell.setClickable(true);
            cell.setOnClickListener(new SelectOnClickListener(allowed, i, easing, activeIdx, updateToggles, uiSaver));
            uiToggles[i] = cell;
            toggleRow.addView(cell, new LinearLayout.LayoutParams(0, ui.dp(40), 1));
        }
        // Paints the initial selected state. The listeners only refresh on click.
        updateToggles.run();
        ui.addWithTopMargin(interfaceSection, toggleRow, 10);
        section.addView(interfaceSection);

        section.addView(
                buildCheckRow(
                        russian ? "Упрощённая графика (быстрее)" : "Simple graphics (faster)",
                        russian
                                ? "Свет и тени как в оригинале 2003 года — меньше нагрузка на телефон. Выключите, чтобы включить новую графику Reforged: мягкие тени, свет от взрывов и огня, земля вдвое детальнее. Это не меняет движок и интерфейс, только картинку."
                                : "Lighting and shadows as in the 2003 original — lighter on the phone. Turn off for Reforged's new graphics: soft shadows, light from blasts and fire, twice the terrain detail. It changes only the picture, not the engine or the interface.",
                        getSharedPreferences("generalszh_setup", 0).getBoolean("zf_rf_classic_gfx", true),
                        new PrefBooleanConsumer(this, "zf_rf_classic_gfx")));
        section.addView(
                buildCheckRow(
                        russian ? "Звук" : "Sound",
                        null,
                        getSharedPreferences("generalszh_setup", 0).getBoolean("zf_rf_sound", true),
                        new PrefBooleanConsumer(this, "zf_rf_sound")));
        section.addView(
                buildCheckRow(
                        russian ? "Показывать FPS" : "Show FPS",
                        russian ? "Счётчик кадров и отладка поверх игры." : "Frame counter and debug overlay on top of the game.",
                        getSharedPreferences("generalszh_setup", 0).getBoolean("zf_rf_fps", false),
                        new PrefBooleanConsumer(this, "zf_rf_fps")));

        section.addView(
                buildActionRow(
                        "tune",
                        russian ? "Настройки классической игры" : "Classic game settings",
                        0,
                        "chevron_right",
                        null,
                        new ActionRunnable(this, (byte) 16)));

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(section, new FrameLayout.LayoutParams(-1, -2));
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        panel.addView(createDivider(false));
        updateLayoutHeights();
        showOverlay(panel, true);
    }

    public final LicenseLayout buildLoadingScreen(
            String iconName, int iconColor, boolean spinning, String text, String subText, boolean fillScreen) {
        LicenseLayout layout = new LicenseLayout(this, fillScreen);
        LinearLayout container = layout.contentContainer;
        if (fillScreen) {
            container.setGravity(Gravity.CENTER_VERTICAL);
            container.setPadding(ui.dp(16), ui.dp(24), ui.dp(16), ui.dp(24));
        }
        View indicator;
        if (spinning) {
            FrameLayout wrap = new FrameLayout(this);
            wrap.setBackground(new RoundedRectDrawable(-14410738, -12767726, Math.max(1, ui.dp(1)), ui.dp(8), 0));
            ImageView iconView = new ImageView(this);
            iconView.setImageDrawable(ui.loadIcon("progress_activity", -1005520));
            wrap.addView(iconView, new FrameLayout.LayoutParams(ui.dp(28), ui.dp(28), Gravity.CENTER));
            wrap.setLayoutParams(new LinearLayout.LayoutParams(ui.dp(56), ui.dp(56)));
            // Only the inner icon rotates; the rounded frame around it stays still.
            ViewFactory.startRotation(iconView);
            indicator = wrap;
        } else {
            indicator = ui.createIconFrame(iconName, iconColor, 56, 28, 0.14f, 0.35f);
        }
        container.addView(indicator);
        LinearLayout header = buildTitle(text, subText);
        ui.addWithTopMargin(container, header, 24);
        TextView progress = ui.createText("", 13, -7433846, Brand.body());
        progress.setLineSpacing(0, 1.2f);
        // Starts GONE so it takes no space until text is set. The reference is kept in
        // progressText so later updates can reach it.
        progress.setVisibility(View.GONE);
        progressText = progress;
        ui.addWithTopMargin(container, progress, 8);
        return layout;
    }

    public final void refreshClipboardHint() {
        // The hint applies only on the code screen, and only once its row and the input field have
        // been built.
        if (screenState != STATE_CODE || pageContent == null) return;
        if (callsignField == null) return;
        String code = readClipboardKey(false);
        // The hint stays hidden when the clipboard holds no key, holds the key already typed
        // (compared after normalizing), or holds the key already stored. Offering those again
        // would change nothing.
        if (code == null
                || code.equals(ZfCodeUtils.normalizeCode(callsignField.getText().toString()))
                || code.equals(LicenseGuard.getStoredKey(this))) {
            pageContent.setVisibility(View.GONE);
            return;
        }
        // The clipboard key is kept here so a later action can use it without reading the
        // clipboard again.
        lastSetupPath = code;
        statusLabel.setText((russian ? "Ключ из буфера: " : "Key in clipboard: ") + code);
        pageContent.setVisibility(View.VISIBLE);
    }

    public final void showDialogCard(String title, String body, boolean mono, String action, Runnable actionRunnable) {
        LinearLayout panel = ui.createVerticalLayout();
        panel.setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(20));
        panel.setBackground(new RoundedRectDrawable(-14933730, -13354186, Math.max(1, ui.dp(1)), ui.dp(14), 0));
        panel.setElevation(ui.dp(16));
        panel.setClickable(true);

        TextView heading = ui.createText(title, 19, -2698296, Brand.display());
        panel.addView(heading);

        // Leaves 210dp of the screen for the title, buttons and padding, then clamps the body
        // between 120dp and 380dp. At density 1 with 800px height, 24 extra and 48 inset:
        // 800-24-48-210 = 518, capped to 380. With 300px the result is negative, so the 120dp
        // floor applies.
        int maxHeight = getResources().getDisplayMetrics().heightPixels - extraHeight - bottomInset - ui.dp(210);
        int bodyMax = Math.max(ui.dp(120), Math.min(ui.dp(380), maxHeight));
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(true);
        TextView text = ui.createText(
                body,
                mono ? 11 : 13,
                -4935000,
                mono ? Brand.monospace() : Brand.body());
        text.setLineSpacing(0, 1.25f);
        scroll.addView(text, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, bodyMax);
        scrollParams.topMargin = ui.dp(12);
        panel.addView(scroll, scrollParams);

        LinearLayout actions = ui.createRow();
        actions.setGravity(Gravity.END);
        LicenseButton close = ui.createButton(
                1,
                null,
                russian ? "Закрыть" : "Close",
                12,
                44,
                new ActionClickListener2(this, (byte) 9));
        actions.addView(close, new LinearLayout.LayoutParams(-2, ui.dp(44)));
        LicenseButton primary = ui.createButton(
                0, null, action, 14, 44, new LicenseClickListener2(this, actionRunnable, (byte) 0));
        LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(-2, ui.dp(44));
        primaryParams.leftMargin = ui.dp(8);
        actions.addView(primary, primaryParams);
        ui.addWithTopMargin(panel, actions, 16);
        showOverlay(panel, false);
    }
}
