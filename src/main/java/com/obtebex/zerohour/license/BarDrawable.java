/*
 * Drawable that paints one filled bar over the middle 40% of its bounds' width, from the top edge
 * down by a fixed pixel height. Alpha and color filter are applied to that single paint.
 */
package com.obtebex.zerohour.license;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class BarDrawable extends Drawable {
  public final Paint paint = new Paint();
  public final int height;

  public BarDrawable(int height) {
    this.height = height;
    paint.setColor(0xfff0a830);
  }

  @Override
  public final void draw(Canvas canvas) {
    Rect bounds = getBounds();
    // For bounds starting at x = 0 and 100 px wide, the bar spans x 30 to 70, whatever the bounds'
    // height.
    canvas.drawRect(bounds.left + 0.3f * bounds.width(), bounds.top, bounds.left + 0.7f * bounds.width(), bounds.top + height, paint);
  }

  @Override
  public final void setAlpha(int alpha) {
    paint.setAlpha(alpha);
  }

  @Override
  public final void setColorFilter(ColorFilter filter) {
    paint.setColorFilter(filter);
  }

  @Override
  public final int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public final Drawable.ConstantState getConstantState() {
    return new RoundedDrawableState(this, (byte) 1);
  }
}
