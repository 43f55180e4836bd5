package com.obtebex.zerohour.license;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class LicenseActivity extends Activity {
    public ScanResult dialogState;
    public boolean scanning;
    public ObjectAnimator pulseAnimator;
    public volatile boolean isCheckAborted;
    public TextView statusView;
    public String pendingMessage;
    public Runnable deferredAction;
    public long deadline;
    public long lastCheckAt;
    public ViewFactory ui;
    public boolean russian;
    public FrameLayout rootLayout;
    public Runnable retryAction;
    public Runnable backAction;
    public LicenseButton actionButton;
    public EditText keyInput;
    public FrameLayout bodyContainer;
    public final ClickAction hideSnackbarAction = new ClickAction(this, (byte) 22);
    public volatile String statusMessage = "";

    public final void buildSetupScreen(boolean canScan) {
        // retryAction always exists; backAction is null unless scanning is allowed.
        retryAction = new ToggleTask(this, canScan);
        backAction = canScan ? new ClickAction(this, (byte) 6) : null;

        LicenseStatus info = detectInstall(this);
        boolean fresh = LicenseGuard.needsLicense(this);

        LinearLayout page = ui.createVerticalLayout();
        page.addView(createDivider(true));

        LinearLayout header = ui.createRow();
        header.setPadding(ui.dp(16.0F), ui.dp(8.0F), ui.dp(8.0F), ui.dp(8.0F));
        header.addView(ui.createLogo());

        LinearLayout titles = ui.createVerticalLayout();
        titles.setPadding(ui.dp(10.0F), 0, 0, 0);
        titles.addView(ui.createText("ZeroFront", 16.0F, -2698296, Brand.display()));
        titles.addView(ui.createText(this.russian ? "Тактический лаунчер" : "Tactical launcher", 11.0F, -7433846, Brand.body()));
        header.addView(titles, new LinearLayout.LayoutParams(0, -2, 1.0F));
        header.addView(HelpMenu.helpButton(this, this.ui));

        LinearLayout langToggle = this.buildLanguageToggle(true);
        LinearLayout.LayoutParams langParams = new LinearLayout.LayoutParams(-2, -2);
        langParams.setMarginEnd(ui.dp(8.0F));
        header.addView(langToggle, langParams);

        page.addView(header, new LinearLayout.LayoutParams(-1, ui.dp(56.0F)));

        LinearLayout scrollContent = ui.createVerticalLayout();
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(scrollContent, new FrameLayout.LayoutParams(-1, -2));
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0F));

        LinearLayout footer = ui.createVerticalLayout();
        page.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        page.addView(createDivider(false));

        LinearLayout steps = ui.createVerticalLayout();
        steps.setPadding(ui.dp(16.0F), ui.dp(8.0F), ui.dp(16.0F), ui.dp(8.0F));
        scrollContent.addView(steps);

        addUpgradeCard(steps);

        // Fresh installs show step 1 of 2; otherwise step 2 of 3.
        View progress = fresh
                ? buildProgressBar(1, 2, this.russian ? "Файлы игры" : "Game files")
                : buildProgressBar(2, 3, this.russian ? "Файлы игры" : "Game files");
        steps.addView(progress);

        LinearLayout title = this.buildTitle(
                this.russian ? "Подготовим игру" : "Let's set up the game",
                this.russian
                        ? "Укажите, где лежит ваша копия. Мы проверим архивы."
                        : "Show where your copy is. We'll check the archives.");
        ui.addWithTopMargin(steps, title, 16);

        if (fresh) {
            LinearLayout trialCard = ui.createCard();
            trialCard.setOrientation(LinearLayout.HORIZONTAL);
            trialCard.setGravity(Gravity.CENTER_VERTICAL);
            trialCard.setPadding(ui.dp(16.0F), ui.dp(14.0F), ui.dp(16.0F), ui.dp(14.0F));
            trialCard.addView(ui.createIcon(22, -1005520, "hourglass_bottom"));

            LinearLayout trialInfo = ui.createVerticalLayout();
            trialInfo.setPadding(ui.dp(12.0F), 0, 0, 0);
            trialInfo.addView(ui.createBoldText(
                    this.russian ? "24 часа бесплатно" : "24 hours free"));
            TextView trialHint = ui.createText(
                    this.russian
                            ? "Ключ не нужен. Отсчёт начнётся, когда нажмёте «Играть»."
                            : "No key needed. The clock starts when you tap Play.",
                    13.0F, -7433846, Brand.body());
            trialHint.setLineSpacing(0.0F, 1.2F);
            ui.addWithTopMargin(trialInfo, trialHint, 2);
            trialCard.addView(trialInfo, new LinearLayout.LayoutParams(0, -2, 1.0F));

            ui.addWithTopMargin(steps, trialCard, 16);
        }

        // Guide and video buttons are shown only while the setup is not active.
        if (!info.isActive()) {
            LicenseButton guideBtn = ui.createButton(
                    1, "download",
                    this.russian ? "Где взять файлы игры?" : "Where to get the game files?",
                    14.0F, 44, new ScreenAction(this, (byte) 16));
            ui.addWithTopMargin(steps, guideBtn, 12);

            LicenseButton videoBtn = ui.createButton(
                    2, "play_arrow",
                    this.russian ? "Видео: как указать папки" : "Video: how to set the folders",
                    14.0F, 44, new ScreenAction(this, (byte) 17));
            ui.addWithTopMargin(steps, videoBtn, 4);
        }

        LinearLayout stepsContainer = ui.createVerticalLayout();
        ui.addWithTopMargin(steps, stepsContainer, 20);

        // Current step; 0 once all three are done
        int completedStep;
        // Worked cases: registered but neither folder set gives 2; Generals set but no game folder
        // gives 3; game folder set while Generals is missing falls back to 2, since step 2 still
        // blocks launch.
        if (!info.registered) {
            completedStep = 1;
        } else if (!info.verified && !info.licensed) {
            completedStep = 2;
        } else if (!info.licensed) {
            completedStep = 3;
        } else {
            completedStep = info.verified ? 0 : 2;
        }

        String accessSub;
        // Step 1 counts as done once registered; pickLabel is then null, so the row has no button.
        boolean running = info.registered;
        accessSub = this.russian
                ? (running ? "Разрешён" : "Игра читает архивы .big из выбранной папки.")
                : (running ? "Granted" : "The game reads .big archives from the chosen folder.");

        String pickLabel = running
                ? null
                : (this.russian ? "Разрешить" : "Allow");

        addStepRow(stepsContainer, 1, running, completedStep, false,
                this.russian ? "Доступ к файлам" : "File access",
                accessSub, pickLabel, null,
                new ClickAction(this, (byte) 7));

        String cityLabel = this.russian ? "Изменить" : "Change";
        String accessCap = this.russian ? "Указать" : "Choose";
        // Four texts: verified and offline says the archives sit in the Zero Hour folder; verified
        // and online shows the owner path; game folder set but Generals missing gives the short
        // file list; nothing set gives the long explanation.
        String chooseLabel = info.verified ? (info.offline ? 1 : 0) != 0
                ? (this.russian ? "Архивы Generals есть в папке Zero Hour" : "Generals archives are in the Zero Hour folder")
                : displayPath(info.owner)
                : info.licensed
                ? (this.russian ? "Нужны Terrain.big, Textures.big и W3D.big." : "Needs Terrain.big, Textures.big and W3D.big.")
                : (this.russian
                ? "Папка с Terrain.big, Textures.big и W3D.big. Если эти архивы уже лежат в папке мода, шаг закроется сам — просто укажите папку игры ниже."
                : "The folder with Terrain.big, Textures.big and W3D.big. If these archives are already in the mod folder, this step closes by itself — just set the game folder below.");
        boolean diskFull = info.verified;

        addStepRow(stepsContainer, 2, diskFull, completedStep, false,
                this.russian ? "Папка оригинальной Generals" : "Original Generals folder",
                chooseLabel, diskFull ? ((diskFull && !info.offline) ? 1 : 0) != 0 ? cityLabel : null : accessCap, "folder_open",
                new ClickAction(this, (byte) 8));

        String tessLabel;
        if (info.licensed) {
            String gameDir = info.licenseKey;
            // With a game folder: its path, a "remembered" suffix when trial is set, and a second
            // line asking for Generals when it is missing. A null licenseKey means the built-in
            // folder.
            tessLabel = gameDir != null
                    ? displayPath(gameDir) + ((info.trial ? (this.russian ? " · запомнена с прошлой установки" : " · remembered from a previous install") : "")
                    + (!info.verified
                    ? "\n" + (ZeroFrontSupport.isRussianLocale(this)
                    ? "Этому моду нужна оригинальная Generals — укажите её выше."
                    : "This mod needs the original Generals — set it above.")
                    : ""))
                    : (this.russian ? "Встроенная папка" : "Built-in folder");
        } else {
            // Not licensed but checked means the picked folder was rejected as original Generals;
            // its path is still shown with the reason.
            tessLabel = info.checked
                    ? displayPath(info.licenseKey) + (this.russian
                    ? " — это оригинальная Generals, игра с ней не запустится. Укажите Zero Hour или папку мода (с INIZH.big)"
                    : " is the original Generals — the game won't start from it. Choose Zero Hour or a mod folder (with INIZH.big)")
                    : (this.russian ? "Не указана · нужен INIZH.big" : "Not set · needs INIZH.big");
        }
        boolean timerActive = info.licensed;
        // "Choose" only when no game folder was ever picked, neither accepted nor rejected; a
        // rejected folder (checked) already has a path, so it reads "Change".
        String tessArrow = (!info.licensed && !info.checked) ? accessCap : cityLabel;
        addStepRow(stepsContainer, 3, timerActive, completedStep, true,
                this.russian ? "Папка игры (Zero Hour или мод)" : "Game folder (Zero Hour or mod)",
                tessLabel, tessArrow, "folder_open", new ClickAction(this, (byte) 9));

        String firstLaunchProbe = getApplicationContext().getSharedPreferences("gzh_lic", Context.MODE_PRIVATE)
                .getString("prev_game", "");
        // The previous-folder card appears only when a game folder is set, Generals is missing and
        // a previous folder was stored; the "" default means nothing was stored.
        if (info.licensed && !info.verified && !firstLaunchProbe.isEmpty()) {
            String currentGameDir = info.deviceId;
            // Both sides are stripped of trailing slashes before comparing, so "/sdcard/ZH/" and
            // "/sdcard/ZH" count as the same folder and the card stays hidden.
            if (currentGameDir == null || !firstLaunchProbe.replaceFirst("/+$", "").equals(currentGameDir.replaceFirst("/+$", ""))) {
                LinearLayout prevCard = ui.createVerticalLayout();
                prevCard.setPadding(ui.dp(16.0F), ui.dp(14.0F), ui.dp(16.0F), ui.dp(14.0F));
                prevCard.setBackground(new RoundedRectDrawable(
                        ViewFactory.withAlpha(0.1F, -1005520),
                        ViewFactory.withAlpha(0.3F, -1005520),
                        Math.max(1, ui.dp(1.0F)),
                        ui.dp(14.0F), 0));

                LinearLayout prevHeader = ui.createRow();
                prevHeader.addView(ui.createIcon(20, -1005520, "warning"));

                TextView prevMsg = ui.createText(
                        Strings.concat3(ZeroFrontSupport.isRussianLocale(this)
                                ? "Этому моду нужна оригинальная Generals — укажите её выше."
                                : "This mod needs the original Generals — set it above.",
                                this.russian ? " Или верните прежнюю папку: " : " Or go back to the previous folder: ",
                                new File(firstLaunchProbe).getName()),
                        13.0F, -661816, Brand.body());
                prevMsg.setLineSpacing(0.0F, 1.2F);
                prevMsg.setPadding(ui.dp(10.0F), 0, 0, 0);
                prevHeader.addView(prevMsg, new LinearLayout.LayoutParams(0, -2, 1.0F));
                prevCard.addView(prevHeader);

                LicenseButton prevBtn = ui.createButton(
                        1, "refresh",
                        this.russian ? "Вернуть прежнюю папку" : "Go back to the previous folder",
                        13.0F, 44, new FolderAction(this, firstLaunchProbe, (byte) 5));
                ui.addWithTopMargin(prevCard, prevBtn, 12);
                ui.addWithTopMargin(steps, prevCard, 12);
            }
        }

        String activeAccessCap = "Zero Hour or a mod";
        // The scan card and its search run only after file access was granted.
        if (info.registered) {
            startScan(false);

            // Cancel the rotation left over from the previous build before a new one may be
            // started at the spinner below, so the field only ever holds the animator of the icon
            // built here.
            if (pulseAnimator != null) {
                pulseAnimator.cancel();
                pulseAnimator = null;
            }

            LinearLayout scanCard = ui.createCard();
            scanCard.setPadding(ui.dp(16.0F), ui.dp(14.0F), ui.dp(16.0F), ui.dp(14.0F));

            LinearLayout scanHeader = ui.createRow();
            // Still scanning, or no result yet: show the spinner
            boolean searching = scanning || dialogState == null;
            ImageView scanIcon = ui.createIcon(20, -1005520,
                    searching ? "progress_activity" : "folder_open");
            scanHeader.addView(scanIcon);

            TextView scanTitle = ui.createBoldText(
                    info.isActive()
                            ? (this.russian ? "Папки игры на телефоне" : "Game folders on this phone")
                            : (this.russian ? "Файлы игры на телефоне" : "Game files on this phone"));
            scanTitle.setPadding(ui.dp(10.0F), 0, 0, 0);
            scanHeader.addView(scanTitle, new LinearLayout.LayoutParams(0, -2, 1.0F));
            scanCard.addView(scanHeader);

            // Breaking out of this block also skips the "Search again" and help buttons, so they
            // are absent while scanning and when the check was aborted.
            wherePrompt:
            {
                // Trailing slashes are removed here and from every scanned path, so the equals
                // checks and set de-duplication below compare like with like.
                String picked = info.deviceId == null ? null : info.deviceId.replaceFirst("/+$", "");
                String original = (info.verified && !info.offline)
                        ? (info.owner == null ? null : info.owner.replaceFirst("/+$", ""))
                        : null;

                if (searching) {
                    pulseAnimator = ViewFactory.startRotation(scanIcon);

                    TextView spinner = createHint(
                            this.russian ? "Ищем во всей памяти и на SD-карте…" : "Looking through the storage and SD card…");
                    ui.addWithTopMargin(scanCard, spinner, 8);

                    if (picked != null) {
                        addPathRow(scanCard, picked,
                                this.russian ? "Zero Hour или мод" : activeAccessCap,
                                "set_game", true, false);
                    }
                    break wherePrompt;
                }

                int unselectedCount = 0;
                int shown = 0;

                // Offline means the Generals archives sit in the game folder, so no Generals
                // candidates are listed.
                if (!info.offline) {
                    // Insertion order puts the currently chosen Generals folder first, and the set
                    // drops scanned paths that equal it or each other.
                    Set<String> originals = new LinkedHashSet<>();
                    if (original != null) originals.add(original);

                    for (String partial : dialogState.partialPaths) {
                        originals.add(partial == null ? null : partial.replaceFirst("/+$", ""));
                    }

                    int baseOffered = 0;
                    for (String p : originals) {
                        boolean good = p.equals(original);
                        addPathRow(scanCard, p,
                                this.russian ? "Оригинальная Generals" : "Original Generals",
                                "set_base", good,
                                !good && !info.verified && baseOffered == 0);
                        shown++;
                        if (!good) {
                            unselectedCount++;
                            baseOffered++;
                        }
                    }
                }

                Set<String> games = new LinkedHashSet<>();
                if (picked != null) games.add(picked);
                for (String m : dialogState.iniPaths) {
                    games.add(m == null ? null : m.replaceFirst("/+$", ""));
                }

                int gameOffered = 0;
                for (String p : games) {
                    boolean gameSelected = p.equals(picked);
                    // Candidates were stripped of trailing slashes but completePaths entries may
                    // not be, so both spellings are tried.
                    boolean isCorrectGameDir = dialogState.completePaths.contains(p)
                            || dialogState.completePaths.contains(p + "/");

                    String gameLabel;
                    if (isCorrectGameDir) {
                        gameLabel = this.russian
                                ? "Zero Hour + архивы Generals"
                                : "Zero Hour + Generals archives";
                    } else {
                        gameLabel = this.russian ? "Zero Hour или мод" : "Zero Hour or a mod";
                    }
                    addPathRow(scanCard, p, gameLabel, "set_game",
                            gameSelected, !gameSelected && !info.licensed && info.verified && gameOffered == 0);
                    shown++;
                    if (!gameSelected) {
                        unselectedCount++;
                        gameOffered++;
                    }
                }

                // Hint order: unchosen rows exist, then every row is already chosen, then an
                // aborted check, then the archive fallback; the first match wins.
                if (unselectedCount > 0) {
                    ui.addWithTopMargin(scanCard, createHint(this.russian
                            ? "Нажмите «Выбрать» — проверим папку и сохраним, как при выборе вручную."
                            : "Tap Use — we'll check the folder and save it, same as picking it by hand."), 10);
                } else if (shown > 0) {
                    ui.addWithTopMargin(scanCard, createHint(this.russian
                            ? "Других папок с игрой не нашли. Мод в необычном месте — «Изменить» в шаге выше."
                            : "No other game folders found. A mod in an unusual place — use Change in the step above."), 10);
                } else if (isCheckAborted) {
                    // The view is kept in statusView and starts with the statusMessage current at
                    // build time.
                    statusView = createHint(statusMessage);
                    ui.addWithTopMargin(scanCard, statusView, 8);
                    break wherePrompt;
                } else {
                    if (dialogState.archivePaths.isEmpty()) {
                        TextView empty = createHint(
                                this.russian
                                        ? "Папок с файлами игры не нашли. Частые причины:\n"
                                        + "• архив скачан, но не распакован;\n"
                                        + "• файл скачан в Telegram — его папку другие приложения не видят:"
                                        + " в Telegram ⋮ → «Сохранить в загрузки», распакуйте там;\n"
                                        + "• распаковка ещё идёт — большой архив распаковывается несколько минут."
                                        : "No game folders found. Common reasons:\n"
                                        + "• the archive is downloaded but not extracted;\n"
                                        + "• the file was downloaded in Telegram — other apps can't see its folder:"
                                        + " in Telegram ⋮ → Save to Downloads, extract it there;\n"
                                        + "• extraction is still running — a big archive takes a few minutes.");
                        ui.addWithTopMargin(scanCard, empty, 8);
                    } else {
                        ui.addWithTopMargin(scanCard, createHint(this.russian
                                ? "Нашли архив с игрой, но он не распакован:"
                                : "Found the game archive, but it isn't extracted:"), 8);

                        // archivePaths, archiveSizes and archiveTypes are read by the same index,
                        // so they must stay the same length. Entries are de-duplicated by byte
                        // size, and the loop stops after three distinct sizes; a later file with
                        // an already seen size is skipped even if its path differs.
                        Set<Long> seenSizes = new HashSet<>();
                        for (int i = 0; i < dialogState.archivePaths.size() && seenSizes.size() < 3; i++) {
                            // Set.add returns false for a size already seen, which skips that
                            // entry.
                            if (!seenSizes.add(dialogState.archiveSizes.get(i))) continue;

                            String apk = dialogState.archivePaths.get(i);
                            long size = dialogState.archiveSizes.get(i);
                            String ext = dialogState.archiveTypes.get(i);
                            File archive = new File(apk);

                            // Locale.ROOT keeps lower-casing independent of the device locale; a
                            // name like "GAME.ZIP" still matches "zip", so only a real extension
                            // mismatch counts as disguised.
                            boolean disguised = !archive.getName().toLowerCase(Locale.ROOT).endsWith("." + ext);

                            String note;
                            if (disguised) {
                                note = this.russian
                                        ? Strings.concat3("Это архив ", ext.toUpperCase(Locale.ROOT),
                                        ", браузер сохранил его с другим расширением — исправим сами.")
                                        : Strings.concat3("It's a ", ext.toUpperCase(Locale.ROOT),
                                        " archive saved with a wrong extension — we'll fix that.");
                            } else {
                                note = this.russian ? Strings.concat("Архив ", ext.toUpperCase(Locale.ROOT))
                                        : ext.toUpperCase(Locale.ROOT) + " archive";
                            }

                            TextView archiveRef = ui.createText(
                                    archive.getName() + " · " + ZeroFrontSupport.formatBytes(size)
                                            + "\n" + displayPath(archive.getParent()),
                                    12.0F, -4935000, Brand.monospace());
                            archiveRef.setLineSpacing(0.0F, 1.2F);
                            ui.addWithTopMargin(scanCard, archiveRef, 10);
                            ui.addWithTopMargin(scanCard, createHint(note), 4);

                            // Only zip is extracted in the app; any other detected type is handed
                            // to an external archiver.
                            if ("zip".equals(ext)) {
                                LicenseButton extractBtn = ui.createButton(
                                        0, "inventory_2",
                                        this.russian ? "Распаковать" : "Extract",
                                        14.0F, 44, new FolderAction(this, apk, (byte) 0));
                                ui.addWithTopMargin(scanCard, extractBtn, 8);
                            } else {
                                ui.addWithTopMargin(scanCard, createHint(this.russian
                                        ? "Откроем его в архиваторе: нажмите там «Извлечь» (в эту же папку), дождитесь конца"
                                        + " и вернитесь — папки найдём сами. Нет архиватора — предложим бесплатный ZArchiver."
                                        : "We'll open it in an archiver: tap Extract there (into the same folder),"
                                        + " wait until it finishes and come back — we'll find the folders."
                                        + " No archiver — we'll suggest the free ZArchiver."), 6);
                                LicenseButton openBtn = ui.createButton(
                                        0, "inventory_2",
                                        this.russian ? "Открыть в архиваторе" : "Open in an archiver",
                                        14.0F, 44, new ArchiveOpenListener(this, apk, ext, (byte) 1));
                                ui.addWithTopMargin(scanCard, openBtn, 8);
                            }
                        }
                    }
                }

                LicenseButton searchAgain = ui.createButton(
                        1, "refresh",
                        this.russian ? "Искать снова" : "Search again",
                        13.0F, 44, new ScreenAction(this, (byte) 22));
                ui.addWithTopMargin(scanCard, searchAgain, 12);

                LicenseButton helpBtn = ui.createButton(
                        2, "help",
                        this.russian ? "Не получается? Помощь" : "Stuck? Get help",
                        13.0F, 44, new ScreenAction(this, (byte) 23));
                ui.addWithTopMargin(scanCard, helpBtn, 6);
            }

            ui.addWithTopMargin(steps, scanCard, 4);
        }

        footer.setPadding(ui.dp(16.0F), ui.dp(12.0F), ui.dp(16.0F), ui.dp(8.0F));

        // Transparent at the top, reaching the solid footer colour at 30% of the footer height and
        // holding it to the bottom.
        int clear = Color.TRANSPARENT;
        int footerColor = -15789551;
        int[] grad = {clear, footerColor, footerColor};
        float[] gradStops = {0.0F, 0.3F, 1.0F};
        LinearGradientDrawable bg = new LinearGradientDrawable(grad, gradStops);
        footer.setBackground(bg);

        LicenseButton playBtn = ui.createButton(
                0, "play_arrow",
                this.russian ? "Играть" : "Play",
                17.0F, 56, new BackClickListener(this, fresh));
        // Play stays disabled until the setup is active; the footer text below says how many steps
        // remain.
        playBtn.setEnabled(info.isActive());
        footer.addView(playBtn);
        // Kept in actionButton so other code can reach the Play button after the build.
        actionButton = playBtn;

        int remaining;
        String label = fresh
                ? (this.russian
                ? "Все шаги пройдены · 24 часа начнутся с запуска"
                : "All steps done · 24 hours start on launch")
                : (this.russian ? "Все шаги пройдены" : "All steps done");

        ViewFactory viewFactory = this.ui;
        boolean active = info.isActive();
        if (!active) {
            // One point per unfinished step, at most 3; registered with neither folder set gives
            // 2, "2 steps left". The Russian "шага" form fits both 2 and 3.
            remaining = (info.registered ? 0 : 1) + (info.verified ? 0 : 1) + (info.licensed ? 0 : 1);
            label = this.russian
                    ? (remaining == 1
                    ? "Остался 1 шаг"
                    : "Осталось " + remaining + " шага")
                    : (remaining == 1
                    ? "1 step left"
                    : remaining + " steps left");
        }

        int mutedColor = active ? -8402566 : -7433846;
        TextView punchline = viewFactory.createText(label, 12.0F, mutedColor, Brand.body());
        punchline.setGravity(Gravity.CENTER);
        ui.addWithTopMargin(footer, punchline, 8);

        if (fresh) {
            LicenseButton keyBtn = ui.createButton(
                    2, "key",
                    this.russian ? "У меня есть ключ" : "I have a key",
                    14.0F, 44, new ScreenAction(this, (byte) 18));
            ui.addWithTopMargin(footer, keyBtn, 4);
        }

        // The pending message is shown once after the screen is in place, then cleared so a later
        // rebuild does not repeat it.
        showScreen(6, page, true);
        if (pendingMessage != null) {
            showSnackbar(pendingMessage, "check_circle", -8402566);
            pendingMessage = null;
        }
    }

}
