/*
 * The preference goes to the generalszh_setup file through apply(), which writes asynchronously.
 * Index 1 stores true, and 0, 2 or -1 all store false.
 */
package com.obtebex.zerohour.license;

import android.view.animation.PathInterpolator;

import java.util.function.IntConsumer;

// Сохраняет флаг zf_rf_ui_v2: true, если выбран пункт 1.
public final class UiVersionSaver implements IntConsumer {
    public final LicenseActivity activity;

    @Override
	public void accept(int index) {
        PathInterpolator standardEasing = LicenseActivity.STANDARD_EASING;
        this.activity.getSharedPreferences("generalszh_setup", 0).edit().putBoolean("zf_rf_ui_v2", index == 1).apply();
    }

    public UiVersionSaver(LicenseActivity activity) {
        this.activity = activity;
    }

}
