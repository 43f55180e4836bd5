/*
 * Caps the layout's width at a fixed pixel limit chosen by the caller.
 */
package com.obtebex.zerohour.license;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A {@link LinearLayout} whose width is capped at {@code maxWidth} pixels.
 */
public final class MaxWidthLayout extends LinearLayout {
	public final int maxWidth;

	public MaxWidthLayout(final Activity ctx, final int width) {
		super(ctx);
		maxWidth = width;
	}

	@Override
	public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

		// Wider offers become exactly maxWidth; for example, 1080 with maxWidth 800 measures at
		// 800. Equal or narrower offers keep their original spec and mode.
		if (MeasureSpec.getSize(widthMeasureSpec) > maxWidth) {
			super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
