/*
 * Runs the native game on top of SDLActivity after a licence check, with a full-screen window, a
 * per-run logcat file, device and audio diagnostics, and a red error page when start-up fails.
 * onCreate sets denied or startError before it calls super.onCreate, because SDL's onCreate calls
 * loadLibraries, which then refuses to load and leaves SDL in its broken-library state. On a
 * successful start, a memory thread and a licence refresher thread run until onDestroy stops them,
 * together with the audio task and logcat. The first finish call sends the user back to the
 * licence screen unless access was denied. A finishing destroy writes a clean-exit marker and
 * kills the process.
 */
package com.obtebex.zerohour.license;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import zf.rf.sdl3.app.SDLActivity;

public class ReforgedActivity extends SDLActivity {
    private static final String TAG = "ZFReforged";
    /**
     * Holds the full failure text, either copied from startError or taken from a library load
     * error. The fatal page shows it as its detail.
     */
    private String loadError;

    /**
     * On API 30 and above it hides the bars through WindowInsetsController, and WindowHelper sets
     * how they come back on a swipe. Older versions use the immersive-sticky visibility flags. A
     * failure is only logged, because losing immersive mode does not stop the game.
     */
    private void hideSystemBars() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowHelper.extendDecorIntoInsets(getWindow());
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.systemBars());
                    WindowHelper.setSwipeBarsBehavior(controller);
                }
            } else {
                View decorView = getWindow().getDecorView();
                int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                decorView.setSystemUiVisibility(flags);
            }
        } catch (Throwable t) {
            Log.w(TAG, "hideSystemBars: " + t);
        }
    }

    /**
     * Stops the ZFMem thread. It is set only on the successful start path, so onDestroy checks it
     * for null.
     */
    private Runnable stopMem;
    private Thread licenseLoop;
    private Runnable stopAudio;
    /**
     * The logcat child process for this run. It stays null when logcat could not be started.
     */
    private Process logcat;
    private String startError;
    /**
     * Set when the licence check fails. It blocks library loading, immersive mode and the return
     * to the licence screen, and it makes back simply finish.
     */
    private boolean denied;
    /**
     * Makes the redirect in finish run at most once, even though finish can be called again, for
     * example from onBackPressed.
     */
    private boolean returnedToHub;

    @Override
    public void finish() {
        if (!returnedToHub) {
            returnedToHub = true;
            if (!denied) {
                try {
                    // ensureLicenseScreen is called before super.finish, so the licence screen is
                    // requested while this activity is still alive. A failure there is logged and
                    // does not stop the finish.
                    LicenseGuard.ensureLicenseScreen(this);
                } catch (Throwable t) {
                    Log.w(TAG, "return to hub: " + t);
                }
            }
        }
        super.finish();
    }

    @Override
    public String[] getLibraries() {
        // Base names that SDL's loader loads, in array order.
        return new String[] {"SDLr", "zfrf"};
    }

    @Override
    public void loadLibraries() {
        if (denied) {
            // Throwing a link error here puts SDL into its broken-library state, so no native code
            // starts when the licence is denied.
            throw new UnsatisfiedLinkError("license");
        }
        if (startError != null) {
            // The full text stays in loadError for the fatal page, and only its first line goes
            // into the exception. For example, "boom\nat x" becomes "boom".
            loadError = startError;
            int nl = startError.indexOf('\n');
            throw new UnsatisfiedLinkError("окружение не подготовлено: "
                    + (nl >= 0 ? startError.substring(0, nl) : startError));
        }
        try {
            super.loadLibraries();
        } catch (UnsatisfiedLinkError | RuntimeException e) {
            loadError = ZeroFrontSupport.stackTraceToString(e);
            Log.e(TAG, "native libraries did not load: " + loadError);
            throw e;
        } catch (Throwable t) {
            loadError = ZeroFrontSupport.stackTraceToString(t);
            Log.e(TAG, "native libraries did not load: " + loadError);
            throw new UnsatisfiedLinkError(String.valueOf(t));
        }
    }

    @Override
    public void onBackPressed() {
        // When the start failed there is no running native side, so back skips SDL's handling and
        // just finishes.
        if (SDLActivity.mBrokenLibraries || denied || startError != null) {
            finish();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must still run even on denial, because Android throws if it is skipped.
        // loadLibraries fails inside it because denied is already set, and resetSdlFlags then
        // fixes SDL's static flags.
        if (!LicenseGuard.enforce(this)) {
            denied = true;
            super.onCreate(savedInstanceState);
            resetSdlFlags();
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        File logsDir = ZeroFrontSupport.logsDir(this);
        final Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        // The crash logger is installed before any other start-up work, and the previous default
        // handler is passed to it.
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(logsDir, previous, (byte) 1));

        Process started = null;
        try {
            File dir = ZeroFrontSupport.logsDir(this);
            ZeroFrontSupport.ensureDirectory(dir);

            // Keep only the four newest run logs.
            File[] old = dir.listFiles(new LogFileFilter((byte) 0));
            if (old != null && old.length > 4) {
                Arrays.sort(old);
                ArrayList<File> toDelete = new ArrayList<File>(Arrays.asList(old));
                Collections.reverse(toDelete);
                for (int i = 4; i < toDelete.size(); i++) toDelete.get(i).delete();
            }

            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            File out = new File(dir, "run-" + stamp + ".txt");

            // logcat is limited to this process's pid and the main, system and crash buffers. It
            // writes threadtime lines straight to the file, so nothing is read from the process
            // here.
            started = new ProcessBuilder("logcat",
                            "--pid=" + android.os.Process.myPid(), "-v", "threadtime", "-b", "main,system,crash",
                            "-f", out.getAbsolutePath())
                    .redirectErrorStream(true).start();
            Log.i(TAG, "log: " + out);
        } catch (Throwable t) {
            Log.e(TAG, "logcat could not be started", t);
        }
        // The field is assigned after the try, so it stays null when any step above threw.
        logcat = started;

        int pid = android.os.Process.myPid();
        final StringBuilder summary = new StringBuilder("Устройство: ")
                .append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" (").append(Build.DEVICE).append(")\nAndroid ")
                .append(Build.VERSION.RELEASE).append(" (API ")
                .append(Build.VERSION.SDK_INT).append("), ")
                .append(Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "?")
                .append('\n');
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            summary.append("SoC: ").append(Build.SOC_MANUFACTURER)
                    .append(' ').append(Build.SOC_MODEL).append('\n');
        }
        summary.append("Hardware/Board: ").append(Build.HARDWARE).append(" / ").append(Build.BOARD)
                .append("\nBuild: ").append(Build.FINGERPRINT).append('\n');

        final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        // Shifting right by 20 turns bytes into MiB. For example, 8589934592 bytes becomes 8192.
        summary.append("ОЗУ: всего ").append(mi.totalMem >> 20).append(" МБ, доступно ")
                .append(mi.availMem >> 20).append(" МБ, порог нехватки ").append(mi.threshold >> 20)
                .append(" МБ").append(mi.lowMemory ? ", СИСТЕМА В НЕХВАТКЕ ПАМЯТИ" : "")
                .append('\n');
        summary.append("Экран: ").append(ZeroFrontSupport.getScreenSize(this)[0]).append('x')
                .append(ZeroFrontSupport.getScreenSize(this)[1]).append('\n');
        summary.append("Vulkan: ").append(ZeroFrontSupport.getVulkanVersion(this)).append('\n');
        // The newlines in the summary are replaced by semicolons so the whole summary fits on one
        // log line.
        Log.i(TAG, "ReforgedActivity.onCreate, pid " + pid + ", 1.4.0-zf.202611061601"
                + ", " + summary.toString().replace('\n', ';'));

        try {
            // A preparation failure is not thrown. It is stored in startError, which makes
            // loadLibraries, called from super.onCreate below, fail with its first line.
            ZeroFrontSupport.prepareEnvironment(this);
        } catch (Throwable t) {
            startError = ZeroFrontSupport.stackTraceToString(t);
            Log.e(TAG, "environment: " + startError, t);
        }

        // This must come after startError and denied are settled, since SDL loads libraries during
        // this call.
        super.onCreate(savedInstanceState);

        // Makes the hardware volume keys adjust the media stream that the game audio uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            String rate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            String burst = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            int vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int ringer = am.getRingerMode();
            String launch = System.getenv("ZH_ARGS");
            // Logs the output sample rate, buffer size, volume, ringer mode and whether the
            // ZH_ARGS environment variable contains -noaudio, to help diagnose audio problems.
            Log.i(TAG, "audio: native output rate " + rate + " Hz, frames per buffer " + burst
                    + ", media volume " + vol + "/" + maxVol
                    + ", ringer mode " + ringer + ", launch args "
                    + (launch != null && launch.contains("-noaudio")
                    ? "contain -noaudio" : "do not have -noaudio"));

            AudioDeviceLogger devices = new AudioDeviceLogger();
            am.registerAudioDeviceCallback(devices, new Handler(Looper.getMainLooper()));
            // stopAudio is given the AudioManager and the registered callback and is run in
            // onDestroy. If anything above fails, an ExitTask takes its place, so the field is
            // still set.
            stopAudio = new LicenseTask4(am, devices, (byte) 11);
        } catch (Throwable t) {
            Log.w(TAG, "audio facts: " + t);
            stopAudio = new ExitTask((byte) 1);
        }

        // mBrokenLibraries is true once loadLibraries threw during super.onCreate. The headline
        // shows a preparation failure when startError is set, and a library load failure
        // otherwise.
        if (SDLActivity.mBrokenLibraries) {
            Log.e(TAG, "SDL reports broken libraries: " + loadError);
            String headline = (startError != null)
                    ? (ZeroFrontSupport.isRussianLocale(this)
                       ? "Не удалось подготовить запуск" : "Could not prepare the launch")
                    : (ZeroFrontSupport.isRussianLocale(this)
                       ? "Не загрузились нативные библиотеки" : "The native libraries did not load");
            String detail = (loadError != null) ? loadError
                    : "(SDL: C/Java version mismatch?)";
            showFatal(headline, detail);
            // The flags are reset after the page is shown, so SDL's later lifecycle calls do not
            // try to run the native side.
            resetSdlFlags();
        } else {
            // The one-element array is a mutable flag shared by the memory task and its stop task.
            // Both threads are daemons, so they never hold the process open.
            final boolean[] alive = new boolean[1];
            Thread mem = new Thread(new BackgroundTask(alive, (byte) 3), "ZFMem");
            mem.setDaemon(true);
            mem.start();
            stopMem = new LicenseTask4(alive, mem, (byte) 10);
            // The in-game licence check runs while the game does; onDestroy interrupts it.
            licenseLoop = new Thread(new LicenseRefresher(getApplicationContext(), (byte) 1), "zf-lic");
            licenseLoop.setDaemon(true);
            licenseLoop.start();
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "ReforgedActivity.onDestroy, finishing=" + isFinishing());

        // Both background threads are stopped before super.onDestroy tears down SDL.
        if (stopMem != null) stopMem.run();
        if (licenseLoop != null) licenseLoop.interrupt();

        if (stopAudio != null) stopAudio.run();
        super.onDestroy();
        Process p = logcat;
        if (p != null) {
            try {
                // Waiting 300 ms lets logcat write the lines logged during super.onDestroy before
                // its process is destroyed. An interrupt only shortens the wait.
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            p.destroy();
        }

        // This runs only on a real finish, not on a configuration change. It writes clean-exit.txt
        // with the current epoch milliseconds, then kills its own process, so the next start gets
        // a fresh process and fresh static SDL state. Write errors are ignored so that the kill
        // still happens.
        if (isFinishing()) {
            try {
                File dir = ZeroFrontSupport.logsDir(this);
                dir.mkdirs();
                Files.write(new File(dir, "clean-exit.txt").toPath(),
                        String.valueOf(System.currentTimeMillis()).getBytes(
                                StandardCharsets.UTF_8));
            } catch (Throwable ignored) {
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars are hidden again on each gain of focus, because the system can show them when focus
        // changes. This is skipped on denial.
        if (hasFocus && !denied) hideSystemBars();
    }

    @Override
    public void onLowMemory() {
        Log.w(TAG, "onLowMemory()  " + ZeroFrontSupport.describeMemoryUsage());
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.w(TAG, "onTrimMemory(" + level + ")  " + ZeroFrontSupport.describeMemoryUsage());
        super.onTrimMemory(level);
    }

    /**
     * Replaces SDL's content with a scrolling dark red page that holds a headline, an intro, three
     * buttons and the selectable detail text. ReforgedClickListener ids 0, 1 and 2 send a report,
     * go back and open help.
     */
    private void showFatal(String headline, String detail) {
        StateHolder factory = new StateHolder(this);
        boolean ru = ZeroFrontSupport.isRussianLocale(this);
        ScrollView page = new ScrollView(this);
        page.setBackgroundColor(Color.rgb(120, 0, 0));
        LinearLayout cards = factory.createVerticalLayout();
        int pad = factory.dp(16);
        cards.setPadding(pad, pad, pad, pad);

        TextView head = factory.createText(headline, 22, 0xFFFFFFFF, Brand.display());
        cards.addView(head);

        String intro = ru
                ? "Reforged не запустился. Отправьте отчёт: поддержка увидит причину. "
                        + "Можно вернуться в ZeroFront и играть на Классике."
                : "Reforged did not start. Send a report so support can see the cause. "
                        + "You can go back to ZeroFront and play on Classic.";
        TextView msg = factory.createText(intro, 14, 0xFFFFFFFF, Brand.body());
        msg.setLineSpacing(0, 1.25f);
        factory.addWithTopMargin(cards, msg, 12);

        // The back and help buttons get an 85% opaque dark fill, while the report button keeps the
        // factory's style for kind 0.
        int darkFill = StateHolder.withAlpha(0.85f, 0xFF0F1211);
        LicenseButton report = factory.createButton(0, "send",
                ru ? "Отправить отчёт" : "Send report", 15, 52,
                new ReforgedClickListener(this, (byte) 0));

        factory.addWithTopMargin(cards, report, 16);

        LicenseButton back = factory.createButton(1, "arrow_back",
                ru ? "Вернуться в ZeroFront" : "Back to ZeroFront", 15, 52,
                new ReforgedClickListener(this, (byte) 1));
        back.applyBackground(darkFill);
        factory.addWithTopMargin(cards, back, 8);

        LicenseButton help = factory.createButton(1, "help",
                ru ? "Помощь" : "Help", 14, 48,
                new ReforgedClickListener(this, (byte) 2));
        help.applyBackground(darkFill);
        factory.addWithTopMargin(cards, help, 8);

        TextView detailView = factory.createText(detail, 12, 0xFFFFFFFF, Brand.monospace());
        // The detail text is multi-line, not ellipsized and selectable, so a full stack trace can
        // be read and copied.
        detailView.setSingleLine(false);
        detailView.setEllipsize(null);
        detailView.setTextIsSelectable(true);
        detailView.setPadding(factory.dp(12), factory.dp(12), factory.dp(12), factory.dp(12));
        detailView.setBackground(new RoundedRectDrawable(
                StateHolder.withAlpha(0.35f, 0xFF000000), 0, 0f, factory.dp(8), 0));
        factory.addWithTopMargin(cards, detailView, 20);

        page.addView(cards);
        setContentView(page);
    }

    @Override
    public String[] getArguments() {
        // No command-line arguments are handed to the native entry point.
        return new String[0];
    }

    public static void closeActivity(ReforgedActivity activity, View v) {
        // finish also sends the user back to the licence screen once, unless access was denied.
        activity.finish();
    }

    public static void sendReport(ReforgedActivity activity, View v) {
        // true opens the help dialog in report mode, while showHelp below passes false.
        HelpDialog.show(activity, true);
    }

    public static void showHelp(ReforgedActivity activity, View v) {
        HelpDialog.show(activity, false);
    }

    /**
     * Marks SDL's static state as broken and not created. These are static fields, so they outlast
     * this activity instance, and the process kill on a finishing destroy clears them.
     */
    private static void resetSdlFlags() {
        SDLActivity.mBrokenLibraries = true;
        SDLActivity.mActivityCreated = false;
    }
}
