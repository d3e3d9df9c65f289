package com.google.android.youtube.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

import com.google.android.ytremote.R;

/**
 * A button whose text glows when focused, selected or pressed. The text is
 * centered by default and the background is black
 * @see com.google.android.youtube.ui.GlowingText
 */
public final class GlowingButton extends Button {

  private final Paint paint = new Paint();
  private final Rect clip = new Rect();
  private final Align alignment;

  /**
   * Five shared solid blurs with radii 1, 3, 5, 7 and 9, stacked to build the glow.
   */
  private static final BlurMaskFilter[] BLUR_FILTERS = new BlurMaskFilter[5];

  static {
    for (int i = 0; i < BLUR_FILTERS.length; ++i) {
      BLUR_FILTERS[i] = new BlurMaskFilter((2 * i) + 1, BlurMaskFilter.Blur.SOLID);
    }
  }

  public GlowingButton(Context context) {
    super(context);
    this.alignment = Align.CENTER;
    init(context);
  }

  public GlowingButton(Context context, Align alignment) {
    super(context);
    this.alignment = alignment;
    init(context);
  }

  public GlowingButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.alignment = Align.CENTER;
    init(context);
  }

  private void init(Context context) {
    Resources resources = context.getResources();
    setTextColor(context.getResources().getColorStateList(R.color.header_text));
    paint.setAntiAlias(true);
    paint.setTextAlign(alignment);
    setBackgroundResource(R.drawable.black);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The normal text is drawn first; the glow layers and the white text are drawn over it.
    super.onDraw(canvas);

    // Only draw the glow when selected, focused, or pressed
    if (isFocused() || isSelected() || isPressed()) {
      String text = getText().toString();
      canvas.getClipBounds(clip);

      paint.setTextSize(getTextSize());

      // Draw the text repeatedly with increasing amounts of blur to create the glow.
      paint.setColor(0xFFC14242);
      // With CENTER the paint anchors at the clip midpoint. With LEFT it adds the left padding.
      // With RIGHT, x anchors at the clip right edge less the right padding.
      int x = clip.left;
      if (alignment == Paint.Align.CENTER) {
        x += clip.width() / 2;
      } else if (alignment == Paint.Align.LEFT) {
        x += getTotalPaddingLeft();
      } else if (alignment == Paint.Align.RIGHT) {
        x = clip.right - getTotalPaddingRight();
      }

      // Uses the view's own baseline so the glow lines up with the text drawn by super.
      int y = getBaseline();
      for (BlurMaskFilter blurFilter : BLUR_FILTERS) {
        paint.setMaskFilter(blurFilter);
        canvas.drawText(text, x, y, paint);
      }

      // Finally draw the actual text
      paint.setMaskFilter(null);
      paint.setColor(Color.WHITE);
      canvas.drawText(text, x, y, paint);
    }
  }
}
