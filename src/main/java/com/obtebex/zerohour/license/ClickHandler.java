/*
 * Serves three unrelated buttons with one listener class, picking the action from the type code
 * and casting the untyped target and extra fields to what that action needs. Type 0 copies a
 * device id to the clipboard and shows a localised toast. Type 1 opens the help bot link. Every
 * other code asks LicenseActivity to show its mod picker for a request taken from a supplier.
 */
package com.obtebex.zerohour.license;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.Toast;

public final class ClickHandler implements View.OnClickListener {
    public final byte type;
    public final Object target;
    public final Object extra;

    public ClickHandler(Object target, Object extra, byte type) {
        this.type = type;
        this.target = target;
        this.extra = extra;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        byte b = this.type;
        Object extra = this.extra;
        Object target = this.target;
        switch (b) {
            case 0:
                // Types 0 and 1 must be built with a HelpDialog target and a String extra, or
                // these casts throw ClassCastException.
                HelpDialog helpDialog = (HelpDialog) target;
                String str = (String) extra;
                Activity activity = helpDialog.activity;
                ((ClipboardManager) activity.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("device id", str));
                Toast.makeText(activity, helpDialog.russian ? "Скопировано" : "Copied", 0).show();
                return;
            case 1:
                HelpDialog helpDialog2 = (HelpDialog) target;
                String str2 = (String) extra;
                String str3 = "https://telegram.me/example_help_bot";
                // An empty id opens the bare bot link; otherwise a start parameter is appended, so
                // id 42 adds ?start=rep_42.
                if (!str2.isEmpty()) {
                    str3 = "https://telegram.me/example_help_bot".concat("?start=rep_".concat(str2));
                }
                helpDialog2.openUrl(str3);
                return;
            default:
                LicenseActivity licenseActivity = (LicenseActivity) target;
                CheckResultSupplier checkResultSupplier = (CheckResultSupplier) extra;
                PathInterpolator pathInterpolator = LicenseActivity.STANDARD_EASING;
                // The supplier is invoked only when the click happens, not when the listener is
                // built.
                licenseActivity.showModPicker((LicenseRequest) checkResultSupplier.get());
                return;
        }
    }
}
