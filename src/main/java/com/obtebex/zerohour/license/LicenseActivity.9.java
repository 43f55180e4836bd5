package com.obtebex.zerohour.license;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LicenseActivity extends Activity {

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ActivityAction deferredAction = new ActivityAction(this, (byte) 22);
    public final DismissTask dismissTask = new DismissTask(this, (byte) 1);
    public volatile String statusMessage = "";

    public FrameLayout rootLayout;
    public FrameLayout bodyContainer;
    public LinearLayout actionRow;
    public LinearLayout buttonRow;

    public int currentStep;
    public boolean russian;
    public StateHolder tw;

    public boolean folderBusy = false;

    private static final long CHECK_FRESH_MS = 30_000L;
    public DialogState dialogState;
    public long lastLoadTime = 0L;
    public boolean isSubscribed = false;
    public boolean isChecking = false;
    public long checkStartedAt = 0L;
    public boolean dirty = false;
    public boolean awaitingReturn = false;
    public boolean pendingRefresh;
    public ObjectAnimator pulseAnimator;

    public final void startScan(boolean force) {
        // Only one scan runs at a time; dirty is set before the thread starts so a second call
        // returns at once.
        if (dirty) {
            return;
        }
        // Unless forced, a scan is skipped while loaded state is less than 30 s old.
        if (!force && dialogState != null && System.currentTimeMillis() - lastLoadTime < CHECK_FRESH_MS) {
            return;
        }
        dirty = true;
        new Thread(new DismissTask(this, (byte) 5), "zf-scan").start();
    }

    public final void addStepRow(LinearLayout stepsBox, int n, boolean done, int currentStep,
                            boolean isLast, String titleRu, String descRu, String actionLabel,
                            String actionIcon, Runnable onAction) {
        LinearLayout row = tw.createRow();
        row.setGravity(Gravity.TOP);

        LinearLayout marker = tw.createVerticalLayout();
        marker.setGravity(Gravity.CENTER_HORIZONTAL);

        View badge;
        if (done) {
            badge = tw.createIconFrame("check", -8402566, 28, 16, 0.16f, 0f);
        } else if (n == currentStep) {
            badge = tw.createIconFrame("close", -2534577, 28, 16, 0.16f, 0f);
        } else {
            badge = tw.createText(String.valueOf(n), 13, -7433846, Brand.bold());
            ((TextView)badge).setGravity(Gravity.CENTER);
            badge.setBackground(new RoundedBackground(0, -13354186, tw.dp(1.5f), tw.dp(8), 0));
            badge.setLayoutParams(new LinearLayout.LayoutParams(tw.dp(28), tw.dp(28)));
        }
        marker.addView(badge);

        // The connector is left out under the last step. Its zero height with weight 1 fills the
        // marker column, which matches the row height.
        if (!isLast) {
            View line = new View(this);
            line.setBackgroundColor(done ? StateHolder.withAlpha(0.40f, -8402566) : -14012372);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tw.dp(2), 0, 1f);
            lp.topMargin = tw.dp(4);
            lp.bottomMargin = tw.dp(4);
            marker.addView(line, lp);
        }

        row.addView(marker, new LinearLayout.LayoutParams(tw.dp(28), LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout textCol = tw.createVerticalLayout();
        textCol.setPadding(tw.dp(12), tw.dp(3), 0, tw.dp(20));

        TextView title = tw.createBoldText(titleRu);
        textCol.addView(title);

        // Only a completed first step gets the green description color.
        int descColor = (done && n == 1) ? -8402566 : -7433846;
        TextView desc = tw.createText(descRu, 13, descColor, Brand.body());
        desc.setLineSpacing(0f, 1.2f);
        tw.addWithTopMargin(textCol, desc, 2);

        if (actionLabel != null) {
            boolean current = n == currentStep;
            // The current step's action uses style 0 and larger text; other steps use style 1.
            View actionBtn = tw.createButton(current ? 0 : 1, actionIcon, actionLabel, current ? 14 : 12, 40, new ClickListener(onAction, (byte) 5));
            actionBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, tw.dp(40)));
            tw.addWithTopMargin(textCol, actionBtn, 8);
        }

        row.addView(textCol, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        stepsBox.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public final LinearLayout buildProgressBar(int current, int max, String stageLabel) {
        LinearLayout wrap = tw.createVerticalLayout();
        LinearLayout segments = tw.createRow();
        for (int i = 1; i <= max; i++) {
            View seg = new View(this);
            int segColor = i <= current ? -1005520 : -14012372;
            seg.setBackground(new DividerDrawable(1.0f, segColor));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, tw.dp(3), 1f);
            if (i > 1) lp.leftMargin = tw.dp(4);
            segments.addView(seg, lp);
        }
        wrap.addView(segments);

        // The literal "0" pads to two digits only for values below 10; step 2 of 4 reads "Step 02
        // / 04".
        TextView text = tw.createUppercaseText((russian ? "Шаг 0" : "Step 0") + current + " / 0" + max + " · " + stageLabel, 11, 0.12f, -1005520);
        tw.addWithTopMargin(wrap, text, 8);
        return wrap;
    }

    public final LinearLayout buildTitle(String text, String subText) {
        LinearLayout col = tw.createVerticalLayout();

        TextView title = tw.createText(text, 24, -2698296, Brand.display());
        title.setLineSpacing(0f, 1.1f);
        col.addView(title);

        TextView sub = tw.createText(subText, 14, -7433846, Brand.body());
        sub.setLineSpacing(0f, 1.25f);
        tw.addWithTopMargin(col, sub, 4);

        return col;
    }

    public final LinearLayout buildCheckRow(String text, String desc, boolean value, Consumer changeHandler) {
        LinearLayout row = tw.createRow();
        row.setPadding(tw.dp(20), tw.dp(8), tw.dp(20), tw.dp(8));
        row.setMinimumHeight(tw.dp(56));

        LinearLayout textCol = tw.createVerticalLayout();
        TextView titleView = tw.createText(text, 15, -2698296, Brand.body());
        textCol.addView(titleView);

        if (desc != null) {
            TextView descView = tw.createText(desc, 12, -7433846, Brand.body());
            descView.setLineSpacing(0f, 1.2f);
            textCol.addView(descView);
        }

        row.addView(textCol, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        CheckBox cb = new CheckBox(this);
        // The default check glyph is removed so that only CheckBoxDrawable shows the state.
        cb.setButtonDrawable(null);
        float density = getResources().getDisplayMetrics().density;
        cb.setBackground(new CheckBoxDrawable(density));
        cb.setChecked(value);
        cb.setOnCheckedChangeListener(new CheckListener(changeHandler));
        LinearLayout.LayoutParams cbLp = new LinearLayout.LayoutParams(tw.dp(40), tw.dp(24));
        cbLp.leftMargin = tw.dp(12);
        row.addView(cb, cbLp);

        row.setClickable(true);
        row.setOnClickListener(new DialogDismisser(cb, (byte) 0));
        return row;
    }

    public final TextView buildLanguageButton(String text, boolean selected, boolean compact, Runnable clickHandler) {
        int textColor = selected ? -3626 : -7433846;
        TextView btn = tw.createText(text, 13, textColor, Brand.bold());
        btn.setGravity(Gravity.CENTER);
        btn.setMinWidth(tw.dp(compact ? 36 : 34));
        btn.setHeight(tw.dp(compact ? 34 : 32));
        // The selected language gets no click listener, so tapping it does nothing.
        if (selected) {
            btn.setBackgroundColor(-12767726);
        } else {
            btn.setBackground(tw.createRipple(new ButtonStyle((byte) 15), new ButtonStyle((byte) 16), 0f, 2, false));
            btn.setOnClickListener(new ClickListener(clickHandler, (byte) 4));
        }
        // Any text other than "RU" is described as English.
        boolean isRu = text.equals("RU");
        btn.setContentDescription(isRu ? "Русский" : "English");
        return btn;
    }

    public final ScreenResult computeLicenseView(LicenseInfo info) {

        ScreenResult result = new ScreenResult(this);
        long nowSec = System.currentTimeMillis() / 1000L;
        // Clamped so an expired license shows zero remaining and a ratio of 0 rather than negative
        // values.
        long remainingSec = Math.max(0L, info.end - nowSec);
        Date endDate = new Date(info.end * 1000L);
        result.trialMode = "TRIAL".equals(info.name);

        if (result.trialMode) {
            // Rounds up to whole hours, so any partial hour counts: 1 s left gives 1 h, 3601 s
            // gives 2 h.
            long hours = (remainingSec + 3599L) / 3600L;
            result.primaryText = Texts.concat(russian ? "до " : "until ", new SimpleDateFormat("HH:mm dd.MM", Locale.getDefault()).format(endDate));
            result.secondaryText = hours + (russian ? " ч" : " h");
            result.tertiaryText = (russian ? "осталось " : "") + hours + (russian ? " ч" : " h left");
            // The ratio is measured against one day, or against the remaining time if longer, so
            // it stays within 0..1; 12 h left gives 43200 / 86400 = 0.5.
            long denominator = Math.max(remainingSec, 86400L);
            result.textSize = (float) remainingSec / (float) denominator;
            result.compact = true;
            return result;
        }

        // Rounds up to whole days: 86401 s gives 2, exactly 0 s gives 0.
        long days = (remainingSec + 86399L) / 86400L;
        result.primaryText = Texts.concat(russian ? "до " : "until ", new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(endDate));
        result.secondaryText = days + (russian ? " дн." : " d");
        String unit;
        if (russian) {
            // Russian plural form for the number of days
            long mod10 = days % 10L;
            long mod100 = days % 100L;
            if (mod10 == 1L && mod100 != 11L) {
                unit = "день";
            } else if (mod10 >= 2L && mod10 <= 4L && (mod100 < 12L || mod100 > 14L)) {
                unit = "дня";
            } else {
                unit = "дней";
            }
            result.tertiaryText = "осталось " + days + " " + unit;
        } else {
            if (days == 1L) {
                unit = " day left";
            } else {
                unit = " days left";
            }
            result.tertiaryText = days + unit;
        }

        long denominator;
        // 2592000 s is 30 days and 7776000 s is 90 days. Above 90 days the ratio is always 1; 45
        // days gives 45 / 90 = 0.5 and 10 days gives 10 / 30, about 0.33.
        if (remainingSec > 2592000L && remainingSec > 7776000L) {
            denominator = remainingSec;
        } else if (remainingSec > 2592000L) {
            denominator = 7776000L;
        } else {
            denominator = 2592000L;
        }
        result.textSize = (float) remainingSec / (float) denominator;
        result.compact = days <= 3L;
        return result;
    }

    public final LinearLayout buildLanguageToggle(boolean showIcon) {
        LinearLayout toggle = tw.createRow();
        int padding = tw.dp(3);
        toggle.setPadding(padding, padding, padding, padding);
        // With the icon the background fill is transparent; otherwise it is filled at 55% alpha.
        toggle.setBackground(new RoundedBackground(showIcon ? 0 : StateHolder.withAlpha(0.55f, -15789551), -13354186, Math.max(1, tw.dp(1)), tw.dp(6), 0));
        if (showIcon) {
            View icon = tw.createIcon(16, -7433846, "translate");
            // Assumes createIcon has already set LinearLayout.LayoutParams on the icon. The
            // margins are changed in place before addView.
            LinearLayout.LayoutParams iconLp = (LinearLayout.LayoutParams)icon.getLayoutParams();
            iconLp.leftMargin = tw.dp(4);
            iconLp.rightMargin = tw.dp(4);
            toggle.addView(icon);
        }
        toggle.addView(buildLanguageButton("RU", russian, showIcon, new DismissTask(this, (byte) 11)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = tw.dp(2);
        toggle.addView(buildLanguageButton("EN", !russian, showIcon, new DismissTask(this, (byte) 12)), lp);
        return toggle;
    }

    public final String extractArchive(File zipFile) throws IOException {
        ZipFile opened;
        try {
            opened = new ZipFile(zipFile);
        } catch (IllegalArgumentException e) {
            // fall back to CP866 for the entry names
            opened = new ZipFile(zipFile, Charset.forName("CP866"));
        }
        try (ZipFile zip = opened) {
            long totalSize = 0L;
            boolean hasRoot = true;
            String rootName = null;
            Enumeration<? extends ZipEntry> entries = zip.entries();

            // check whether all entries share one top-level folder
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entries with an unknown size report -1 and are counted as 0 here.
                totalSize += Math.max(0L, entry.getSize());
                String name = entry.getName().replace('\\', '/');
                int slash = name.indexOf('/');
                // A name starting with "/" or a plain file at the top level has no root, so the
                // archive is then treated as having no single top folder.
                String entryRoot = slash > 0 ? name.substring(0, slash) : (entry.isDirectory() ? name : null);
                if (entryRoot == null || rootName != null && !rootName.equals(entryRoot)) {
                    hasRoot = false;
                } else {
                    rootName = entryRoot;
                }
            }

            File parent = zipFile.getParentFile();
            // With one shared top folder the archive unpacks next to itself; otherwise into a
            // folder named after the archive minus its last extension, "game.zip" becoming "game".
            // An empty archive counts as rooted and writes nothing.
            File destination = hasRoot ? parent : new File(parent, zipFile.getName().replaceFirst("\\.[^.]+$", ""));
            StatFs statFs = new StatFs(parent.getPath());
            long freeBytes = statFs.getAvailableBytes();
            // Requires a 64 MiB margin beyond the summed entry sizes. The method returns a
            // localized message when space is short and null once extraction has finished.
            if (freeBytes < totalSize + 64L * 1024L * 1024L) {
                String russianSpace = "Не хватает места: нужно " + ApiClient.formatBytes(totalSize) + ", свободно " + ApiClient.formatBytes(freeBytes) + ".";
                String englishSpace = "Not enough space: needs " + ApiClient.formatBytes(totalSize) + ", free " + ApiClient.formatBytes(freeBytes) + ".";
                return russian ? russianSpace : englishSpace;
            } else {
                // The trailing separator keeps a sibling folder that shares the prefix, such as
                // "game2" next to "game", from passing the containment check.
                String basePath = destination.getCanonicalPath() + File.separator;
                // One 64 KiB buffer is reused for every entry.
                byte[] buffer = new byte[65536];
                long written = 0L;
                long reportedAt = 0L;
                Enumeration<? extends ZipEntry> entryList = zip.entries();

                while (entryList.hasMoreElements()) {
                    ZipEntry entry = entryList.nextElement();
                    File outputFile = new File(destination, entry.getName().replace('\\', '/'));
                    // skip entries that would land outside the destination folder
                    if (!outputFile.getCanonicalPath().startsWith(basePath)) {
                        continue;
                    }
                    if (entry.isDirectory()) {
                        outputFile.mkdirs();
                        continue;
                    }
                    File parentDir = outputFile.getParentFile();
                    if (parentDir != null) {
                        parentDir.mkdirs();
                    }
                    try (InputStream input = zip.getInputStream(entry);
                         FileOutputStream output = new FileOutputStream(outputFile)) {
                        int count;
                        while ((count = input.read(buffer)) > 0) {
                            output.write(buffer, 0, count);
                            written += (long) count;
                            // Progress is reported only after more than 8 MiB since the last
                            // report, to limit posts to the main thread.
                            if (written - reportedAt > 8L * 1024L * 1024L) {
                                reportedAt = written;
                                String russianStatus = "Распаковываем: " + ApiClient.formatBytes(written) + " / " + ApiClient.formatBytes(totalSize) + (totalSize > 0L ? " (" + (100L * written / totalSize) + "%)" : "");
                                String englishStatus = "Extracting: " + ApiClient.formatBytes(written) + " / " + ApiClient.formatBytes(totalSize) + (totalSize > 0L ? " (" + (100L * written / totalSize) + "%)" : "");
                                // statusMessage is volatile because it is written on this worker
                                // thread and handed to the main thread through mainHandler.
                                String status = statusMessage = russian ? russianStatus : englishStatus;
                                mainHandler.post(new ActionListener(this, status, (byte) 5));
                            }
                        }
                    }
                }
                return null;
            }
        }
    }

    public final void launchActivity(String className) {
        // A "play" ping is sent only for the two game activities.
        if ("com.obtebex.zerohour.GeneralsZHActivity".equals(className) || "com.obtebex.zerohour.license.ReforgedActivity".equals(className)) {
            sendPing("play", null, 0L);
        }
        Intent intent = new Intent();
        intent.setClassName(this, className);
        startActivity(intent);
    }

    public final void selectEngine(String engine) {
        // When applyDetectedPath returns true, no engine is chosen or saved.
        if (applyDetectedPath(null, true)) {
            return;
        }
        boolean wantReforged = "reforged".equals(engine);
        String selectedEngine;
        // Reforged is used only when requested and getUnavailableReason reports nothing; any other
        // value falls back to classic.
        if (wantReforged && ApiClient.getUnavailableReason(this) == null) {
            selectedEngine = "reforged";
        } else {
            selectedEngine = "classic";
        }
        boolean reforged = "reforged".equals(selectedEngine);
        // The choice is saved before the folder check, so it persists even when no folder task
        // starts.
        getSharedPreferences("generalszh_setup", Context.MODE_PRIVATE).edit().putString("zf_engine", reforged ? "reforged" : "classic").apply();
        boolean active = !reforged;
        DismissTask runnable = reforged ? new DismissTask(this, (byte) 18) : new DismissTask(this, (byte) 19);
        // folderBusy allows only one folder thread; a call made while one is running saves the
        // engine but starts nothing.
        if (!folderBusy) {
            folderBusy = true;
            GameFolderState folderState = detectInstall(this);
            String folder = folderState.deviceId;
            new Thread(new LicenseTask2(this, folder, active, folderState, runnable), "zf-folder").start();
        }
    }
}
