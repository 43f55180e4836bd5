/*
 * On click, either toggles a check box or dismisses a dialog, depending on the mode fixed at
 * construction.
 */
package com.obtebex.zerohour.license;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

/** Click callback: mode 0 toggles a check box, other modes dismiss a dialog. */
public final class DialogDismisser implements View.OnClickListener {
    public final byte mode;
    /**
     * Typed as KeyEvent.Callback because both View and Dialog implement it; the mode decides which
     * cast onClick applies, so the target must match the mode.
     */
    public final KeyEvent.Callback target;

    public DialogDismisser(KeyEvent.Callback target, byte mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        byte mode = this.mode;
        KeyEvent.Callback panel = this.target;
        switch (mode) {
            case 0:
                ((CheckBox) panel).toggle();
                return;
            default:
                ((Dialog) panel).dismiss();
                return;
        }
    }
}
