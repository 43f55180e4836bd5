package com.obtebex.zerohour.license;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.File;

/**
 * Activity that gates the launcher behind signature, update and license checks, then builds the
 * home screen when the game install checks out.
 */
public class LicenseActivity extends Activity {

    public ObjectAnimator pulseAnimator;
    public ScreenState screenState;
    public String pendingMessage;
    public FrameLayout bannerFrame;
    public LicenseRequest pendingLicense;
    public long lastCheckTime;
    public LinearLayout pageLayout;
    public StateHolder ui;
    public boolean russian;
    public Runnable retryAction;
    public Runnable backAction;
    public int extraHeight;
    public int pendingCount;
    public EditText inputField;
    public LinearLayout buttonRow;
    public LinearLayout emptyHint;
    public boolean isSubscribed;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ClickAction hideSnackbarAction = new ClickAction(this, (byte) 22);
    /**
     * Volatile so that a write from one thread is seen by reads on another without extra locking.
     */
    public volatile String statusMessage = "";
    public String lastMessage = "";

    /**
     * The gates run in a fixed order: signature, required update, stored license, then install
     * state. Each failing gate shows its own screen and returns, so no later check runs. A license
     * that loads but is no longer valid goes to the checking screen and a fresh subscription
     * check.
     */
    public final void showHome() {
        // Runs before any license data is read, so a failed signature check never reaches the
        // license or install screens.
        if (!ApiClient.checkSignature(this)) {
            showModifiedCopyError();
            return;
        }
        if (LicenseGuard.isUpdateRequired(this)) {
            showUpdateRequired();
            return;
        }
        LicenseInfo license = LicenseGuard.loadLicense(this);
        // With no stored license, needsLicense picks between the install screen and key entry. Key
        // entry starts empty.
        if (license == null) {
            if (LicenseGuard.needsLicense(this)) {
                showInstallScreen(false);
            } else {
                showKeyEntry(null);
            }
        } else {
            if (LicenseGuard.isLicenseValid(this)) {
                LicenseStatus sd = detectInstall(this);
                // A pending license relaxes the gate. The game only has to be found and its files
                // valid, even when isActive() is false.
                if (sd.isActive()
                        || (pendingLicense != null && sd.licensed && sd.registered)) {
                    retryAction = new ClickAction(this, (byte) 6);
                    // The home screen has no back target.
                    backAction = null;
                    // 600 dp is the wide-layout threshold. The engine-row width below uses the
                    // same test, so change both together.
                    final boolean landscape = getResources().getConfiguration().screenWidthDp >= 600;
                    FrameLayout.LayoutParams sp;

                    // === Hero header: logo+title | settings | play ===
                    FrameLayout layout = new FrameLayout(this);
                    layout.setBackground(new RadialGradientDrawable());
                    ClippedBitmapView stripeView = new ClippedBitmapView(this, 0.0f, 0.0f);
                    // getIdentifier returns 0 when the drawable is missing. Decoding is skipped in
                    // that case.
                    int heroId = getResources().getIdentifier("zf_hero", "drawable", getPackageName());
                    Bitmap hero = null;
                    try {
                        if (heroId != 0) hero = BitmapFactory.decodeResource(getResources(), heroId);
                    } catch (Throwable oom) { hero = null; }
                    stripeView.setBitmap(hero, 0.6f, 0.4f);
                    // FrameLayout draws children in the order they are added. The hero is at the
                    // bottom, then the grid, then the gradient on top.
                    layout.addView(stripeView, new FrameLayout.LayoutParams(-1, -1));
                    View grid = new View(this);
                    // 32 dp grid cells at 45% alpha over the hero image.
                    grid.setBackground(new GridDrawable(ui.dp(32), StateHolder.withAlpha(0.45f, 0xFF2A302C)));
                    layout.addView(grid, new FrameLayout.LayoutParams(-1, -1));
                    View bg = new View(this);
                    // Stops: 70% dark at the top for the toolbar, fully transparent from 0.26 to
                    // 0.5, and solid background colour by 0.96. The hero fades into the page below
                    // it.
                    bg.setBackground(new LinearGradientDrawable(new int[]{StateHolder.withAlpha(0.7f, 0xFF0F1211), 0, 0, 0xFF0F1211}, new float[]{0f, 0.26f, 0.5f, 0.96f}));
                    layout.addView(bg, new FrameLayout.LayoutParams(-1, -1));

                    LinearLayout topBar = ui.createVerticalLayout();
                    topBar.addView(createDivider(true));
                    LinearLayout tr = ui.createRow();
                    tr.setPadding(ui.dp(16), ui.dp(8), ui.dp(4), ui.dp(8));
                    tr.addView(ui.createLogo());
                    TextView title = ui.createText("ZeroFront", 16f, 0xFFD6D3C8, Brand.display());
                    title.setPadding(ui.dp(10), 0, 0, 0);
                    tr.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
                    tr.addView(buildLanguageToggle(false));
                    View accountButton = ui.createIconButton("account_circle", 0xFFD6D3C8, new ButtonClickListener(this, (byte) 27));
                    accountButton.setContentDescription(russian ? "Сетевой профиль" : "Network profile");
                    ((LinearLayout.LayoutParams) accountButton.getLayoutParams()).leftMargin = ui.dp(4);
                    tr.addView(accountButton);
                    View menuButton = ui.createIconButton("more_vert", 0xFFD6D3C8, new ButtonClickListener(this, (byte) 28));
                    menuButton.setContentDescription(russian ? "Доступ" : "Access");
                    tr.addView(menuButton);
                    topBar.addView(tr, new LinearLayout.LayoutParams(-1, ui.dp(56)));
                    // The toolbar is pinned to the top of the hero. The hero block below is pinned
                    // to the bottom.
                    layout.addView(topBar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

                    LinearLayout heroBlock = ui.createVerticalLayout();
                    String modDisplayName = "Zero Hour";
                    TextView hint = ui.createText("COMMAND & CONQUER: GENERALS", 11.0f, 0xFFFFD58A, Brand.body());
                    hint.setLetterSpacing(0.08f);
                    hint.setSingleLine(true);
                    heroBlock.addView(hint);
                    TextView content = ui.createText(modDisplayName, (landscape ? 44.0f : 34.0f), 0xFFD6D3C8, Brand.display());
                    content.setLineSpacing(0, 1.05f);
                    ui.addWithTopMargin(heroBlock, content, 2);
                    ButtonStyle cta = ui.createButton(0, "play_arrow", (russian ? "Играть" : "Play"), 18, 60, new ButtonClickListener(this, (byte) 29));
                    ui.addWithTopMargin(heroBlock, cta, 14);

                    // Shows what launching will do: the chosen engine and the game folder.
                    StateHolder heroUi = this.ui;
                    // ins.deviceId is used as a filesystem path. Only its last segment is shown.
                    LicenseStatus ins = detectInstall(this);
                    String eng = ApiClient.getEngineChoice(this);
                    // A missing or unknown engine choice shows a prompt to choose one instead of a
                    // name.
                    String engLabel = "reforged".equals(eng) ? "Reforged"
                            : "classic".equals(eng) ? (ApiClient.isRussianLocale(this) ? "\u041a\u043b\u0430\u0441\u0441\u0438\u043a\u0430" : "Classic")
                            : (russian ? "Выбрать движок" : "Choose engine");
                    String folderName = (ins.deviceId == null)
                            ? (russian ? "папка не указана" : "no folder set")
                            : new File(ins.deviceId).getName();
                    // File.getName() returns "" for a path such as "/". The full path is shown
                    // then. Example: "/storage/emulated/0/Generals" shows "Generals", and "/"
                    // shows "/".
                    if (folderName.isEmpty()) folderName = ins.deviceId != null ? ins.deviceId : folderName;
                    LinearLayout engineRow = ui.createRow();
                    engineRow.setGravity(Gravity.CENTER);
                    engineRow.setMinimumHeight(ui.dp(44));
                    engineRow.setBackground(ui.createRipple(new Gradient((byte) 9), new Gradient((byte) 10), 0, 2, false));
                    engineRow.setClickable(true);
                    TextView engineText = ui.createText(engLabel + " · " + folderName, 13, 0xFFB4B2A8, Brand.body());
                    engineText.setSingleLine(true);
                    engineText.setEllipsize(TextUtils.TruncateAt.END);
                    int hwp = getResources().getDisplayMetrics().widthPixels;
                    int landScreenWidthDp = getResources().getConfiguration().screenWidthDp;
                    // Half the screen in the wide layout, the full width otherwise, minus 156 dp
                    // for the button and padding. Example: 2400 px at 600 dp or more gives 1200 px
                    // minus 156 dp.
                    int hp = (int)(hwp * (landScreenWidthDp >= 600 ? 0.5f : 1f));
                    engineText.setMaxWidth(hp - ui.dp(156));
                    engineRow.addView(engineText, new LinearLayout.LayoutParams(-2, -2));
                    String chTxt = ApiClient.isRussianLocale(this) ? "сменить" : "change";
                    TextView changeBtn = ui.createText(chTxt, 12, 0xFFFFD58A, Brand.bold());
                    changeBtn.setGravity(Gravity.CENTER);
                    changeBtn.setSingleLine(true);
                    changeBtn.setPadding(ui.dp(10), 0, ui.dp(10), 0);
                    // Math.max keeps the border at least one pixel even if dp(1) comes out as 0.
                    changeBtn.setBackground(new RoundedBackground(StateHolder.withAlpha(0.12f, 0xFFF0A830), StateHolder.withAlpha(0.4f, 0xFFF0A830), Math.max(1, ui.dp(1)), ui.dp(6), 0));
                    changeBtn.setClickable(true);
                    changeBtn.setContentDescription(ApiClient.isRussianLocale(this) ? "Сменить мод" : "Change mod");
                    changeBtn.setOnClickListener(new ButtonClickListener(this, (byte) 4));
                    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, ui.dp(28));
                    cp.leftMargin = ui.dp(10);
                    engineRow.addView(changeBtn, cp);
                    String ariLabel = (russian ? "Что запустится: " : "What will start: ") + engLabel + ", " + folderName;
                    engineRow.setContentDescription(ariLabel);
                    engineRow.setOnClickListener(new ButtonClickListener(this, (byte) 5));
                    engineRow.setLayoutParams(new LinearLayout.LayoutParams(-1, ui.dp(44)));
                    heroUi.addWithTopMargin(heroBlock, engineRow, 4);

                    LinearLayout second = ui.createRow();
                    ButtonStyle tools = ui.createButton(1, "tune", (russian ? "Настройки" : "Settings"), 14, 44, new LicenseClickListener(this, (byte) 0));
                    tools.applyBackground(StateHolder.withAlpha(0.75f, 0xFF0F1211));
                    second.addView(tools, new LinearLayout.LayoutParams(0, ui.dp(44), 1));
                    ButtonStyle help = ui.createButton(1, "help", (russian ? "Помощь" : "Help"), 14, 44, new LicenseClickListener(this, (byte) 1));
                    help.applyBackground(StateHolder.withAlpha(0.75f, 0xFF0F1211));
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ui.dp(44), 1);
                    layoutParams.leftMargin = ui.dp(8);
                    second.addView(help, layoutParams);
                    ui.addWithTopMargin(heroBlock, second, 12);

                    if (landscape) {
                        heroBlock.addView(createDivider(false));
                    }
                    // Bottom gravity with 16 dp margins keeps the title, Play button and rows over
                    // the lower, darkened part of the hero.
                    sp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
                    sp.leftMargin = ui.dp(16);
                    sp.rightMargin = ui.dp(16);
                    sp.bottomMargin = ui.dp(16);
                    layout.addView(heroBlock, sp);
                    LinearLayout.LayoutParams pcp;
                    // bannerFrame is set only in portrait, where the hero is a fixed-height banner
                    // (364 dp plus extraHeight) inside the scroll view. In landscape it stays
                    // null, and the hero gets its size from the side-by-side row.
                    bannerFrame = null;
                    if (!landscape) {
                        pcp = new LinearLayout.LayoutParams(-1, ui.dp(364) + extraHeight);
                        layout.setLayoutParams(pcp);
                        bannerFrame = layout;
                    }

                    // === Page content ===
                    LinearLayout page = ui.createVerticalLayout();
                    page.setPadding(ui.dp(16), ui.dp(landscape ? 16.0f : 8.0f), ui.dp(16), ui.dp(24));
                    if (landscape) {
                        page.addView(createDivider(true));
                    }

                    // The upgrade card, if any, comes before the license status card.
                    addUpgradeCard(page);

                    // License status card
                    LinearLayout subCard = ui.createVerticalLayout();
                    subCard.setPadding(ui.dp(16), ui.dp(14), ui.dp(12), ui.dp(14));
                    StateHolder subUi = this.ui;
                    subCard.setBackground(subUi.createRipple(new PressBackground(this, (byte) 7), new PressBackground(this, (byte) 0), subUi.dp(14), 0, false));
                    subCard.setClickable(true);
                    subCard.setOnClickListener(new ButtonClickListener(this, (byte) 0));

                    SubscriptionLabel ml = computeLicenseView(license);
                    LinearLayout subRow = ui.createRow();
                    subRow.addView(ml.buildLabel());
                    TextView subName = ui.createText(ml.primaryText, 13.0f, 0xFFB4B2A8, Brand.body());
                    subName.setSingleLine(true);
                    subName.setEllipsize(TextUtils.TruncateAt.END);
                    subName.setPadding(ui.dp(8), 0, ui.dp(8), 0);
                    subRow.addView(subName, new LinearLayout.LayoutParams(0, -2, 1));
                    TextView subCost = ui.createText(ml.secondaryText, 14.0f, ml.compact ? 0xFFF0A830 : 0xFFFFBE4D, Brand.bold());
                    subRow.addView(subCost);
                    View subArrow = ui.createIcon(24, 0xFF72756E, "chevron_right");
                    ((LinearLayout.LayoutParams) subArrow.getLayoutParams()).leftMargin = ui.dp(4);
                    subRow.addView(subArrow);
                    subCard.addView(subRow);
                    View distanceRemaining = new View(this);
                    distanceRemaining.setBackground(new DividerDrawable(ml.textSize, 0xFFF0A830));
                    LinearLayout.LayoutParams d = new LinearLayout.LayoutParams(-1, ui.dp(4));
                    d.topMargin = ui.dp(10);
                    d.rightMargin = ui.dp(4);
                    subCard.addView(distanceRemaining, d);
                    page.addView(subCard);

                    StateHolder buttonBar = this.ui;
                    LinearLayout ready = buttonBar.createCard();
                    ready.setOrientation(LinearLayout.HORIZONTAL);
                    ready.setGravity(Gravity.CENTER_VERTICAL);
                    ready.setPadding(ui.dp(16), ui.dp(14), ui.dp(8), ui.dp(14));
                    ready.addView(ui.createIcon(22, 0xFF7FC97A, "check_circle"));
                    LinearLayout readyText = ui.createVerticalLayout();
                    readyText.setPadding(ui.dp(12), 0, 0, 0);
                    readyText.addView(ui.createBoldText(russian ? "Игра готова к запуску" : "Ready to play"));
                    // The status line is fixed text. This whole branch is built only after the
                    // install gate above has passed.
                    readyText.addView(ui.createText((russian ? "СТАТУС: ГОТОВ · 3/3" : "STATUS: READY · 3/3"), 12, 0xFF8E918A, Brand.body()));
                    ready.addView(readyText, new LinearLayout.LayoutParams(0, -2, 1));
                    View readyArrow = ui.createIconButton("chevron_right", 0xFFF0A830, new ButtonClickListener(this, (byte) 24));
                    readyArrow.setLayoutParams(new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
                    ready.addView(readyArrow);
                    buttonBar.addWithTopMargin(page, ready, 12);

                    LinearLayout callsign = ui.createSection(page, (russian ? "Позывной" : "Callsign"));
                    TextView callsignEdit = ui.createEditText(null, false);
                    callsignEdit.setText(LicenseGuard.getDisplayName(this));
                    // Callsigns are capped at 11 characters. Edits go through NickTextWatcher and
                    // take effect on the next launch, as the caption says.
                    callsignEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                    callsignEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    callsignEdit.addTextChangedListener(new NickTextWatcher(this));
                    ui.addWithTopMargin(callsign, callsignEdit, 8);
                    StateHolder captionBar = this.ui;
                    captionBar.addWithTopMargin(callsign, captionBar.createCaption((russian ? "Ник в сетевой игре. Применится при следующем запуске." : "Your name in network games. Applies on next launch.")), 6);

                    // Local network diagnostics: the Wi-Fi address, and whether a VPN or
                    // mobile data is active.
                    LinearLayout lan = ui.createSection(page, (russian ? "Локальная сеть" : "Local network"));
                    final String lanAddress = NetworkUtils.getLocalIpAddress();

                    // Both flags start false and stay false if the scan fails.
                    boolean vpnActive = false;
                    boolean cellularOnly = false;
                    try {
                        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                        // Every network is scanned, not only the default one. One VPN transport
                        // anywhere sets vpnActive.
                        for (Network net : cm.getAllNetworks()) {
                            NetworkCapabilities nc = cm.getNetworkCapabilities(net);
                            if (nc == null) continue;
                            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) vpnActive = true;
                            // Set whenever any cellular network has internet capability, even
                            // alongside Wi-Fi.
                            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                    && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                                cellularOnly = true;
                            }
                        }
                    } catch (Exception ignored) {
                        // Diagnostics must never break the screen.
                    }

                    LinearLayout lanStatus = ui.createCard();
                    lanStatus.setPadding(ui.dp(16), ui.dp(14), ui.dp(16), ui.dp(14));

                    LinearLayout wifiRow = ui.createRow();
                    wifiRow.addView(ui.createIcon(22, lanAddress != null ? 0xFF7FC97A : 0xFF8E918A,
                            lanAddress != null ? "wifi" : "wifi_off"));
                    LinearLayout wifiText = ui.createVerticalLayout();
                    wifiText.setPadding(ui.dp(12), 0, 0, 0);
                    wifiText.addView(ui.createBoldText(lanAddress != null
                            ? (russian ? "Wi-Fi подключён" : "Wi-Fi connected")
                            : (russian ? "Wi-Fi не подключён" : "Wi-Fi is off")));
                    wifiText.addView(lanAddress != null
                            ? ui.createEllipsizedText(lanAddress, 13, 0xFF8E918A)
                            : ui.createText(russian ? "Без Wi-Fi игра по локальной сети недоступна" : "LAN play needs Wi-Fi", 13, 0xFF8E918A, Brand.body()));
                    wifiRow.addView(wifiText, new LinearLayout.LayoutParams(0, -2, 1));
                    lanStatus.addView(wifiRow);

                    // Warning chips for an active VPN and for mobile data.
                    if (vpnActive || (cellularOnly && lanAddress != null)) {
                        LinearLayout chips = ui.createRow();
                        if (vpnActive) {
                            chips.addView(ui.createChip(
                                    russian ? "Включён VPN" : "VPN is on",
                                    0xFFF0A830, StateHolder.withAlpha(0.14f, 0xFFF0A830), "vpn_lock"));
                        }
                        if (cellularOnly && lanAddress != null) {
                            LinearLayout.LayoutParams cel = new LinearLayout.LayoutParams(-2, -2);
                            // The 6 dp gap applies only when the VPN chip sits to the left.
                            cel.leftMargin = vpnActive ? ui.dp(6) : 0;
                            chips.addView(ui.createChip(
                                    russian ? "Мобильные данные" : "Mobile data",
                                    0xFFF0A830, StateHolder.withAlpha(0.14f, 0xFFF0A830), "signal_cellular_alt"), cel);
                        }
                        ui.addWithTopMargin(lanStatus, chips, 12);
                    }

                    TextView lanHelp = ui.createText(russian
                            ? "Оба телефона должны быть в одной сети: у адресов совпадают первые три числа (192.168.1.15 и 192.168.1.23). Гостевой Wi-Fi часто изолирует устройства — тогда раздайте точку доступа с одного из телефонов. VPN на время игры выключите."
                            : "Both phones must be on the same network: the first three numbers of the addresses match (192.168.1.15 and 192.168.1.23). Guest Wi-Fi often isolates devices — then share a hotspot from one of the phones. Turn VPN off while playing.",
                            13, 0xFF8E918A, Brand.body());
                    lanHelp.setLineSpacing(0, 1.25f);
                    ui.addWithTopMargin(lanStatus, lanHelp, 12);
                    ui.addWithTopMargin(lan, lanStatus, 8);

                    LinearLayout news = ui.createSection(page, (russian ? "Новости" : "News"));

                    SnapScrollView hsv = new SnapScrollView(this, this);
                    hsv.setHorizontalScrollBarEnabled(false);
                    // With clipToPadding off, cards scroll through the 16 dp padding while the
                    // first card still lines up with the page text.
                    hsv.setClipToPadding(false);
                    hsv.setPadding(ui.dp(16), 0, ui.dp(16), 0);

                    buttonRow = ui.createRow();
                    buttonRow.setGravity(Gravity.TOP);
                    hsv.addView(buttonRow, new FrameLayout.LayoutParams(-2, -2));

                    LinearLayout.LayoutParams shelfParams = new LinearLayout.LayoutParams(-1, -2);
                    // The negative margins cancel the page's 16 dp side padding, so the shelf
                    // scrolls edge to edge.
                    shelfParams.leftMargin = -ui.dp(16);
                    shelfParams.rightMargin = -ui.dp(16);
                    shelfParams.topMargin = ui.dp(8);
                    news.addView(hsv, shelfParams);
                    // The news section starts hidden. emptyHint and buttonRow keep references to
                    // it for later updates.
                    news.setVisibility(View.GONE);
                    emptyHint = news;
                    LinearLayout websiteRow = ui.createRow();
                    websiteRow.setPadding(ui.dp(16), 0, ui.dp(16), 0);
                    websiteRow.setBackground(ui.createRippleButton(1, 0));
                    websiteRow.setClickable(true);
                    websiteRow.setFocusable(true);
                    websiteRow.addView(ui.createIcon(20, 0xFFF0A830, "language"));
                    TextView websiteRowLabel = ui.createUppercaseText((russian ? "Официальный сайт" : "Official website"), 15.0f, 0.03f, 0xFFF0A830);
                    websiteRowLabel.setPadding(ui.dp(12), 0, ui.dp(12), 0);
                    websiteRow.addView(websiteRowLabel, new LinearLayout.LayoutParams(0, -2, 1));
                    websiteRow.addView(ui.createIcon(18, 0xFF8E918A, "open_in_new"));
                    websiteRow.setOnClickListener(new ButtonClickListener(this, (byte) 26));
                    websiteRow.setLayoutParams(new LinearLayout.LayoutParams(-1, ui.dp(52)));
                    ui.addWithTopMargin(page, websiteRow, 24);
                    LinearLayout alsoAvailable = ui.createSection(page, (russian ? "О программе" : "About"));
                    LinearLayout launchContent = ui.createCard();
                    ui.addWithTopMargin(alsoAvailable, launchContent, 8);
                    launchContent.addView(buildMenuRow((russian ? "Reforged использует FFmpeg (LGPL 2.1+)" : "Reforged uses FFmpeg (LGPL 2.1+)"), "chevron_right", new LicenseActionTask(this, (byte) 3)));
                    launchContent.addView(ui.createSeparator());
                    launchContent.addView(buildMenuRow("Zero Hour Reforged (GPL-3.0) — github.com/reforged-dev/CnCGeneralsZH-Reforged", "open_in_new", new LicenseActionTask(this, (byte) 4)));
                    ScrollView scrollView = new ScrollView(this);
                    scrollView.setVerticalScrollBarEnabled(false);
                    LinearLayout scrollContent = ui.createVerticalLayout();
                    // In portrait the hero scrolls away with the page. In landscape it is added to
                    // the side row further down instead. A view can have only one parent, so it is
                    // added in one place only.
                    if (!landscape) {
                        scrollContent.addView(layout);
                    }
                    scrollContent.addView(page);
                    scrollView.addView(scrollContent, new FrameLayout.LayoutParams(-1, -2));
                    LinearLayout root = ui.createVerticalLayout();
                    // Zero height with weight 1 lets the scroll view take the space left above the
                    // bottom divider.
                    root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));
                    root.addView(createDivider(false));
                    if (landscape) {
                        LinearLayout wf = ui.createRow();
                        wf.setGravity(Gravity.TOP);
                        // Weights 1.25 to 1 give the hero about 56% of the width (1.25 / 2.25) and
                        // the page about 44%.
                        wf.addView(layout, new LinearLayout.LayoutParams(0, -1, 1.25f));
                        wf.addView(root, new LinearLayout.LayoutParams(0, -1, 1));
                        root = wf;
                    }
                    // Cached news is filled in after the page is shown. buttonRow and emptyHint
                    // are assigned above, so they already point at this page.
                    showPage(7, root, false);
                    String cachedContent = getApplicationContext().getSharedPreferences("gzh_lic", 0).getString("promo_json", null);
                    if (cachedContent != null) {
                        populateItems(cachedContent);
                    }
                    // The flag is set before the thread starts, so repeat calls to showHome start
                    // no second fetch while it stays true.
                    if (!isSubscribed) {
                        isSubscribed = true;
                        new Thread(new ClickAction(this, (byte) 18)).start();
                    }
                    // A queued message is shown once on the home screen and then cleared.
                    if (pendingMessage != null) {
                        showSnackbar(pendingMessage, "check_circle", 0xFF7FC97A);
                        pendingMessage = null;
                    }
                } else {
                    showInstallScreen(false);
                }
            } else {
                showChecking();
                checkSubscription(true);
            }
        }
    }

}
