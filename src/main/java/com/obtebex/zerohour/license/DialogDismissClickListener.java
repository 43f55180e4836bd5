/*
 * Closes a dialog and then runs a callback given by the caller; the dialog and the callback are
 * fixed at construction.
 */
package com.obtebex.zerohour.license;

public final class DialogDismissClickListener implements android.view.View.OnClickListener {
    public final java.lang.Runnable callback;
    public final android.app.Dialog dialog;
    public final byte actionId;

    public DialogDismissClickListener(android.app.Dialog dialog, java.lang.Runnable callback, byte actionId) {
        this.actionId = actionId;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final void onClick(android.view.View view) {
        // Both branches do the same thing, so actionId does not change behaviour: dismiss always
        // comes before callback.run().
        switch (actionId) {
        case 0:
            dialog.dismiss();
            callback.run();
            return;
        default:
            dialog.dismiss();
            callback.run();
            return;
        }
    }
}
