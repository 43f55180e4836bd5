/*
 * Paints a grid of 1-pixel lines that starts at the left and top edges of the bounds and repeats
 * every spacing pixels. Alpha and the color filter both go to the one paint.
 */
package com.obtebex.zerohour.license;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Grid of 1px lines drawn at a fixed spacing. */
public final class GridDrawable extends Drawable {
  public final Paint paint = new Paint();
  public final float spacing;

  public GridDrawable(float spacing, int color) {
    this.spacing = spacing;
    paint.setColor(color);
    paint.setStrokeWidth(1f);
  }

  @Override
  public void draw(Canvas c) {
    Rect b = getBounds();
    // Each line is a filled 1px rectangle. Spacing must be positive, otherwise x never advances
    // and the loop never ends.
    for (float x = b.left; x < b.right; x += spacing) {
      c.drawRect(x, b.top, x + 1f, b.bottom, paint);
    }
    for (float y = b.top; y < b.bottom; y += spacing) {
      c.drawRect(b.left, y, b.right, y + 1f, paint);
    }
  }

  @Override
  public void setAlpha(int a) {
    paint.setAlpha(a);
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    paint.setColorFilter(cf);
  }

  @Override
  public int getOpacity() {
    // Translucent because the gaps between lines are left undrawn.
    return PixelFormat.TRANSLUCENT;
  }
}
