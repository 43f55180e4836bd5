package com.obtebex.zerohour.license;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

// ── Vertical linear gradient drawable ───────────────────────────────────────
public final class LinearGradientDrawable extends Drawable {

  public final Paint paint = new Paint();
  public final int[] colors;
  public final float[] positions;
  /**
   * -1 never equals a real height, so the first draw always builds the shader.
   */
  public int lastHeight = -1;

  /**
   * The arrays are kept, not copied. Positions must match colors in length, or be null for evenly
   * spaced stops.
   */
  public LinearGradientDrawable(int[] colors, float[] positions) {
    this.colors = colors;
    this.positions = positions;
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    // Rebuild the shader only when the height changes, or the bounds moved (onBoundsChange).
    if (bounds.height() != lastHeight) {
      lastHeight = bounds.height();
      paint.setShader(
          new LinearGradient(
              0,
              bounds.top,
              0,
              bounds.bottom,
              colors,
              positions,
              Shader.TileMode.CLAMP));
    }
    canvas.drawRect(bounds, paint);
  }

  @Override
  protected void onBoundsChange(Rect bounds) {
    // The shader holds the old top and bottom, so a move at the same height needs a new one.
    lastHeight = -1;
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    paint.setColorFilter(cf);
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
