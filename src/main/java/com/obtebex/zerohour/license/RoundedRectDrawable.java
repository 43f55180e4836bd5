/*
 * Draws a rectangle whose corners are cut by straight diagonals, with an optional bottom shadow
 * band and an optional stroke, and reports the same shape as its outline. buildPath supplies the
 * geometry to both draw and getOutline. setAlpha scales each paint's own color alpha. When thumb
 * sizes are set, the drawable becomes stateful and its intrinsic size follows the checked state.
 * getConstantState hands out copies through RoundedDrawableState.
 */
package com.obtebex.zerohour.license;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;

public final class RoundedRectDrawable extends Drawable {
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int fillColor;
    public final int strokeColor;
    public final float strokeWidth;
    public final float mRadius;
    public final int style;

    public RoundedRectDrawable(int fillColor, int strokeColor, float strokeWidth, float radius, int style) {
        super();
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.fillPaint.setColor(fillColor);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setColor(strokeColor);
        this.strokePaint.setStrokeWidth(strokeWidth);
        this.strokePaint.setStrokeJoin(Paint.Join.MITER);
        // With a zero stroke color, the stored width is 0, so draw skips the stroke even though
        // the paint was given the passed width.
        this.strokeWidth = strokeColor == 0 ? 0f : strokeWidth;
        this.mRadius = radius;
        this.style = style;
    }
    public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public float shadowHeight;

    public int shadowColor;

    /** Style 0 cuts the top-left and bottom-right corners, style 1 the two top corners; otherwise a plain rectangle. */
    public final Path buildPath(float left, float top, float right, float bottom, float radius) {
        Path path = new Path();
        // The radius is clamped to between 0 and half the shorter side. For example, 100x40 bounds
        // with radius 30 give r = 20, and a negative radius gives 0, which falls through to a
        // plain rectangle.
        float r = Math.max(0f, Math.min(radius, Math.min(right - left, bottom - top) / 2f));
        if (this.style == 0 && r > 0f) {
            path.moveTo(left + r, top);
            path.lineTo(right, top);
            path.lineTo(right, bottom - r);
            path.lineTo(right - r, bottom);
            path.lineTo(left, bottom);
            path.lineTo(left, top + r);
        } else if (this.style == 1 && r > 0f) {
            path.moveTo(left + r, top);
            path.lineTo(right - r, top);
            path.lineTo(right, top + r);
            path.lineTo(right, bottom);
            path.lineTo(left, bottom);
            path.lineTo(left, top + r);
        } else {
            path.addRect(left, top, right, bottom, Path.Direction.CW);
        }
        // Closing joins the last point back to (left + r, top), which draws the top-left cut in
        // both styles.
        path.close();
        return path;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) return;
        Path path = buildPath(bounds.left, bounds.top, bounds.right, bounds.bottom, mRadius);
        // fillColor >>> 24 is the color's alpha byte, so a fully transparent fill is not drawn.
        if ((this.fillColor >>> 24) > 0) canvas.drawPath(path, this.fillPaint);
        if (this.shadowHeight > 0f) {
            // The shadow is the bottom shadowHeight pixels of the bounds intersected with the
            // shape, so it follows a cut bottom-right corner.
            Path bandClip = new Path();
            bandClip.addRect(bounds.left, bounds.bottom - this.shadowHeight, bounds.right, bounds.bottom, Path.Direction.CW);
            bandClip.op(path, Path.Op.INTERSECT);
            canvas.drawPath(bandClip, this.shadowPaint);
        }
        if (this.strokeWidth > 0f) {
            // A stroke is centered on its path, so insetting by half the width keeps the whole
            // line inside the bounds.
            float inset = this.strokeWidth / 2f;
            // For example, strokeWidth 4 gives inset 2, and radius 10 becomes 10 - 1.172 = 8.828
            // for the inner path.
            Path strokeRing = buildPath(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset, mRadius - (0.586f * inset));
            canvas.drawPath(strokeRing, this.strokePaint);
        }
    }

    public int mAlpha = 255;

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        // Worked example: a fill alpha of 0x80 (128) with alpha 128 gives 128 * 128 / 255 = 64
        // after integer division. With alpha 255 it stays 128.
        fillPaint.setAlpha((fillColor >>> 24) * alpha / 255);
        strokePaint.setAlpha((strokeColor >>> 24) * alpha / 255);
        // The shadow alpha is taken from shadowColor, so shadowColor must be set before setAlpha
        // is called.
        shadowPaint.setAlpha((shadowColor >>> 24) * alpha / 255);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) { fillPaint.setColorFilter(cf); strokePaint.setColorFilter(cf); shadowPaint.setColorFilter(cf); }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getAlpha() {
        return mAlpha;
    }

    /**
     * -1 reports no intrinsic size while the drawable is not stateful.
     */
    public int intrinsicWidth = -1;

    public int intrinsicHeight = -1;

    @Override
    public void getOutline(Outline outline) {
        Rect b = getBounds();
        Path path = buildPath(b.left, b.top, b.right, b.bottom, mRadius);
        // From API 30 the outline accepts any path. Older versions use setConvexPath.
        if (Build.VERSION.SDK_INT >= 30) outline.setPath(path); else
        outline.setConvexPath(path);
    }

    /**
     * Sizes for a switch thumb: when either is set, the drawable is square and its size follows
     * the checked state.
     */
    public int uncheckedSize;

    public int checkedSize;

    private boolean checked;

    @Override
    public boolean isStateful() {
        return uncheckedSize > 0 || checkedSize > 0;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean on = false;
        for (int s : state) if (s == android.R.attr.state_checked) on = true;
        // An unchanged checked state triggers no redraw or relayout.
        if (on == checked) return false;
        checked = on;
        invalidateSelf();
        return isStateful();
    }

    @Override
    public int getIntrinsicWidth() {
        // For example, with unchecked 20 and checked 24 this returns 24 while checked. If only one
        // size is set, the other state reports 0.
        if (isStateful()) return checked ? checkedSize : uncheckedSize;
        return intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        if (isStateful()) return checked ? checkedSize : uncheckedSize;
        return intrinsicHeight;
    }

    @Override
    public ConstantState getConstantState() {
        return new RoundedDrawableState(this, (byte)0);
    }
}
