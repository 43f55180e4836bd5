/*
 * A Consumer whose action, and the type expected of target, are set by mode. Mode 0 expects an
 * Activity and toasts a non-null string. Mode 1 expects a Context: it clears
 * HelpDialog.zipInProgress, toasts a non-null error and rebuilds the menu of the current
 * HelpDialog if that dialog is not dismissed. Any other mode expects a boolean[] and stores the
 * Boolean in its first slot.
 */
package com.obtebex.zerohour.license;

import android.app.Activity;
import android.content.Context;
import android.view.animation.PathInterpolator;
import android.widget.Toast;

import java.util.function.Consumer;

public final class ResultHandler implements Consumer {
    public final byte mode;
    public final Object target;

	@Override
	public void accept(Object s) {
        switch (mode) {
            case 0: {
                Activity activity = (Activity)target;
                String savedPath = (String)s;
                if (savedPath != null) {
                    Toast.makeText(activity, savedPath, Toast.LENGTH_LONG).show();
                }
                break;
            }
			default: {
				boolean[] done = (boolean[])target;
                Boolean ok = (Boolean)s;
                PathInterpolator standardEasing = LicenseActivity.STANDARD_EASING;
                // A null argument throws NullPointerException when the Boolean is unboxed.
                done[0] = ok;
                break;
			}
            case 1: {
                Context ctx = (Context)target;
				String err = (String)s;
                // The flag is cleared before the null check, so it resets on success and on error
                // alike.
                HelpDialog.zipInProgress = false;
                if (err != null) {
                    Toast.makeText(ctx, err, Toast.LENGTH_LONG).show();
                }
                HelpDialog dialog = HelpDialog.current;
                if (dialog != null && !dialog.dismissed) {
                    dialog.buildMenu();
                }
                break;
            }
        }
    }

    public ResultHandler(Object target, byte mode) {
        this.mode = mode;
        this.target = target;
    }

}
