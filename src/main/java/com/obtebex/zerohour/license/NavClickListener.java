/*
 * On click, action 0 opens the help dialog in its non-report mode, and any other action byte goes
 * back from setup through Skin.backFromSetup.
 */
package com.obtebex.zerohour.license;

import android.app.Activity;
import android.view.View;

public final class NavClickListener implements View.OnClickListener {
   public final byte action;

   public final Activity activity;

   public NavClickListener(Activity activity, byte action) {
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final void onClick(View v) {
      switch(this.action) {
         case 0:
            HelpDialog.show(this.activity, false);
            break;
         default:
            Skin.backFromSetup(this.activity);
      }

   }
}
