/*
 * Builds a new rounded-rectangle background on every get() call, choosing fill, stroke and corner
 * radius by the style id. Any id outside 0 to 6 gets the same look as style 3.
 */
package com.obtebex.zerohour.license;

import java.util.function.Supplier;

/**
 * Supplies one of several preset {@link RoundedRectDrawable}s, picked by {@link #styleId} in
 * {@link #get()}; sizes are converted from dp by the activity's {@code ui}.
 */
public final class StyleSupplier implements Supplier<RoundedRectDrawable> {
	public final byte styleId;
	public final LicenseActivity activity;

	public StyleSupplier(final LicenseActivity activity, final byte styleId) {
		this.styleId = styleId;
		this.activity = activity;
	}

	@Override
	public final RoundedRectDrawable get() {

		final LicenseActivity activity = this.activity;

		// Cases 0 and 4 produce identical drawables, as do case 3 and the default branch.
		switch (styleId) {
			case 0:
				return new RoundedRectDrawable(-14933730, 0, 0.0F, activity.ui.dp(14.0F), 0);

			case 1:
				// Stroke widths go through Math.max(1, …), so a 1dp border is never thinner than
				// one pixel on low-density screens.
				return new RoundedRectDrawable(0, -13354186, Math.max(1, activity.ui.dp(1.0F)), 0.0F, 2);

			case 2:
				return new RoundedRectDrawable(-14933730, -13354186, Math.max(1, activity.ui.dp(1.0F)), 0.0F, 2);

			case 3:
				return new RoundedRectDrawable(-15328744, 0, 0.0F, activity.ui.dp(14.0F), 0);

			case 4:
				return new RoundedRectDrawable(-14933730, 0, 0.0F, activity.ui.dp(14.0F), 0);

			case 5:
				return new RoundedRectDrawable(-14410738, -12767726, Math.max(1, activity.ui.dp(1.0F)), activity.ui.dp(8.0F), 0);

			case 6:
				return new RoundedRectDrawable(-12767726, -1005520, Math.max(1, activity.ui.dp(1.0F)), activity.ui.dp(8.0F), 0);

			default:
				return new RoundedRectDrawable(-15328744, 0, 0.0F, activity.ui.dp(14.0F), 0);
		}
	}
}
