/*
 * Static wrappers for window inset settings and for reading process exit history from
 * ActivityManager.
 */
package com.obtebex.zerohour.license;

import android.app.ActivityManager;
import android.view.Window;
import android.view.WindowInsetsController;

import java.util.List;

public abstract class WindowHelper {
    public static List getExitReasons(ActivityManager activityManager) {
        // A null package means the caller's own package, and pid 0 means any process; at most the
        // 10 most recent exit records are returned.
        return activityManager.getHistoricalProcessExitReasons(null, 0, 10);
    }

    /**
     * Turning off decor fitting lets content draw behind the system bars, so the app must apply
     * insets itself; the next method makes the same call.
     */
    public static void extendDecorIntoBars(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void extendDecorIntoInsets(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void setSwipeBarsBehavior(WindowInsetsController windowInsetsController) {
        // Hidden system bars reappear temporarily on a swipe from the edge instead of staying
        // shown.
        windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
