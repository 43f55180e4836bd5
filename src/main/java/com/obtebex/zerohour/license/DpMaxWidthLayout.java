/*
 * Caps the layout's width at 420dp, converted to pixels through the shared metrics.
 */
package com.obtebex.zerohour.license;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A {@link LinearLayout} whose width is capped at 420dp.
 */
public final class DpMaxWidthLayout extends LinearLayout {
	public final StateHolder metrics;

	public DpMaxWidthLayout(final Activity ctx, final StateHolder metrics) {
		super(ctx);
		this.metrics = metrics;
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, final int heightMeasureSpec) {

		final int maxDp = 420;
		final int maxPx = metrics.dp(maxDp);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// This only ever narrows. If the parent offers 1200px and 420dp is 1260px, the original
		// spec passes through; wider offers become exactly the cap.
		if (width > maxPx) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxPx, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
