package com.obtebex.zerohour.license;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseActivity extends Activity {
    public boolean isSubscribed;
    public int count;
    public LinearLayout emptyHint;
    public EditText callsignField;
    public boolean awaitingReturn;
    public long latestUpdate;
    public final UpdateInstaller updateInstaller = new UpdateInstaller(this);
    public boolean russian;
    public LicenseButton actionButton;
    public String archivePath;
    public Runnable retryAction;
    public ViewFactory ui;
    public Runnable backAction;
    public ScanResult dialogState;
    public byte screenState;
    public int currentStep;
    public TextView statusLabel;
    public LicenseRequest pendingLicense;
    public FrameLayout contentLayout;
    public long resumeTimeMillis;
    public String lastMessage = "";
    public long deadline;
    public int bottomInset;
    public final ArrayList bottomDividers = new ArrayList<>();
    public final ArrayList itemViews = new ArrayList<>();
    public LinearLayout buttonRow;
    public boolean isChecking;
    public int extraHeight;
    public long checkStartedAt;
    public ObjectAnimator pulseAnimator;

    public LicenseTask3 pingTask;

    public FrameLayout rootLayout;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final LicenseActionTask dismissTask = new LicenseActionTask(this, (byte) 1);
    public volatile String statusMessage = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Brand.loadFonts(this);
        this.ui = new ViewFactory(this);
        this.russian = ZeroFrontSupport.isRussianLocale(this);
        this.archivePath = LicenseGuard.deviceFingerprint(this);
        Window window = getWindow();
        window.setStatusBarColor(0);
        window.setNavigationBarColor(0);
        if (Build.VERSION.SDK_INT >= 29) {
            WindowHelper2.disableNavBarContrast(window);
        }
        if (Build.VERSION.SDK_INT >= 30) {
            WindowHelper.extendDecorIntoBars(window);
        } else {
            // 1792 is LAYOUT_STABLE | LAYOUT_HIDE_NAVIGATION | LAYOUT_FULLSCREEN (0x100 + 0x200 +
            // 0x400), so content draws under the transparent bars on API levels below 30.
            window.getDecorView().setSystemUiVisibility(1792);
        }
        // The decor and the root layout use the same background colour, so no other colour shows
        // behind the bars or between frames.
        window.getDecorView().setBackgroundColor(-15789551);
        this.rootLayout = new FrameLayout(this);
        this.rootLayout.setBackgroundColor(-15789551);
        this.contentLayout = new FrameLayout(this);
        this.rootLayout.addView(this.contentLayout, new FrameLayout.LayoutParams(-1, -1));
        this.rootLayout.setOnApplyWindowInsetsListener(new InsetsListener(this));
        setContentView(this.rootLayout);
        // Mode 0 is MODE_PRIVATE. The value is 0 until "upd_latest" has been stored.
        this.latestUpdate = getApplicationContext().getSharedPreferences("gzh_lic", 0).getLong("upd_latest", 0L);
        Handler updateHandler = FileUtils.updateHandler;
        new Thread(new ActionRunnable(this, (byte) 23), "zf-update-clean").start();
        showScreen();
        new Thread(new ActionRunnable(this, (byte) 11)).start();
        new Thread(new LicenseRefresher(getApplicationContext(), (byte) 0), "zf-diag").start();
        new Thread(new LicenseTask4(this, getApplicationContext()), "zf-gfx").start();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Nothing runs until onCreate has built the layout.
        if (this.rootLayout != null) {
            // The flag must be computed before the field below is overwritten, or a language
            // change would never be seen.
            boolean langChanged = ZeroFrontSupport.isRussianLocale(this) != this.russian;
            this.russian = ZeroFrontSupport.isRussianLocale(this);
            if (LicenseGuard.isUpdateRequired(this)) {
                // Screen 8 is rebuilt only when the language changed, so resuming does not reset
                // it.
                if (this.screenState != 8 || langChanged) {
                    showScreen();
                }
            } else if (this.screenState == 6 && (LicenseGuard.isLicenseValid(this) || LicenseGuard.needsLicense(this))) {
                // The flag is read before it is cleared, because the delayed dismiss below depends
                // on the old value.
                boolean wasWaiting = this.awaitingReturn;
                this.awaitingReturn = false;
                this.retryAction.run();
                if (wasWaiting && detectInstall(this).isActive()) {
                    if (!isBaseMissing(detectInstall(this))) {
                        // The pending dismiss is removed first, so repeated resumes leave one
                        // callback that fires 1.5 s after the latest one.
                        this.mainHandler.removeCallbacks(this.dismissTask);
                        this.mainHandler.postDelayed(this.dismissTask, 1500L);
                    }
                }
            } else if (this.screenState == 7 && LicenseGuard.isLicenseValid(this)) {
                showScreen();
            } else if (langChanged) {
                Runnable action = this.retryAction;
                if (action != null) {
                    action.run();
                }
            }
            // Subscription is rechecked only when a license is stored, and at most once per 60 s
            // since checkStartedAt.
            if (LicenseGuard.loadLicense(this) != null && System.currentTimeMillis() - this.checkStartedAt > 60000L) {
                checkSubscription(false);
            }
            // onPause clears this task again, so it is set only while the activity is resumed.
            FileUtils.pendingTask = new LicenseActionTask(this, (byte) 13);
            this.mainHandler.post(new LicenseActionTask(this, (byte) 13));
            if (FileUtils.installRequested) {
                // The flag is cleared before the permission check. If install permission is still
                // missing, the request is dropped, not retried.
                FileUtils.installRequested = false;
                if (getPackageManager().canRequestPackageInstalls()) {
                    // State 2 goes straight to install. Any other state starts a download.
                    if (FileUtils.installState == 2) {
                        this.updateInstaller.installUpdate();
                    } else {
                        this.updateInstaller.startDownload();
                    }
                }
            }
            this.resumeTimeMillis = System.currentTimeMillis();
            LicenseStatus status = detectInstall(this);
            // The key is three 0/1 digits, e.g. registered, not verified, licensed gives "101".
            String key = Strings.concat3(status.registered ? "1" : "0", status.verified ? "1" : "0", status.licensed ? "1" : "0");
            long now = System.currentTimeMillis();
            // "open" is sent at most once per 60 s. Within that window a "state" ping goes out
            // only when the key differs from the last one sent.
            if (now - this.deadline > 60000L) {
                this.deadline = now;
                this.lastMessage = key;
                sendPing("open", status, 0L);
            } else if (!key.equals(this.lastMessage)) {
                this.lastMessage = key;
                sendPing("state", status, 0L);
            }
            // onNewIntent stores each new intent, so its extras are read here. Removing the extra
            // makes autoplay fire once per intent.
            if (getIntent() != null && getIntent().getBooleanExtra("zf_autoplay", false)) {
                getIntent().removeExtra("zf_autoplay");
                this.mainHandler.post(new LicenseActionTask(this, (byte) 14));
            }
            if (this.pendingLicense != null) {
                // The record is taken and cleared before posting, so it opens exactly once.
                LicenseRequest license = this.pendingLicense;
                this.pendingLicense = null;
                this.mainHandler.post(new PageOpener(this, license, (byte) 0));
            } else if (this.screenState == 7 || this.screenState == 6) {
                this.mainHandler.post(new LicenseActionTask(this, (byte) 22));
            }
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            dismissOverlay();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        FileUtils.pendingTask = null;
        // A zero start time means no resume is being tracked, so a second pause does not report
        // the same session twice.
        if (this.resumeTimeMillis > 0) {
            // Integer seconds: 1 999 ms gives 1, and anything under 1 s gives 0 and is not
            // reported.
            long elapsed = (System.currentTimeMillis() - this.resumeTimeMillis) / 1000L;
            this.resumeTimeMillis = 0L;
            if (elapsed > 0) {
                sendPing("hub", null, elapsed);
            }
        }
    }

    public final LinearLayout buildOptionCard(String level, boolean selected, boolean showDetails, String lockReason, LinearLayout actions, Runnable onTap) {
        boolean isReforged = "reforged".equals(level);
        boolean isDefault = "ask".equals(level);
        // lockReason is only tested for null here. Its text is not shown; the lock message below
        // is fixed.
        boolean locked = isReforged && lockReason != null;
        float radius = this.ui.dp(14.0f);
        // The stroke is never thinner than 1 pixel, even when dp(1) rounds to 0.
        float strokeWidth = Math.max(1, this.ui.dp(1.0f));
        LinearLayout card = this.ui.createVerticalLayout();
        // A selected card gets 16 dp of bottom padding instead of 14.
        card.setPadding(this.ui.dp(16.0f), this.ui.dp(14.0f), this.ui.dp(16.0f), this.ui.dp(selected ? 16.0f : 14.0f));
        card.setBackground(this.ui.createRipple(new GradientBackgroundSupplier(this, selected, strokeWidth, radius), new FillPainter(selected, strokeWidth, radius), radius, 0, false));
        LinearLayout header = this.ui.createRow();
        LinearLayout titleColumn = this.ui.createVerticalLayout();
        String title = isDefault ? (ZeroFrontSupport.isRussianLocale(this) ? "Без выбора по умолчанию" : "No preselection") : (isReforged ? "Reforged" : (ZeroFrontSupport.isRussianLocale(this) ? "Классика" : "Classic"));
        TextView titleText = this.ui.createText(title, 16.0f, selected ? -10870 : -2698296, Brand.display());
        titleColumn.addView(titleText);
        if (!isDefault) {
            String description;
            if (isReforged) {
                description = ZeroFrontSupport.isRussianLocale(this) ? "Новый движок на исходниках EA" : "The new engine built from EA's source";
            } else {
                description = ZeroFrontSupport.isRussianLocale(this) ? "Проверенный движок ZeroFront" : "The proven ZeroFront engine";
            }
            TextView subtitleText = this.ui.createText(description, 13.0f, -4935000, Brand.body());
            subtitleText.setLineSpacing(0.0f, 1.2f);
            this.ui.addWithTopMargin(titleColumn, subtitleText, 2);
        }
        titleColumn.setAlpha(locked ? 0.5f : 1.0f);
        header.addView(titleColumn, new LinearLayout.LayoutParams(0, -2, 1.0f));
        View chevron = this.ui.createIcon(22, selected ? -1005520 : -9276050, selected ? "check_circle" : "expand_more");
        chevron.setAlpha(locked ? 0.5f : 1.0f);
        ((LinearLayout.LayoutParams) chevron.getLayoutParams()).leftMargin = this.ui.dp(8.0f);
        header.addView(chevron);
        card.addView(header);
        if (locked) {
            TextView lockText = this.ui.createText(ZeroFrontSupport.isRussianLocale(this) ? "Недоступно: нужен Android 10+ и Vulkan 1.1" : "Unavailable: needs Android 10+ and Vulkan 1.1", 12.0f, -1005520, Brand.body());
            lockText.setLineSpacing(0.0f, 1.2f);
            this.ui.addWithTopMargin(card, lockText, 8);
        } else if (showDetails && !isDefault) {
            String text;
            if (isReforged) {
                text = ZeroFrontSupport.isRussianLocale(this)
                        ? "Плюсы: ИИ строит базы и разведывает, а не читерит. Физика машин и пехоты. Ветеранство за весь нанесённый урон. Панель под широкий экран. 64 бита и Vulkan.\nЧем чревато: нужен Vulkan 1.1 и 4+ ГБ памяти, на дешёвых телефонах может тормозить или не запуститься. Моды проверены не все. Сеть пока недоступна. Сохранения и реплеи у движков раздельные."
                        : "Pros: the AI builds bases and scouts instead of cheating. Vehicle and infantry physics. Veterancy for all damage dealt. A command bar made for wide screens. 64-bit and Vulkan.\nCaveats: needs Vulkan 1.1 and 4+ GB RAM; cheap phones may stutter or fail to start. Not all mods are tested. Network play not available yet. Saves and replays are separate per engine.";
            } else {
                text = ZeroFrontSupport.isRussianLocale(this)
                        ? "Игра и графика как в оригинале.\nРаботают все моды: Contra, Project Raptor и другие.\nИгра по сети.\nИдёт даже на слабых телефонах."
                        : "The game and graphics as in the original.\nAll mods work: Contra, Project Raptor and more.\nNetwork play.\nRuns even on weak phones.";
            }
            LinearLayout details = this.ui.createVerticalLayout();
            String[] lines = text.split("\n");
            for (int index = 0; index < lines.length; ++index) {
                SpannableString line = new SpannableString(lines[index]);
                int colon = lines[index].indexOf(':');
                // Only a colon within the first 13 characters counts as a label. "Pros:" colours
                // indices 0–4, and "Чем чревато:" (colon at 11) still qualifies.
                if (isReforged && colon > 0 && colon <= 12) {
                    // 33 is SPAN_EXCLUSIVE_EXCLUSIVE: text typed at either edge does not extend
                    // the colour.
                    line.setSpan(new ForegroundColorSpan(-10870), 0, colon + 1, 33);
                }
                TextView lineText = this.ui.createText(line, 13.0f, -4935000, Brand.body());
                lineText.setLineSpacing(0.0f, 1.25f);
                // The first line gets no top margin, so the 10 dp gap above the block stays exact.
                this.ui.addWithTopMargin(details, lineText, index == 0 ? 0 : 6);
            }
            this.ui.addWithTopMargin(card, details, 10);
        }
        if (actions != null) {
            this.ui.addWithTopMargin(card, actions, 14);
        }
        if (onTap != null) {
            card.setClickable(true);
            card.setOnClickListener(new RunnableClickListener(onTap, (byte) 3));
        }
        return card;
    }

    /**
     * The height is read once at creation: extraHeight for top spacers, bottomInset for bottom
     * ones. Each spacer is added to its own list and tagged "top" or "bottom".
     */
    public final View createDivider(boolean top) {
        View view;
        if (top) {
            view = new View(this);
            view.setLayoutParams(new LinearLayout.LayoutParams(-1, this.extraHeight));
            this.itemViews.add(view);
        } else {
            view = new View(this);
            view.setLayoutParams(new LinearLayout.LayoutParams(-1, this.bottomInset));
            this.bottomDividers.add(view);
        }
        view.setTag(top ? "top" : "bottom");
        return view;
    }

    public final void populateItems(String json) {
        // The JSON is ignored unless screen 7 is showing and its row exists.
        if (this.buttonRow != null && this.screenState == 7) {
            this.buttonRow.removeAllViews();
            try {
                JSONObject object = new JSONObject(json);
                JSONArray items = object.optJSONArray("items");
                // A missing "items" array adds nothing. A bad entry stops the loop, and the cards
                // added before it stay.
                for (int index = 0; items != null && index < items.length(); ++index) {
                    addPromoCard(items.getJSONObject(index), index);
                }
            } catch (Exception ignored) {
            }
            if (this.emptyHint != null) {
                // 8 is GONE and 0 is VISIBLE: the hint is shown only while the row has at least
                // one card.
                this.emptyHint.setVisibility(this.buttonRow.getChildCount() <= 0 ? 8 : 0);
            }
        }
    }

    public final void showMinimizeWarning(String engine, boolean dontAskAgain) {
        // Once "tip_minimize" is set, the warning is skipped and the action runs directly.
        if (getApplicationContext().getSharedPreferences("gzh_lic", 0).getBoolean("tip_minimize", false)) {
            if (dontAskAgain) {
                if (this.actionButton != null) {
                    this.actionButton.setLoading(true);
                }
                new Thread(new LicenseTask3(this, this.actionButton, engine, (byte) 5)).start();
            } else {
                this.selectEngine(engine);
            }
            return;
        }
        DialogTask task = new DialogTask(this, engine, dontAskAgain);
        this.showMessageCard("warning", -1005520,
                this.russian ? "Не сворачивайте игру" : "Don't minimize the game",
                this.russian
                        ? "Если свернуть игру посреди матча или заблокировать экран, после возврата она может вылететь. Нужно отойти — сначала сохраните игру."
                        : "If you minimize the game mid-match or lock the screen, it may crash when you come back. Need to step away — save the game first.",
                this.russian ? "Отмена" : "Cancel",
                this.russian ? "Понятно, играть" : "Got it, play",
                new LicenseTask4(this, task, (byte) 4), null);
    }

    public final void addPathRow(LinearLayout container, String path, String label, String type, boolean current, boolean foreign) {
        File file = new File(path);
        LinearLayout row = this.ui.createRow();
        if (current) {
            View checkIcon = this.ui.createIcon(22, -8402566, "check_circle");
            ((LinearLayout.LayoutParams) checkIcon.getLayoutParams()).rightMargin = this.ui.dp(12.0f);
            row.addView(checkIcon);
        }
        LinearLayout infoColumn = this.ui.createVerticalLayout();
        // A path with no name part, such as "/", shows the full path instead.
        TextView nameText = this.ui.createBoldText(file.getName().isEmpty() ? path : file.getName());
        infoColumn.addView(nameText);
        TextView pathText = this.ui.createText(Strings.concat3(label, " · ", this.shortenPath(file.getParent())), 12.0f, -7433846, Brand.body());
        pathText.setLineSpacing(0.0f, 1.2f);
        this.ui.addWithTopMargin(infoColumn, pathText, 2);
        row.addView(infoColumn, new LinearLayout.LayoutParams(0, -2, 1.0f));
        ViewFactory factory = this.ui;
        boolean ru = this.russian;
        if (current) {
            TextView currentLabel = factory.createChip(ru ? "Сейчас" : "Current", -8402566, ViewFactory.withAlpha(0.14f, -8402566), null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.leftMargin = this.ui.dp(12.0f);
            row.addView(currentLabel, params);
        } else {
            // Rows marked foreign use button style 0. All others use style 1.
            LicenseButton selectButton = factory.createButton(!foreign ? 1 : 0, "check",
                    ru ? "Выбрать" : "Use", 13.0f, 48,
                    new ArchiveOpenListener(this, type, path, (byte) 0));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, this.ui.dp(48.0f));
            params.leftMargin = this.ui.dp(12.0f);
            row.addView(selectButton, params);
        }
        this.ui.addWithTopMargin(container, row, 12);
    }

}
