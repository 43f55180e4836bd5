/*
 * Saves a switch's new state as a boolean under prefKey in the generalszh_setup preferences.
 */
package com.obtebex.zerohour.license;

import android.view.animation.PathInterpolator;

import java.util.function.Consumer;

public final class PrefBooleanConsumer implements Consumer {
   public final LicenseActivity activity;
   public final String prefKey;

   public PrefBooleanConsumer(LicenseActivity activity, String prefKey) {
      this.activity = activity;
      this.prefKey = prefKey;
   }

   @Override
   public final void accept(Object value) {
      Boolean checked = (Boolean) value;
      PathInterpolator easing = LicenseActivity.STANDARD_EASING;
      // Unboxing means a null value throws here before anything is written.
      boolean enabled = checked;
      // apply writes in the background, so the stored value may lag a read that follows at once.
      activity.getSharedPreferences("generalszh_setup", 0).edit().putBoolean(this.prefKey, enabled).apply();
   }
}
