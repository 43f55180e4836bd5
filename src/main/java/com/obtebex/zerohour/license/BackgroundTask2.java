/*
 * Runs one of five license-screen jobs chosen by the kind byte: sharing a log archive (0), filling
 * the engine card list in settings (1), loading a carousel image from cache or network (2),
 * handling the trial-key server reply (3), and restyling a row of option labels (any other kind).
 * The constructors fill four untyped argument slots, and run casts them back, so each kind relies
 * on its constructor putting the right object in the right slot. Kind 2 does blocking file and
 * network work and hands only the decoded bitmap to the activity's main handler, while the other
 * kinds touch views directly.
 */
package com.obtebex.zerohour.license;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.animation.PathInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.function.Consumer;

/**
 * Несколько задач экрана лицензии в одном классе; какая из них выполняется,
 * задаёт {@link #kind}.
 */
public final class BackgroundTask2 implements Runnable {

    /**
     * Selects the branch of run: 0 to 3 have their own cases, and every other value restyles
     * labels.
     */
    public final byte kind;
    /**
     * Slot meaning differs per kind; the casts at the top of each case in run show which object
     * each slot holds.
     */
    public final Object firstArg, secondArg, thirdArg;
    public final Object fourthArg;

    /** Список движков в настройках. */
    public BackgroundTask2(LicenseActivity a, LinearLayout opts, String wait, Runnable[] rows) {
        kind = 1;
        this.firstArg = a;
        this.secondArg = opts;
        this.thirdArg = wait;
        this.fourthArg = rows;
    }

    /** Разбор ответа сервера на запрос пробного ключа. */
    public BackgroundTask2(LicenseActivity a, LicenseButton btn, ApiResponse r,
                           String engine) {
        kind = 3;
        this.firstArg = a;
        this.secondArg = btn;
        this.fourthArg = r;
        this.thirdArg = engine;
    }

    /** Картинка: из файла-кэша или с сервера. */
    public BackgroundTask2(LicenseActivity a, java.io.File f, String url, ClippedBitmapView carousel) {
        kind = 2;
        this.firstArg = a;
        this.fourthArg = f;
        this.thirdArg = url;
        this.secondArg = carousel;
    }

