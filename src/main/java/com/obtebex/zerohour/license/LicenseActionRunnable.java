/*
 * Runs one of five actions on an activity, chosen by a byte code: 0 opens the help sheet without
 * sending a report, 1 opens the support bot link, 2 and 3 finish the activity, and any other code
 * opens the site. Link launches swallow any exception, so a device with no browser does nothing.
 */
package com.obtebex.zerohour.license;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class LicenseActionRunnable implements Runnable {
                public final byte action;
                public final Activity activity;

                public LicenseActionRunnable(Activity activity, byte action) {
                    this.action = action;
                    this.activity = activity;
                }

                @Override
                public void run() {
                    // Codes 2 and 3 do the same thing; every code above 3 or below 0 falls through
                    // to openSite.
                    switch (action) {
                        case 0 -> showHelp();
                        case 1 -> openBot();
                        case 2 -> finishIfFocused();
                        case 3 -> finishWhenFocused();
                        default -> openSite();
                    }
                }

                private void openSite() {
                    final Activity activity = this.activity;
                    try {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://game-hub.example")));
                                } catch (Exception ignored) {
                                }
                }

                private void finishWhenFocused() {
                    final Activity activity = this.activity;
                    // Finishes only while the activity holds window focus, so nothing happens
                    // while another window such as a dialog has it.
                    if (!activity.isFinishing() && activity.hasWindowFocus()) activity.finish();
                }

                private void finishIfFocused() {
                    final Activity activity = this.activity;
                    if (!activity.isFinishing() && activity.hasWindowFocus()) activity.finish();
                }

                private void openBot() {
                    // Deep link into the Telegram bot with the mod start parameter.
                    final Activity activity = this.activity;
                            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/example_helpdesk?start=mod_raptor"))); } catch (Exception ignored) {}
                }

                private void showHelp() {
                    HelpDialog.show(activity, /* sendDiagnosticsNow */ false);
                }

            }
