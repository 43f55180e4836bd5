/*
 * Runnable that builds the activity's setup screen with the flag captured at construction, so the
 * build can be posted and run later.
 */
package com.obtebex.zerohour.license;

public final class ToggleTask implements Runnable {
  public final LicenseActivity activity;
  public final boolean enabled;

  public ToggleTask(LicenseActivity activity, boolean enabled) {
    this.activity = activity;
    this.enabled = enabled;
  }

  @Override
  public final void run() {
    activity.buildSetupScreen(enabled);
  }
}
