/*
 * Runnable that detaches the given view from the activity's rootLayout when run; every mode value
 * takes the same removal path.
 */
package com.obtebex.zerohour.license;

import android.view.View;
import android.view.ViewGroup;

public final class ViewRemover implements Runnable {
  public final byte mode;
  public final LicenseActivity activity;
  public final View view;

  public ViewRemover(LicenseActivity activity, ViewGroup view, byte mode) {
    this.mode = mode;
    this.activity = activity;
    this.view = view;
  }

  @Override
  public final void run() {
    switch (this.mode) {
      case 1:
        activity.rootLayout.removeView(view);
        break;
      case 2:
        activity.rootLayout.removeView(view);
        break;
      default:
        activity.rootLayout.removeView(view);
        break;
    }
  }
}
