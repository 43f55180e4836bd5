/*
 * Draws a switch-style check box from one scale factor: a track outline, a fill when checked, and
 * a square knob at one end. Android passes view states to onStateChange, which updates the checked
 * flag and asks for a redraw. draw then reads that flag to choose colours and the knob's side. One
 * Paint is reused for every shape, so each step sets its style and colour before it draws.
 */
package com.obtebex.zerohour.license;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class CheckBoxDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float scale;
    public boolean checked;

    public CheckBoxDrawable(float scale) {
        this.scale = scale;
    }

    @Override // android.graphics.drawable.Drawable
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float trackWidth = 40.0f * scale;
        float trackHeight = 24.0f * scale;
        // The 40 by 24 track is centred in the bounds rather than stretched to fill them.
        float left = bounds.centerX() - (trackWidth / 2.0f);
        float top = bounds.centerY() - (trackHeight / 2.0f);
        Paint paint = this.paint;
        paint.setStyle(Paint.Style.FILL);
        if (this.checked) {
            paint.setColor(StateHolder.withAlpha(0.3f, -1005520));
            canvas.drawRect(left, top, left + trackWidth, top + trackHeight, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1.0f, scale));
        paint.setColor(this.checked ? -1005520 : -10723495);
        // Android centres a stroke on the rectangle's edge, so insetting by half the stroke keeps
        // the whole outline inside the track.
        float halfStroke = paint.getStrokeWidth() / 2.0f;
        canvas.drawRect(left + halfStroke, top + halfStroke, (left + trackWidth) - halfStroke, (top + trackHeight) - halfStroke, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(this.checked ? -10870 : -9276050);
        float knobSize = 16.0f * scale;
        // With scale 2 the track is 80 wide and the knob 32, so the checked knob's left edge is
        // left + 80 - 8 - 32 = left + 40.
        float knobLeft = ((left + trackWidth) - (scale * 4.0f)) - knobSize;
        if (!this.checked) {
            // When unchecked, the knob sits 4 scaled units in from the track's left edge instead.
            knobLeft = left + (scale * 4.0f);
        }
        // The knob is 16 high in a 24-high track, so 4 units above leaves 24 - 16 - 4 = 4 below,
        // and the knob is vertically centred.
        float knobTop = top + (scale * 4.0f);
        canvas.drawRect(knobLeft, knobTop, knobLeft + knobSize, knobTop + knobSize, paint);
    }

    @Override // android.graphics.drawable.Drawable
    public final int getIntrinsicHeight() {
        // The intrinsic size matches the track; for example, scale 1.5 gives 60 by 36 pixels.
        return Math.round(this.scale * 24.0f);
    }

    @Override // android.graphics.drawable.Drawable
    public final int getIntrinsicWidth() {
        return Math.round(this.scale * 40.0f);
    }

    @Override // android.graphics.drawable.Drawable
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override // android.graphics.drawable.Drawable
    public final boolean isStateful() {
        // Returning true makes the framework deliver state sets to onStateChange.
        return true;
    }

    @Override // android.graphics.drawable.Drawable
    public final boolean onStateChange(int[] state) {
        boolean nowChecked = false;
        for (int attr : state) {
            // If the checked state appears anywhere in the set, the knob switches to the checked side.
            if (attr == android.R.attr.state_checked) {
                nowChecked = true;
            }
        }
        // Returning false when the flag is unchanged tells the framework that no redraw is needed.
        if (nowChecked == this.checked) {
            return false;
        }
        this.checked = nowChecked;
        invalidateSelf();
        return true;
    }

    @Override // android.graphics.drawable.Drawable
    public final void setAlpha(int i) {
        // Alpha and the colour filter are applied to the shared Paint that draw uses.
        this.paint.setAlpha(i);
    }

    @Override // android.graphics.drawable.Drawable
    public final void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }
}
