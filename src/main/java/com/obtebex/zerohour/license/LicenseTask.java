/*
 * Carries out one of several follow-up steps, chosen by the byte id, on the activity and string it
 * was built with. Id 0 sends an activation request and passes the response, through
 * owner.mainHandler, to a PingTask with id 3. The other ids act directly on the activity's views,
 * flags, preferences or activity launches. What value means depends on the branch: a request
 * argument, a status line, an error text or a preference value.
 */
package com.obtebex.zerohour.license;

import android.view.animation.PathInterpolator;
import android.widget.TextView;

import org.json.JSONObject;

public final class LicenseTask implements Runnable {
    public final byte id;
    public final LicenseActivity activity;
    public final String text;

    public LicenseTask(LicenseActivity activity, String text, byte id) {
        this.id = id;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        byte action = this.id;
        LicenseActivity owner = this.activity;
        String value = this.text;
        ApiResponse response;
        switch (action) {
            case 0: {
                PathInterpolator easing = LicenseActivity.STANDARD_EASING;
                String key = owner.archivePath;
                JSONObject body = new JSONObject();
                try {
                    // The body has a single src field. The catch is there because JSONObject.put
                    // declares a checked JSONException.
                    body.put("src", "hub");
                } catch (Exception error) {
                }
                // The call runs on whatever thread runs this task. Its response and the same value
                // are handed to the main handler, so PingTask handles the result there rather than
                // here.
                response = ZeroFrontSupport.postJson("/v1/activate", value, key, body);
                owner.mainHandler.post(new PingTask(owner, response, value, (byte) 3));
                break;
            }
            case 1: {
                PathInterpolator easing = LicenseActivity.STANDARD_EASING;
                owner.showPromoCards(value);
                break;
            }
            case 2: {
                PathInterpolator easing = LicenseActivity.STANDARD_EASING;
                // Ids 2 and 3 both show the trial-ended screen with the same value.
                owner.showTrialEnded(value);
                break;
            }
            case 3: {
                PathInterpolator easing = LicenseActivity.STANDARD_EASING;
                owner.showTrialEnded(value);
                break;
            }
            case 4: {
                PathInterpolator easing = LicenseActivity.STANDARD_EASING;
                // Clears the extracting flag before the result is shown, so a new attempt can start.
                owner.extracting = false;
                boolean ru = owner.russian;
                // A null value marks a finished extraction. Any other value is the error text that
                // the warning card below shows.
                if (value == null) {
                    // Only a finished extraction changes the folders, so only then is the scan redone.
                    owner.scanResult = null;
                    owner.pendingMessage = ru ? "Распаковано — ищем папки" : "Extracted — looking for the folders";
                }

                // retryAction rebuilds the screen only when screenState is 6 and the activity is
                // not finishing. In every other state only the flags and pendingMessage change.
                if (owner.screenState == 6 && !owner.isFinishing()) {
                    owner.retryAction.run();
                }
                // The card goes on top of the rebuilt screen: showScreen removes any overlay.
                if (value != null) {
                    // The card shows value as its body. The task passed after the two button
                    // labels is LicenseActionTask with id 24.
                    owner.showMessageCard("warning", -2534577, ru ? "Не удалось распаковать" : "Could not extract", value, ru ? "Закрыть" : "Close", ru ? "Помощь" : "Help", new LicenseActionTask(owner, (byte) 24), null);
                }
                break;
            }
            case 5: {
                PathInterpolator easing = LicenseActivity.STANDARD_EASING;
                TextView sv = owner.statusView;
                // statusView can be null when no status screen is built, and then the text is
                // dropped.
                if (sv != null) {
                    sv.setText(value);
                }
                break;
            }
            case 6: {
                PathInterpolator easing = LicenseActivity.STANDARD_EASING;
                // The flag is cleared before the finishing check, so it does not stay set when the
                // activity is closing.
                owner.preparingReforged = false;
                if (!owner.isFinishing()) {
                    owner.removeOverlay();
                    // Here too, null means success and launches ReforgedActivity, while a non-null
                    // value is shown in a warning card wired to LicenseActionTask 25.
                    if (value != null) {
                        boolean ru = owner.russian;
                        owner.showMessageCard("warning", -2534577, ru ? "Reforged не подготовлен" : "Reforged is not ready", value, ru ? "Закрыть" : "Close", ru ? "Помощь" : "Help", new LicenseActionTask(owner, (byte) 25), null);
                    } else {
                        owner.launchActivity("com.obtebex.zerohour.license.ReforgedActivity");
                    }
                }
                break;
            }
            case 7: {
                PathInterpolator easing = LicenseActivity.STANDARD_EASING;
                // Mode 0 is private mode. apply() writes asynchronously, so the game activity is
                // launched without waiting for the write.
                owner.getApplicationContext().getSharedPreferences("gzh_lic", 0).edit().putString("stray_ack", value).apply();
                owner.launchActivity("com.obtebex.zerohour.GeneralsZHActivity");
                break;
            }
            default: {
                PathInterpolator easing = LicenseActivity.STANDARD_EASING;
                // Every id not listed above, including negative byte values, rebuilds the main
                // screen with value.
                owner.showMain(value);
            }
        }

    }
}
