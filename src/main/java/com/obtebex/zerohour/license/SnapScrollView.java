package com.obtebex.zerohour.license;

import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/** Horizontal scroller that snaps to whole 284dp cards. */
public final class SnapScrollView extends HorizontalScrollView {
    public final LicenseActivity activity;

    public SnapScrollView(LicenseActivity activity, LicenseActivity context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void fling(int velocityX) {
        int pitch = activity.ui.dp(284.0F);
        // With pitch 300 px and scroll 100, a rightward fling rounds 280/300 to 1 and lands at
        // 300. A leftward fling rounds -80/300 to 0.
        float scroll = getScrollX();
        // A fling moves at most one card, biased by 0.6 of the pitch in the fling direction
        smoothScrollTo(Math.max(0, Math.round((Math.signum(velocityX) * pitch * 0.6F + scroll) / pitch) * pitch), 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean base = super.onTouchEvent(event);
        // This is posted, so it runs after the up or cancel event has been fully handled.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            post(new BackgroundTask(this, (byte) 1));
        return base;
    }
}
