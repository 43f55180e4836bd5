/*
 * Fills its bounds with a fixed three-color radial gradient centered at 75% of the width and 15%
 * of the height, with the larger side as its radius. The shader is rebuilt only when the bounds
 * differ from lastBounds.
 */
package com.obtebex.zerohour.license;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

// ── Radial gradient background drawable ─────────────────────────────────────
public final class RadialGradientDrawable extends Drawable {
  public final Paint paint = new Paint();
  public Rect lastBounds;

  @Override
  public void draw(Canvas c) {
    Rect b = getBounds();
    if (!b.equals(lastBounds)) {
      // A copy is kept because getBounds returns the drawable's own rect, which changes in place.
      lastBounds = new Rect(b);
      float cx = b.left + b.width() * 0.75f;
      float cy = b.top + b.height() * 0.15f;
      // Example: 1080x1920 bounds give center (810, 288) and radius 1920. Past 0.85 of the radius,
      // the last color is clamped.
      float r = Math.max(b.width(), b.height()) * 1.0f;

      Shader shader =
          new RadialGradient(
              cx,
              cy,
              r,
              new int[] {0xFF242B26, 0xFF1C211E, 0xFF0F1211},
              new float[] {0f, 0.4f, 0.85f},
              Shader.TileMode.CLAMP);
      paint.setShader(shader);
    }
    c.drawRect(b, paint);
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
    return PixelFormat.OPAQUE;
  }
}
