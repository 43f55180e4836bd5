/*
 * Adapts a check box change listener to a Consumer, handing it the new checked state as a boxed
 * Boolean on every change.
 */
package com.obtebex.zerohour.license;

import android.widget.CompoundButton;

import java.util.function.Consumer;

/** Forwards the checked state to a consumer. */
public final class CheckListener implements CompoundButton.OnCheckedChangeListener {
    public final Consumer callback;

    public CheckListener(Consumer callback) {
        this.callback = callback;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        callback.accept(Boolean.valueOf(checked));
    }
}
