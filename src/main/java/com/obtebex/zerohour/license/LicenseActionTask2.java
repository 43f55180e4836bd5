/*
 * Runs one help-dialog action chosen by mode. Mode 0 zips the logs, 1 opens the guide, 2 opens a
 * multiplayer page picked by language, 3 and 4 open support bot links, and 5 starts the log
 * viewer. Any other value closes the dialog. Every link goes through owner.openUrl.
 */
package com.obtebex.zerohour.license;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.widget.Toast;

/** Actions of the help dialog, selected by mode. */
public final class LicenseActionTask2 implements Runnable {
    public final byte mode;
    public final HelpDialog owner;

    public LicenseActionTask2(HelpDialog owner, byte mode) {
        super();
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void run() {
        byte mode = this.mode;
        HelpDialog owner = this.owner;
        switch (mode) {
        case 0:
            owner.zipLogs();
            break;
        case 1:
            owner.openUrl(HelpDialog.guideUrl(owner.activity));
            break;
        case 2:
            // The Russian locale check wins first. After that, the system language (not the app's)
            // picks the "ar" or "tr" path, and anything else gets the English path.
            String lang = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
            owner.openUrl("https://game-portal.example" + (ZeroFrontSupport.isRussianLocale(owner.activity) ? "/po-seti" : ("ar".equals(lang) ? "/ar/multiplayer" : ("tr".equals(lang) ? "/tr/cok-oyunculu" : "/en/multiplayer"))));
            break;
        case 3:
            SharedPreferences sp = LicenseGuard.getPrefs(owner.activity);
            // A report id is only offered for six hours after it was made
            String rid2 = java.lang.System.currentTimeMillis() - sp.getLong("rep_at", 0L) < 21600000L ? sp.getString("rep_id", "") : "";
            owner.openUrl("https://telegram.me/example_support_bot" + (rid2.isEmpty() ? "" : ("?start=rep_" + rid2)));
            break;
        case 4:
            owner.openUrl("https://telegram.me/example_support_bot?startapp=hq");
            break;
        case 5:
            Activity a = owner.activity;
            try {
                Intent li = new Intent();
                li.setClassName(a, "com.obtebex.zerohour.LogViewerActivity");
                a.startActivity(li);
                // The dialog is dismissed only after startActivity succeeds. On failure the toast
                // is shown and the dialog stays open.
                owner.dismiss(false);
            } catch (Throwable t) {
                android.widget.Toast.makeText(a, owner.russian ? "Журнал не открылся" : "Could not open the log", android.widget.Toast.LENGTH_SHORT).show();
            }
            break;
        default:
            try {
                // Errors from dismissing are swallowed.
                owner.dialog.dismiss();
            } catch (Throwable t) {}
            break;
        }
    }
}
