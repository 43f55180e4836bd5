/*
 * Click handler for a back control whose behavior is fixed by the constructor used. Mode 0 asks
 * the LicenseActivity to show its first-run picker; mode 1 either leaves setup through Skin or
 * performs the activity's normal back press.
 */
package com.obtebex.zerohour.license;

import android.app.Activity;
import android.view.View;

public final class BackClickListener implements View.OnClickListener {
  public final byte mode;
  public final boolean fromSetup;
  public final Activity activity;

  public BackClickListener(LicenseActivity activity, boolean fromSetup) {
    this.mode = 0;
    this.activity = activity;
    this.fromSetup = fromSetup;
  }

  public BackClickListener(Activity activity, boolean fromSetup) {
    this.mode = 1;
    this.fromSetup = fromSetup;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    switch (this.mode) {
      default:
        if (fromSetup) {
          Skin.backFromSetup(activity);
        } else {
          activity.onBackPressed();
        }
        break;
      // The cast holds because mode 0 is set only by the constructor that takes a LicenseActivity.
      case 0:
        ((LicenseActivity) activity).showFirstRunPicker(fromSetup);
        break;
    }
  }
}
