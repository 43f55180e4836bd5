/*
 * Turns off the system's enforced contrast scrim behind the window's navigation bar.
 */
package com.obtebex.zerohour.license;

import android.view.Window;

public abstract class WindowHelper2 {
    public static void disableNavBarContrast(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }
}
