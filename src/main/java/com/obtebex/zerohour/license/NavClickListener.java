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
      byte num = this.action;
      Activity a = this.activity;
      // Action 0 opens the help dialog with false. Every other value goes back from setup.
      switch(num) {
         case 0:
            HelpDialog.show(a, false);
            break;
         default:
            Skin.backFromSetup(a);
      }

   }
}
