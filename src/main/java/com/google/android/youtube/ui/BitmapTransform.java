package com.google.android.youtube.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * Transformations of thumbnail bitmaps.
 */
public class BitmapTransform {

  /**
   * Corner radius as a fraction of the shorter side.
   */
  private static final float CORNER_RATIO = 0.08f;

  private BitmapTransform() {
  }

  /**
   * Returns a copy of the bitmap whose corners are cut round and left transparent.
   */
  public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float radius = Math.min(width, height) * CORNER_RATIO;
    canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
    // Only the pixels inside the rounded rectangle take the source.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(bitmap, 0, 0, paint);
    return output;
  }
}
