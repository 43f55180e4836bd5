/*
 * Keeps the help sheet's bottom padding clear of the navigation bar and the on-screen keyboard
 * each time window insets are applied.
 */
package com.obtebex.zerohour.license;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * Pads the owner's sheet at the bottom by the larger of the system-bar and keyboard
 * insets, plus {@code basePadding}.
 */
public final class BottomInsetsListener implements View.OnApplyWindowInsetsListener {

	public final HelpDialog owner;

	public final int basePadding;

	public BottomInsetsListener(final HelpDialog owner, final int basePadding) {
		this.owner = owner;
		this.basePadding = basePadding;
	}

	@Override
	public final WindowInsets onApplyWindowInsets(final View v, final WindowInsets insets) {

		int bottom;
		// From API 30 the keyboard and system bars are reported separately, and the larger one
		// wins; for example, bars at 48px and a keyboard at 900px give 900.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			final Insets sys = insets.getInsets(WindowInsets.Type.systemBars());
			final Insets ime = insets.getInsets(WindowInsets.Type.ime());
			bottom = Math.max(sys.bottom, ime.bottom);
		} else {
			// Older releases only offer the combined system-window bottom inset.
			bottom = insets.getSystemWindowInsetBottom();
		}

		owner.sheet.setPadding(0, owner.views.dp(8), 0, basePadding + bottom);

		// The insets are returned unconsumed.
		return insets;
	}
}
