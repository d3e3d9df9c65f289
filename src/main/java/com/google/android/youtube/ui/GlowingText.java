/*
 * Draws a TextView's text with an optional red glow. While glowing, onDraw skips the normal
 * TextView drawing and paints the text itself, first five times in red with growing SOLID blur and
 * then once unblurred on top. The unblurred pass is white when selected, pressed or focused and
 * grey otherwise. setGlowing only stores the flag, so a change takes effect on the next draw.
 */
package com.google.android.youtube.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.android.ytremote.R;

/**
 * A piece of text which "glows" when set to glowing.
 */
public final class GlowingText extends TextView {
  private final Paint paint = new Paint();
  private final Rect clip = new Rect();

  private boolean glowing;

  private static final BlurMaskFilter[] BLUR_FILTERS = new BlurMaskFilter[5];

  static {
    for (int i = 0; i < BLUR_FILTERS.length; ++i) {
      // Blur radii are 2i + 1, giving 1, 3, 5, 7 and 9 for i = 0 to 4.
      BLUR_FILTERS[i] = new BlurMaskFilter((2 * i) + 1, BlurMaskFilter.Blur.SOLID);
    }
  }

  public GlowingText(Context context) {
    super(context);
    init(context);
  }

  public GlowingText(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void init(Context context) {
    Resources resources = context.getResources();
    setTextColor(context.getResources().getColorStateList(R.color.tab_text));
    paint.setAntiAlias(true);
    paint.setTextAlign(Paint.Align.LEFT);
    setBackgroundDrawable(null);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (!isGlowing()) {
      super.onDraw(canvas);
    } else {
      String text = getText().toString();
      canvas.getClipBounds(clip);

      // x = 0 together with the LEFT alignment set in init places the text at the view's left
      // edge; y uses the TextView's baseline.
      int x = 0;
      int y = getBaseline();

      paint.setTextSize(getTextSize());

      if (isGlowing()) {
        // Draw the text repeatedly with increasing amounts of blur to create the glow.
        paint.setColor(0xFFC14242);
        for (BlurMaskFilter blurFilter : BLUR_FILTERS) {
          paint.setMaskFilter(blurFilter);
          canvas.drawText(text, x, y, paint);
        }
      }

      // Finally draw the actual text
      paint.setMaskFilter(null);
      if (isSelected() || isPressed() || isFocused()) {
        paint.setColor(getResources().getColor(R.color.white));
      } else {
        paint.setColor(getResources().getColor(R.color.grey_text));
      }
      canvas.drawText(text, x, y, paint);
    }
  }

  /**
   * Stores the flag only; the new look appears on the next draw.
   */
  public void setGlowing(boolean glowing) {
    this.glowing = glowing;
  }

  public boolean isGlowing() {
    return glowing;
  }
}