    /**
     * Generic constructor used for kind 0 and the label kind; note the parameter order third,
     * first, second, fourth. The fourth slot must be Serializable, which File and boolean[] both
     * are.
     */
    public BackgroundTask2(Object third, Object first, Object second, Serializable fourth,
                           byte kind) {
        this.kind = kind;
        this.thirdArg = third;
        this.firstArg = first;
        this.secondArg = second;
        this.fourthArg = fourth;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                // Отправка архива логов через «Поделиться».
                Activity activity = (Activity) secondArg;
                Consumer<String> reporter = (Consumer<String>) firstArg;
                String zipError = (String) thirdArg;
                File zip = (File) fourthArg;
                // A non-null error means the archive could not be built, so the message is
                // reported and no share is attempted.
                if (zipError != null) {
                    reporter.accept(ZeroFrontSupport.localized(activity,
                            "Не удалось собрать архив: ", "Could not build the archive: ") + zipError);
                    return;
                }
                try {
                    // FileProvider is looked up by reflection, so a missing class or a URI failure
                    // lands in the catch below and is reported instead of crashing; the authority
                    // is the package name plus .fileprovider.
                    android.net.Uri uri = (android.net.Uri) Class.forName("androidx.core.content.FileProvider")
                            .getMethod("getUriForFile", android.content.Context.class, String.class, File.class)
                            .invoke(null, activity, activity.getPackageName() + ".fileprovider", zip);
                    // The read-grant flag lets the app picked in the chooser open the content URI.
                    android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND)
                            .setType("application/zip")
                            .putExtra(android.content.Intent.EXTRA_SUBJECT, "ZeroFront logs")
                            .putExtra(android.content.Intent.EXTRA_STREAM, uri)
                            .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(android.content.Intent.createChooser(send,
                            ZeroFrontSupport.isRussianLocale(activity) ? "Отправить журнал" : "Send log"));
                    // Null tells the reporter that the chooser opened without error.
                    reporter.accept(null);
                } catch (Throwable e) {
                    reporter.accept(ZeroFrontSupport.localized(activity,
                            "Не удалось открыть «Поделиться»: ", "Could not open Share: ") + e);
                }
            }
            case 1 ->
                {
                    LicenseActivity a = (LicenseActivity) firstArg;
                    LinearLayout opts = (LinearLayout) secondArg;
                    String wait = (String) thirdArg;
                    Runnable[] rows = (Runnable[]) fourthArg;
                    PathInterpolator ANIM = LicenseActivity.STANDARD_EASING;

                    // The list is rebuilt from scratch, so running the task again replaces the
                    // cards instead of appending to them.
                    opts.removeAllViews();
                    String current = ZeroFrontSupport.getDefaultEngine(a);
                    String[] engines = {"ask", "classic", "reforged"};
                    // Cards keep this fixed order; the first gets no top margin and the rest get
                    // 8.
                    for (int i = 0; i < engines.length; i++) {
                        String engine = engines[i];
                        // Пока есть ожидание, карточка reforged остаётся без обработчика нажатия.
                        boolean loading = "reforged".equals(engine) && wait != null;
                        // The card matching the saved default engine is marked selected, and each
                        // tappable card gets a PingTask carrying the shared rows array.
                        a.ui.addWithTopMargin(opts,
                                a.buildOptionCard(engine, engine.equals(current), true, wait,
                                        null, loading ? null
                                                : new PingTask(a, engine, rows, (byte) 6)),
                                i == 0 ? 0 : 8);
                    }
                }
            case 2 ->
                {
                    LicenseActivity a = (LicenseActivity) firstArg;
                    java.io.File f = (java.io.File) fourthArg;
                    String url = (String) thirdArg;
                    ClippedBitmapView target = (ClippedBitmapView) secondArg;
                    PathInterpolator ANIM = LicenseActivity.STANDARD_EASING;

                    // The cached file is tried first; if it is absent or reading it yields null,
                    // the image is fetched.
                    byte[] data = f.exists() ? LicenseActivity.readFileBytes(f) : null;
                    if (data == null) {
                        // Relative paths are joined to the zf.api.base system property, falling
                        // back to the built-in base when that property is unset.
                        String full = url.startsWith("http") ? url : System.getProperty("zf.api.base", "https://api.launcher.example").concat(url);
                        HttpURLConnection conn = null;
                        try {
                            conn = ZeroFrontSupport.openConnection(full);
                            // Only a 200 reply is read; other codes and any exception leave data
                            // null, and the connection is closed either way.
                            if (conn.getResponseCode() == 200)
                                data = ZeroFrontSupport.readStream(conn.getInputStream());
                        } catch (Exception e) {
                        } finally {
                            if (conn != null) conn.disconnect();
                        }
                        // Fetched bytes are written to the cache path after creating parent
                        // folders; a failed write is ignored and the bytes are still shown.
                        if (data != null) {
                            f.getParentFile().mkdirs();
                            try (FileOutputStream fs = new FileOutputStream(f)) {
                                fs.write(data);
                            } catch (Exception e) {
                            }
                        }
                    }
                    if (data != null) {
                        // Decoding happens before posting, so only a finished bitmap reaches the
                        // main handler; undecodable bytes yield null and nothing is posted.
                        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (bmp != null) {
                            // The view update runs through the main handler as LicenseTask4 kind
                            // 5.
                            a.mainHandler.post(new LicenseTask4(target, bmp, (byte) 5));
                        }
                    }
                }
            case 3 ->
                {
                    LicenseActivity a = (LicenseActivity) firstArg;
                    LicenseButton btn = (LicenseButton) secondArg;
                    ApiResponse r = (ApiResponse) fourthArg;
                    String engine = (String) thirdArg;
                    
                    PathInterpolator ANIM = LicenseActivity.STANDARD_EASING;
                    
                    // The button's loading state is cleared before the finishing check, so it is
                    // reset whatever the outcome.
                    if (btn != null) {
                        btn.setLoading(false);
                    }
                    
                    if (a.isFinishing()) {
                        return;
                    }
                    
                    // A status code of 0 is treated as no connection at all.
                    if (r.statusCode == 0) {
                        a.showSnackbar(a.russian ? "Для первого запуска нужен интернет — проверьте подключение." :
                                "The first launch needs internet — check your connection.", "wifi_off",
                                0xFFD9534F);
                        return;
                    }
                    
                    // A success counts only if the token parses against the archive path; then the
                    // key type, token and receipt time are saved and the engine is selected. A
                    // success with an unparsable token falls through to the checks below.
                    if (r.isSuccess()) {
                        String token = r.body.optString("token");
                        if (token != null && LicenseGuard.parseToken(token, a.archivePath) != null) {
                            LicenseGuard.getPrefs(a).edit()
                                    .putString("k", "TRIAL")
                                    .putString("t", token)
                                    .putLong("m", System.currentTimeMillis())
                                    .apply();
                            a.selectEngine(engine);
                            return;
                        }
                    }
                    
                    // An update-required reply is handled by the activity and ends processing
                    // here.
                    if (a.handleUpdateRequired(r)) return;
                    
                    // trial_used sets the tu flag in the gzh_lic preferences, then shows the
                    // trial-ended message.
                    if ("trial_used".equals(r.getError())) {
                        a.getApplicationContext().getSharedPreferences("gzh_lic", Activity.MODE_PRIVATE)
                                .edit().putBoolean("tu", true).apply();
                        a.showTrialEnded(r.getMessage(""));
                        return;
                    }
                    
                    // Any other reply shows the server's message, with the invalid-response text
                    // passed as the fallback.
                    a.showSnackbar(r.getMessage(a.russian ? "Сервер вернул некорректный ответ." :
                            "The server returned an invalid response."), "warning", 0xFFD9534F);
                }
            default -> {
                // Подсветка выбранного варианта, недоступные — полупрозрачные.
                TextView[] labels = (TextView[]) firstArg;
                int[] selected = (int[]) secondArg;
                LicenseActivity a = (LicenseActivity) thirdArg;
                boolean[] enabled = (boolean[]) fourthArg;
                PathInterpolator ANIM = LicenseActivity.STANDARD_EASING;
                
                for (int i = 0; i < labels.length; i++) {
                    // selected is a one-element array holding the active index; enabled must be at
                    // least as long as labels.
                    boolean active = i == selected[0];
                    labels[i].setTextColor(active ? 0xFFFFD58A : 0xFFB4B2A8);
                    // The stroke is held at a minimum of one pixel, so the border still draws
                    // where dp(1) would round to zero.
                    labels[i].setBackground(active ? new RoundedRectDrawable(
                            0xFF3D2E12, 0xFFF0A830,
                            Math.max(1, a.ui.dp(1)), a.ui.dp(6), 0) : null);
                    // Disabled labels are dimmed to 45% opacity but keep the highlight if they are
                    // selected.
                    labels[i].setAlpha(enabled[i] ? 1f : 0.45f);
                }
            }
        }
    }
}
