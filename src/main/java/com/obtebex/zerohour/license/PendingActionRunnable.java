/*
 * Deferred call that reopens the key status screen for a stored LicenseInfo and message.
 * DialogClickListener sets one of these as the activity's backAction.
 */
package com.obtebex.zerohour.license;

import android.view.animation.PathInterpolator;

public final class PendingActionRunnable implements Runnable {
   public final byte taskType;
   public final LicenseActivity activity;
   public final LicenseInfo pending;
   public final String message;

   public PendingActionRunnable(LicenseActivity activity, LicenseInfo pending, String message, byte taskType) {
      this.taskType = taskType;
      this.activity = activity;
      this.pending = pending;
      this.message = message;
   }

   @Override
   public final void run() {
      byte taskType = this.taskType;
      String message = this.message;
      LicenseInfo pending = this.pending;
      LicenseActivity activity = this.activity;
      // Both branches make the same call, so every taskType shows the key status with the stored
      // record and message.
      switch (taskType) {
      case 0: {
         PathInterpolator easing = LicenseActivity.STANDARD_EASING;
         activity.showKeyStatus(pending, message);
         return;
      }
      default: {
         PathInterpolator easing = LicenseActivity.STANDARD_EASING;
         activity.showKeyStatus(pending, message);
         return;
      }
      }
   }
}
