/*
 * On dismissal it marks the owning HelpDialog as dismissed, cancels its spinner animator if one
 * exists and clears HelpDialog.current only while that field still refers to this owner.
 */
package com.obtebex.zerohour.license;

public final class DismissListener implements android.content.DialogInterface.OnDismissListener {
    public final HelpDialog owner;

    public DismissListener(HelpDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss(android.content.DialogInterface dialog) {
        owner.dismissed = true;
        if (owner.spinnerAnimator != null) owner.spinnerAnimator.cancel();
        if (HelpDialog.current == owner) HelpDialog.current = null;
    }
}
