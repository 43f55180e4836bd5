/*
 * Builds an update card whose content depends on the shared download state in FileUtils. Each
 * rebuild call redraws it from scratch while keeping the same container view. In the downloading
 * state the card shows a progress caption, a thin bar and a cancel button. In the other states it
 * shows an install, retry or download button plus a Telegram button. updateProgress refreshes only
 * the caption and bar, and does nothing unless the current build is the downloading one.
 */
package com.obtebex.zerohour.license;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Карточка обновления. Вид берётся из состояния {@link UpdateInstaller}:
 * 1 — идёт скачивание, 2 — файл скачан, 3 — ошибка, иначе — вышла новая версия.
 */
public final class UpdateCard {

    public final StateHolder host;
    public final UpdateInstaller installer;
    public final boolean   ru;

    public final LinearLayout container;

    public TextView    progressText;
    public View        progressBar;
    /**
     * Records the state the current views were built for; it stays -1 until the constructor's
     * first rebuild.
     */
    public int         state = -1;

    public UpdateCard(StateHolder host, UpdateInstaller installer, boolean ru) {
        this.host = host;
        this.installer = installer;
        this.ru = ru;
        // The container is created once; rebuild only swaps its children, so callers can keep
        // holding it.
        container = host.createCard();
        container.setPadding(host.dp(16), host.dp(14), host.dp(16), host.dp(14));
        rebuild();
    }

    public final void rebuild() {
        state = FileUtils.state;
        container.removeAllViews();
        // Clearing the progress references makes updateProgress do nothing unless the downloading
        // branch sets them again.
        progressText = null;
        progressBar = null;

        LinearLayout head = host.createRow();
        head.setGravity(Gravity.TOP);
        // The failed state gets the warning icon and its color; all other states get the download
        // icon.
        head.addView(host.createIcon(22,
                FileUtils.state == FileUtils.FAILED ? 0xFFD9534F : 0xFFF0A830,
                FileUtils.state == FileUtils.FAILED ? "warning" : "download"));

        LinearLayout txt = host.createVerticalLayout();
        txt.setPadding(host.dp(12), 0, 0, 0);
        String title, sub;
        switch (FileUtils.state) {
            case FileUtils.READY: // файл скачан
                title = ru ? "Обновление скачано" : "Update downloaded";
                sub = ru
                        ? "Нажмите «Установить» — Android попросит подтверждение. Ключ, папки и настройки сохранятся."
                        : "Tap Install — Android will ask to confirm. Your key, folders and settings stay.";
                break;
            case FileUtils.FAILED: // ошибка, причина — в FileUtils.failureCode
                title = ru ? "Не удалось скачать" : "Download failed";
                // Codes 2 to 5 get specific messages; any other code is reported as a connection
                // failure.
                switch (FileUtils.failureCode) {
                    case 2:
                        sub = ZeroFrontSupport.localized(host.context,
                                "Файл скачался не полностью. Попробуйте ещё раз.",
                                "The file was not fully downloaded. Try again.");
                        break;
                    case 3:
                        sub = ZeroFrontSupport.localized(host.context,
                                "Скачанный файл не похож на приложение. Попробуйте ещё раз или скачайте в Telegram.",
                                "The downloaded file does not look like the app. Try again or download in Telegram.");
                        break;
                    case 4:
                        sub = ZeroFrontSupport.localized(host.context,
                                "Не хватает места на телефоне: нужно около 150 МБ свободно.",
                                "Not enough free space: about 150 MB are needed.");
                        break;
                    case 5:
                        sub = ZeroFrontSupport.localized(host.context,
                                "Не удалось сохранить файл. Попробуйте ещё раз.",
                                "Could not save the file. Try again.");
                        break;
                    default:
                        sub = ZeroFrontSupport.localized(host.context,
                                "Нет связи с сервером. Проверьте интернет и попробуйте ещё раз.",
                                "Can't reach the server. Check your connection and try again.");
                }
                break;
            case 1: // идёт скачивание
                title = ru ? "Скачиваем обновление…" : "Downloading the update…";
                sub = ru ? "Не закрывайте приложение." : "Keep the app open.";
                break;
            default:
                title = ru ? "Вышла новая версия" : "A new version is out";
                sub = ru
                        ? "Скачать и установить можно прямо здесь (около 80 МБ). Ключ, папки и настройки сохранятся."
                        : "You can download and install it right here (about 80 MB). Your key, folders and settings stay.";
        }
        txt.addView(host.createBoldText(title));
        TextView note = host.createText(sub, 13, 0xFF8E918A, Brand.body());
        note.setLineSpacing(0, 1.2f);
        host.addWithTopMargin(txt, note, 2);
        head.addView(txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        container.addView(head);

        // Downloading shows only progress and cancel; the early return skips the action buttons.
        if (FileUtils.state == 1) {
            progressText = host.createText("", 13, 0xFFB4B2A8, Brand.body());
            host.addWithTopMargin(container, progressText, 12);
            progressBar = new View(host.context);
            // -1 is MATCH_PARENT, so the bar spans the card at a height of 4 dp.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    -1, host.dp(4));
            lp.topMargin = host.dp(8);
            container.addView(progressBar, lp);
            // Filled right away so the caption is not empty until the next progress update.
            updateProgress();
            host.addWithTopMargin(container, host.createButton(2, "close", ru ? "Отмена" : "Cancel",
                    14, 44, new ButtonClickListener(this, (byte) 0)), 8);
            return;
        }

        String primary = FileUtils.state == FileUtils.READY ? (ru ? "Установить" : "Install")
                : FileUtils.state == FileUtils.FAILED ? (ru ? "Повторить" : "Try again")
                : (ru ? "Скачать и установить" : "Download and install");
        // Listener code 1 is used only when the file is ready; download and retry both use 2,
        // while cancel uses 0 and Telegram uses 3.
        host.addWithTopMargin(container,
                host.createButton(0, "download", primary, 14, 48,
                        new ButtonClickListener(this, FileUtils.state == FileUtils.READY ? (byte) 1 : (byte) 2)), 12);
        host.addWithTopMargin(container, host.createButton(2, "send",
                ru ? "Скачать в Telegram" : "Download in Telegram", 13, 44,
                new ButtonClickListener(this, (byte) 3)), 4);
    }

    /** Размер в мегабайтах для подписи прогресса. */
    public final String mb(long bytes) {
        // Divides by 1,048,576 and rounds to whole units; Locale.ROOT keeps the digits
        // unlocalized. For example, 5,767,168 bytes is 5.5 and prints as 6 MB.
        return String.format(Locale.ROOT,
                "%.0f %s", bytes / 1048576.0, ru ? "МБ" : "MB");
    }

    /**
     * Меняет только шкалу и подпись прогресса, не пересобирая карточку.
     */
    public final void updateProgress() {
        // Only the downloading build creates these views.
        if (progressText == null || progressBar == null) return;
        long d = FileUtils.downloadedBytes, tot = FileUtils.totalBytes;
        TextView txt = progressText;
        String done = mb(d);
        // With a known total, the caption adds the total and a whole percent from integer
        // division: 52,428,800 of 83,886,080 bytes gives 100 × 52,428,800 / 83,886,080 = 62%,
        // shown as 50 MB of 80 MB · 62%.
        if (tot > 0) {
            done += (ru ? " из " : " of ") + mb(tot) + " · " + (100 * d / tot) + "%";
        }
        txt.setText(done);
        // The bar fraction is downloaded over total, or 0 when the total is unknown.
        progressBar.setBackground(new DividerDrawable(
                tot > 0 ? (float) d / (float) tot : 0f, 0xFFF0A830));
    }
}
