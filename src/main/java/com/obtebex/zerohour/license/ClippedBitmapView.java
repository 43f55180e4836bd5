/*
 * Draws a bitmap scaled to cover the whole view and shifted by a focus point, clipped to a shape
 * whose top-left and bottom-right corners are cut diagonally. setBitmap stores the bitmap and
 * focus, puts a clamped BitmapShader on the paint and requests a redraw. onDraw rebuilds the
 * shader matrix from the current view size on every pass.
 */
package com.obtebex.zerohour.license;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

/** View that draws a bitmap center-cropped around a focus point, with the
 * top-left and bottom-right corners cut off diagonally. */
public final class ClippedBitmapView extends View {
  public final float cornerTop;
  public final float cornerBottom;
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  public final Matrix matrix = new Matrix();
  public Bitmap bitmap;
  public float focusX = 0.5f, focusY = 0.5f;

  public ClippedBitmapView(LicenseActivity ctx, float cornerTop, float cornerBottom) {
    super(ctx);
    this.cornerTop = cornerTop;
    this.cornerBottom = cornerBottom;
  }

  public void setBitmap(Bitmap b, float fx, float fy) {
    this.bitmap = b;
    this.focusX = fx;
    this.focusY = fy;
    paint.setShader(
        b == null ? null : new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    invalidate();
  }

  @Override
  public void onDraw(Canvas canvas) {
    if (bitmap == null) return;
    float vw = getWidth(), vh = getHeight();
    // The larger ratio makes the image cover both dimensions. Example: a 200x100 view with a
    // 100x100 bitmap gives scale 2, so the image is 200x200.
    float scale = Math.max(vw / bitmap.getWidth(), vh / bitmap.getHeight());
    matrix.setScale(scale, scale);
    // The overflow is zero or negative, so focus 0 keeps the left or top edge and 1 keeps the
    // right or bottom edge; in the example, dy = (100 - 200) * 0.5 = -50.
    float dx = (vw - bitmap.getWidth() * scale) * focusX;
    float dy = (vh - bitmap.getHeight() * scale) * focusY;
    matrix.postTranslate(dx, dy);
    // Relies on setBitmap having installed a shader for the current bitmap.
    paint.getShader().setLocalMatrix(matrix);

    Path p = new Path();
    // cornerTop and cornerBottom are the leg lengths, in pixels, of the two diagonal cuts.
    p.moveTo(cornerTop, 0);
    p.lineTo(vw, 0);
    p.lineTo(vw, vh - cornerBottom);
    p.lineTo(vw - cornerBottom, vh);
    p.lineTo(0, vh);
    p.lineTo(0, cornerTop);
    p.close();
    canvas.drawPath(p, paint);
  }
}
