/*
 * Shows a bottom-sheet help dialog over an activity: a translucent full-screen Dialog holds a
 * dimmed scrim and a rounded sheet whose scrollable content area is rebuilt by buildMenu,
 * showProgress or showSendingStatus. Static fields are shared by every instance, so show first
 * dismisses the open sheet, resets a finished send to idle, then picks the progress view, a new
 * send or the menu. The report send and the log archive each run on their own background thread,
 * started after the matching progress view is drawn. dismiss runs once per instance and clears the
 * shared reference to it.
 */
package com.obtebex.zerohour.license;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public final class HelpDialog {
        /**
         * Values of diagnosticsState; show resets the two result values to STATE_IDLE before it
         * builds a new sheet.
         */
        private static final int STATE_IDLE = 0;
        private static final int STATE_SENDING = 1;
        private static final int STATE_RESULT_OK = 2;
        private static final int STATE_RESULT_FAIL = 3;

        /**
         * The sheet opened by the last successful show; dismiss clears it only if it still points
         * at that instance.
         */
        public static volatile HelpDialog current;
        public static volatile String lastReportId = "";
        /**
         * Set to STATE_SENDING by sendDiagnostics before its thread starts, so a sheet opened
         * during the send shows the sending status instead of the menu.
         */
        public static volatile int diagnosticsState = STATE_IDLE;
        // Set while the log archive is built; requests made meanwhile are ignored.
        public static volatile boolean zipInProgress;

        public final Activity activity;
        public final StateHolder views;
        public final Dialog dialog;
        public final MaxWidthLayout sheet;
        public final LinearLayout content;
        /**
         * Chooses Russian or English for every label built here.
         */
        public final boolean russian;
        /**
         * Makes dismiss one-shot, so the scrim, the close icon and a reopening show can all call
         * it safely.
         */
        public boolean dismissed;
        // Rotation animator of the progress icon; cancelled before the content is rebuilt.
        public ObjectAnimator spinnerAnimator;

        /**
         * Builds the whole view tree: root frame, full-size scrim, then the sheet with handle,
         * title row and scrollable content; the window is then made transparent and drawn behind
         * the system bars.
         */
        public HelpDialog(Activity activity) {
            this.activity = activity;
            views = new StateHolder(activity);
            russian = ZeroFrontSupport.isRussianLocale(activity);
            dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            // Passed to MaxWidthLayout in pixels through views.dp.
            int sheetWidthDp = 640;

            FrameLayout root = new FrameLayout(activity);

            View scrim = new View(activity);
            // The scrim is a dark colour at 70% alpha over the activity.
            scrim.setBackgroundColor(StateHolder.withAlpha(0.70f, 0xFF1C211E));
            scrim.setOnClickListener(new ButtonClickListener2(this, (byte) 0));
            root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

            sheet = new MaxWidthLayout(activity, views.dp(sheetWidthDp));
            sheet.setOrientation(LinearLayout.VERTICAL);
            sheet.setBackground(new RoundedRectDrawable(0xFF161A18, 0xFF343B36, Math.max(1, views.dp(1)), views.dp(16), 1));
            sheet.setElevation(views.dp(16));
            // Clickable so touches on the sheet are consumed and never reach the scrim behind it,
            // which has its own click listener.
            sheet.setClickable(true);
            sheet.setPadding(0, views.dp(8), 0, views.dp(20));

            View handle = new View(activity);
            handle.setBackground(new DividerDrawable(1f, 0xFF343B36));
            LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(views.dp(36), views.dp(4));
            handleParams.gravity = Gravity.CENTER_HORIZONTAL;
            handleParams.bottomMargin = views.dp(8);
            sheet.addView(handle, handleParams);

            LinearLayout head = views.createRow();
            head.setPadding(views.dp(20), 0, views.dp(8), 0);
            TextView title = views.createText(russian ? "Помощь" : "Help", 18f, 0xFFD6D3C8, Brand.display());
            head.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
            ImageView closeIcon = views.createIconButton("close", 0xFFB4B2A8, new ButtonClickListener2(this, (byte) 1));
            closeIcon.setContentDescription(russian ? "Закрыть" : "Close");
            head.addView(closeIcon);
            sheet.addView(head);

            ScrollView scroll = new ScrollView(activity);
            scroll.setVerticalScrollBarEnabled(false);
            content = views.createVerticalLayout();
            scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
            sheet.addView(scroll, new LinearLayout.LayoutParams(-1, -2));

            // Full width, wrapping height, pinned to the bottom centre of the root.
            FrameLayout.LayoutParams sheetParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            root.addView(sheet, sheetParams);

            int baseBottomPadding = views.dp(20);
            // The insets listener gets the same 20dp base as the sheet's bottom padding set above.
            root.setOnApplyWindowInsetsListener(new BottomInsetsListener(this, baseBottomPadding));

            dialog.setContentView(root);
            dialog.setOnDismissListener(new DismissListener(this));
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background leaves the scrim as the only dimming.
                window.setBackgroundDrawable(new ColorDrawable(0));
                window.setLayout(-1, -1);
                window.setStatusBarColor(0);
                window.setNavigationBarColor(0);
                if (Build.VERSION.SDK_INT >= 29) WindowHelper2.disableNavBarContrast(window);
                // API 30 and up use the helper; older versions get layout flags so the content
                // lays out under the status and navigation bars.
                if (Build.VERSION.SDK_INT >= 30) {
                    WindowHelper.extendDecorIntoBars(window);
                } else {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
            }
        }

        /**
         * Russian locale gets no suffix, else the system language picks the file: "ar" gives
         * ".ar", "tr" gives ".tr", anything else ".en"; for a Turkish system without a Russian
         * locale the result ends in "guide.tr.mp4".
         */
        public static String guideUrl(Context context) {
            String lang = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
            String variant = ZeroFrontSupport.isRussianLocale(context) ? "" : "ar".equals(lang) ? ".ar" : "tr".equals(lang) ? ".tr" : ".en";
            return Strings.concat3("https://game-hub.example/media/guide", variant, ".mp4");
        }

        /**
         * Icon button whose tap goes to NavClickListener with the activity; the content
         * description follows the same Russian check as the sheet.
         */
        public static ImageView helpButton(Activity activity, StateHolder views) {
            ImageView icon = views.createIconButton("help", 0xFFB4B2A8, new NavClickListener(activity, (byte) 0));
            icon.setContentDescription(ZeroFrontSupport.isRussianLocale(activity) ? "Помощь" : "Help");
            return icon;
        }

        /**
         * Returns without a sheet when the activity is missing or finishing, or when Dialog.show
         * throws; in the throwing case the old sheet is already dismissed, so current is left
         * null.
         */
        public static void show(Activity activity, boolean sendDiagnosticsNow) {
            if (activity == null || activity.isFinishing()) return;
            HelpDialog existing = current;
            if (existing != null) existing.dismiss(false);
            // A finished send goes back to idle before the sheet is rebuilt.
            if (diagnosticsState == STATE_RESULT_OK || diagnosticsState == STATE_RESULT_FAIL) diagnosticsState = STATE_IDLE;
            HelpDialog dialog = new HelpDialog(activity);
            try {
                dialog.dialog.show();
            } catch (Throwable ignored) {
                return;
            }
            current = dialog;
            // Starts the sheet 480dp below its place and slides it up over 250ms with a (0.4, 0,
            // 0.2, 1) easing curve.
            dialog.sheet.setTranslationY(dialog.views.dp(480));
            dialog.sheet.animate().translationY(0).setDuration(250).setInterpolator(new PathInterpolator(0.4f, 0f, 0.2f, 1f)).start();
            // A send already under way wins over sendDiagnosticsNow, so no second send starts.
            if (diagnosticsState == STATE_SENDING) {
                dialog.showSendingStatus();
                return;
            }
            if (sendDiagnosticsNow) {
                dialog.sendDiagnostics();
                return;
            }
            dialog.buildMenu();
        }

        /**
         * Opens the sheet and, unless a report is to be sent instead, builds and shares the log
         * archive at once, as the sheet's first row does.
         */
        public static void shareDiagnostics(Activity activity, boolean sendDiagnosticsNow) {
            show(activity, sendDiagnosticsNow);
            // The activity check makes sure the sheet was really opened here; when show returned
            // early, current may be null or belong to another activity.
            HelpDialog dialog = current;
            if (!sendDiagnosticsNow && dialog != null && dialog.activity == activity) dialog.zipLogs();
        }

        /**
         * Replaces the whole content area with a spinner row and a body text; the animator is kept
         * so the next rebuild can cancel it.
         */
        public void showProgress(String title, String body) {
            // Stop any running spinner before its row is replaced.
            if (spinnerAnimator != null) {
                spinnerAnimator.cancel();
                spinnerAnimator = null;
            }
            content.removeAllViews();
            LinearLayout wrap = views.createVerticalLayout();
            wrap.setPadding(views.dp(20), views.dp(12), views.dp(20), views.dp(12));

            LinearLayout row = views.createRow();
            // Rotating "progress_activity" icon while the work runs.
            ImageView iconSpinner = views.createIcon(28, 0xFFF0A830, "progress_activity");
            row.addView(iconSpinner);
            spinnerAnimator = StateHolder.startRotation(iconSpinner);
            TextView t = views.createText(title, 16f, 0xFFD6D3C8, Brand.display());
            t.setPadding(views.dp(16), 0, 0, 0);
            row.addView(t, new LinearLayout.LayoutParams(0, -2, 1f));
            wrap.addView(row);

            TextView bodyView = views.createText(body, 13f, 0xFF8E918A, Brand.body());
            bodyView.setLineSpacing(0f, 1.25f);
            views.addWithTopMargin(wrap, bodyView, 10);
            content.addView(wrap);
        }

        /**
         * With animate set and the activity alive, the sheet slides down by its own height over
         * 200ms and the end action runs later; otherwise the dialog is dismissed at once and any
         * error is swallowed.
         */
        public void dismiss(boolean animate) {
            if (dismissed) return;
            dismissed = true;

            // Cleared before the slide-out so a show during the animation does not dismiss this
            // sheet again.
            if (current == this) current = null;
            if (animate && !activity.isFinishing()) {
                sheet.animate().translationY(sheet.getHeight()).setDuration(200).withEndAction(new LicenseActionTask2(this, (byte) 6)).start();
                return;
            }
            try {
                dialog.dismiss();
            } catch (Throwable ignored) {}
        }

        public void buildMenu() {
            // Stop the spinner before the menu rows replace its row.
            if (spinnerAnimator != null) {
                spinnerAnimator.cancel();
                spinnerAnimator = null;
            }
            content.removeAllViews();
            LinearLayout wrap = views.createVerticalLayout();
            wrap.setPadding(views.dp(20), views.dp(8), views.dp(20), views.dp(12));

            String sendLabel = russian ? "Отправить отчёт в поддержку" : "Send a report to support";
            // The primary button above the rows starts the report flow through
            // ButtonClickListener2.
            wrap.addView(views.createButton(0, "send", sendLabel, 15f, 52, new ButtonClickListener2(this, (byte) 5)));

            TextView description = views.createText(russian
                    ? "Одним касанием: телефон, папки игры и журналы Классики и Reforged уходят в поддержку."
                    : "One tap: your phone, game folders and the Classic and Reforged logs go to support.", 12f, 0xFF8E918A, Brand.body());
            description.setLineSpacing(0f, 1.2f);
            views.addWithTopMargin(wrap, description, 8);

            TextView checklist = views.createText(russian
                    ? "Вылетает после возврата в игру? Не сворачивайте её и не блокируйте экран посреди матча, перед перерывом сохраняйтесь."
                    : "Crashes when you return to the game? Don't minimize it or lock the screen mid-match, save before a break.", 12f, 0xFF8E918A, Brand.body());
            checklist.setLineSpacing(0f, 1.2f);
            views.addWithTopMargin(wrap, checklist, 8);
            content.addView(wrap);

            // Each row gets a LicenseActionTask2 with its own byte code, 0 to 5 in order.
            content.addView(buildRow("share", russian ? "Поделиться журналом (архив)" : "Share the log (archive)", null, new LicenseActionTask2(this, (byte) 0)));
            content.addView(buildRow("video_library", russian ? "Видео: как начать" : "Video: getting started", "open_in_new", new LicenseActionTask2(this, (byte) 1)));
            content.addView(buildRow("wifi", russian ? "Как играть по сети" : "How to play multiplayer", "open_in_new", new LicenseActionTask2(this, (byte) 2)));
            content.addView(buildRow("forum", russian ? "Написать в поддержку" : "Contact support", "open_in_new", new LicenseActionTask2(this, (byte) 3)));
            content.addView(buildRow("home", russian ? "Открыть Штаб" : "Open HQ", "open_in_new", new LicenseActionTask2(this, (byte) 4)));
            // The log row is hidden while the log viewer itself is the open screen.
            if (!"LogViewerActivity".equals(activity.getClass().getSimpleName())) {
                content.addView(buildRow("description", russian ? "Журнал Классики (просмотр)" : "Classic log (view)", "chevron_right", new LicenseActionTask2(this, (byte) 5)));
            }

            // Footer row: the grouped fingerprint prefix and a copy icon; the tap gets the full fingerprint.
            String fingerprint = LicenseGuard.deviceFingerprint(activity);
            LinearLayout footerRow = views.createRow();
            footerRow.setPadding(views.dp(20), views.dp(4), views.dp(8), 0);
            footerRow.setMinimumHeight(views.dp(48));
            footerRow.setClickable(true);
            footerRow.setBackground(views.createRipple(new DrawableSupplier((byte) 0), new DrawableSupplier((byte) 1), 0f, 2, false));
            footerRow.addView(views.createText(russian ? "ID устройства" : "Device ID", 12f, 0xFF8E918A, Brand.body()), new LinearLayout.LayoutParams(0, -2, 1f));
            // Takes at most 12 leading characters in upper case; the loop then joins groups of
            // four with dashes, so "a1b2c3d4e5f6g7h8" shows as "A1B2-C3D4-E5F6", a five-character
            // "abc12" as "ABC1-2", and an empty fingerprint as an empty label.
            String prefix = fingerprint.substring(0, Math.min(12, fingerprint.length())).toUpperCase(Locale.ROOT);
            StringBuilder grouped = new StringBuilder();
            for (int i = 0; i < prefix.length(); i += 4) {
                grouped.append(grouped.length() > 0 ? "-" : "").append(prefix, i, Math.min(prefix.length(), i + 4));
            }
            footerRow.addView(views.createEllipsizedText(grouped.toString(), 12f, 0xFF8E918A));
            ImageView copyGlyph = views.createIcon(16, 0xFFF0A830, "content_copy");
            ((LinearLayout.LayoutParams) copyGlyph.getLayoutParams()).setMargins(views.dp(8), 0, views.dp(12), 0);
            footerRow.addView(copyGlyph);
            footerRow.setOnClickListener(new ClickHandler(this, fingerprint, (byte) 0));
            content.addView(footerRow, new LinearLayout.LayoutParams(-1, -2));
        }

        public void showSendingStatus() {
            showProgress(russian ? "Собираем и отправляем отчёт…" : "Collecting and sending the report…",
                    russian
                            ? "Обычно 5–15 секунд. Шторку можно закрыть, отчёт всё равно уйдёт."
                            : "Usually 5–15 seconds. You can close this sheet, the report will still be sent.");
        }

        /**
         * Builds one 56dp menu row: leading icon, a label taking the spare width, and a trailing
         * icon only when trailingGlyph is non-null; a tap runs onClick through
         * RunnableClickListener.
         */
        public LinearLayout buildRow(String glyph, String label, String trailingGlyph, Runnable onClick) {
            LinearLayout row = views.createRow();
            row.setPadding(views.dp(20), 0, views.dp(20), 0);
            row.setMinimumHeight(views.dp(56));
            row.setBackground(views.createRipple(new DrawableSupplier((byte) 2), new DrawableSupplier((byte) 3), 0f, 2, false));
            row.setClickable(true);
            row.addView(views.createIcon(22, 0xFFB4B2A8, glyph));
            TextView text = views.createText(label, 15f, 0xFFD6D3C8, Brand.body());
            text.setPadding(views.dp(16), 0, views.dp(8), 0);
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
            if (trailingGlyph != null) row.addView(views.createIcon(22, 0xFF72756E, trailingGlyph));
            row.setOnClickListener(new RunnableClickListener(onClick, (byte) 0));
            // The row carries its own layout params, so buildMenu can add it without passing any.
            row.setLayoutParams(new LinearLayout.LayoutParams(-1, views.dp(56)));
            return row;
        }

        /**
         * A second call while a send runs only redraws the status; otherwise the state is set
         * before the thread starts so the check holds for any later call.
         */
        public void sendDiagnostics() {
            if (diagnosticsState == STATE_SENDING) {
                showSendingStatus();
                return;
            }
            diagnosticsState = STATE_SENDING;
            showSendingStatus();
            // The report is sent from a background thread.
            final Context sendContext = activity.getApplicationContext();
            final boolean ru = russian;
            final Context confirmContext = activity;
            StatusConsumer handler = new StatusConsumer(sendContext, ru);
            Thread worker = new Thread(new PingTask(sendContext, confirmContext, handler, (byte) 1), "zf-diag-send");
            worker.start();
        }

        /**
         * When no app opens the link or the launch throws, the URL is shown in a long toast
         * instead.
         */
        public void openUrl(String url) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Throwable ignored) {
                Toast.makeText(activity, url, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Shows the archive progress, then starts a background thread with the application
         * context, the activity as the share context and a ResultHandler.
         */
        public void zipLogs() {
            // zipInProgress is static, so while it is set, requests from any sheet return before
            // any progress view is shown.
            if (zipInProgress) return;
            // Set before the progress view and the thread, so a second tap during the build
            // returns at the first check.
            zipInProgress = true;
            showProgress(russian ? "Собираем архив журналов…" : "Building the log archive…",
                    russian
                            ? "Один архив: журналы Классики и Reforged, отчёт о телефоне и папках."
                            : "One archive: the Classic and Reforged logs plus the phone and folders report.");
            // The archive is built on a background thread.
            final Context targetContext = activity.getApplicationContext();
            final Context shareContext = activity;
            ResultHandler handler = new ResultHandler(targetContext, (byte) 1);
            Thread worker = new Thread(new PingTask(targetContext, shareContext, handler, (byte) 0), "zf-diag-zip");
            worker.start();
        }

    }
