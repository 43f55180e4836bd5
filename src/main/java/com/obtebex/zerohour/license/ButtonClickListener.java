/*
 * Routes a click on an update card to an action chosen by clickType: 0 raises the shared
 * FileUtils.cancelRequested flag, 1 installs, 2 starts a download, and any other value opens a
 * link.
 */
package com.obtebex.zerohour.license;

import android.view.View;
import android.view.animation.PathInterpolator;

public final class ButtonClickListener implements View.OnClickListener {
   public final byte clickType;
   public final UpdateCard card;

   public ButtonClickListener(UpdateCard card, byte clickType) {
      this.clickType = clickType;
      this.card = card;
   }

   @Override
   public final void onClick(View view) {
      byte clickType = this.clickType;
      switch (clickType) {
      case 0:
         FileUtils.cancelRequested = true;
         return;
      case 1:
         card.installer.installUpdate();
         return;
      case 2:
         card.installer.startDownload();
         return;
      default: {
         LicenseActivity host = card.installer.activity;
         PathInterpolator easing = LicenseActivity.STANDARD_EASING;
         // Reads the link saved under upd_url in the gzh_lic preferences, falling back to a
         // built-in default when none has been stored.
         host.openUrl(host.getApplicationContext().getSharedPreferences("gzh_lic", 0)
               .getString("upd_url", "https://updates.example/start?src=app"));
         return;
      }
      }
   }
}
