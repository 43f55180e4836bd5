/*
 * Handles clicks on license dialog buttons, with clickType choosing how the two untyped values are
 * cast. Type 0 treats them as a LicenseInfo and a message and moves to the main screen with a way
 * back to the key status. Any other type treats them as two Runnables.
 */
package com.obtebex.zerohour.license;

import android.view.View;
import android.view.animation.PathInterpolator;

public final class DialogClickListener implements View.OnClickListener {
   public final byte clickType;
   public final LicenseActivity activity;
   public final Object first;
   public final Object second;

   public DialogClickListener(LicenseActivity activity, Object first, Object second, byte clickType) {
      this.clickType = clickType;
      this.activity = activity;
      this.first = first;
      this.second = second;
   }

   @Override
   public final void onClick(View view) {
      byte clickType = this.clickType;
      Object second = this.second;
      Object first = this.first;
      LicenseActivity activity = this.activity;
      switch (clickType) {
      case 0: {
         LicenseInfo record = (LicenseInfo) first;
         String message = (String) second;
         PathInterpolator easing = LicenseActivity.STANDARD_EASING;
         // Task type 1 of PendingActionRunnable reopens the key status for this record and
         // message.
         PendingActionRunnable pending = new PendingActionRunnable(activity, record, message, (byte) 1);
         activity.showMain(null);
         // Assigned after showMain returns, so this runnable is the backAction left in place
         // whatever showMain set.
         activity.backAction = pending;
         return;
      }
      default: {
         Runnable marker = (Runnable) first;
         Runnable action = (Runnable) second;
         PathInterpolator easing = LicenseActivity.STANDARD_EASING;
         // The order of running the action and closing the overlay depends on the marker
         if (marker != null) {
            action.run();
            activity.dismissOverlay();
         } else {
            activity.dismissOverlay();
            action.run();
         }
         return;
      }
      }
   }
}
