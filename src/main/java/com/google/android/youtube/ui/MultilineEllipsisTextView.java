/*
 * Draws plain text across several lines and puts an ellipsis after the last allowed line when the
 * text does not fit. onMeasure calls breakText, which turns the text into a list of start and end
 * index pairs and records whether an ellipsis is needed and how wide the last line is. onDraw then
 * draws each pair from the same string with the view's own Paint. The line list is rebuilt only
 * during measurement, so setText requests a new layout before redrawing.
 */
package com.google.android.youtube.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.TextView;

import java.util.ArrayList;

public class MultilineEllipsisTextView extends TextView {
  @SuppressWarnings("unused")
  private static final String LOG_TAG = MultilineEllipsisTextView.class.getCanonicalName();

  /**
   * Each pair is a start index and an end index into text, the end excluded; a newline or the
   * space a line breaks at is left out of both lines.
   */
  private ArrayList<Pair<Integer, Integer>> lines;
  /**
   * breakText runs at most this many line passes and presizes the list with this value, so it must
   * not be negative by the time the view is measured.
   */
  private int maxLines = -1;
  private Paint paint;
  private String ellipsis = "...";
  private String text;
  /**
   * Pixel width of the glyphs on the last line; onDraw starts the ellipsis at this x offset from
   * the left padding.
   */
  private float lastLineWidth;
  private boolean ellipsisRequired;

  public MultilineEllipsisTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setTextSize(getTextSize());
    paint.setTextAlign(Paint.Align.LEFT);
  }

  public MultilineEllipsisTextView(Context context, int textSizeInPixels, int color) {
    super(context);
    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setTextSize(textSizeInPixels);
    paint.setColor(color);
    paint.setTextAlign(Paint.Align.LEFT);
  }

  @Override
  public void setMaxLines(int maxLines) {
    this.maxLines = maxLines;
  }

  public void setText(String text) {
    this.text = text;
    requestLayout();
    invalidate();
  }

  @Override
  public void setTextColor(int color) {
    paint.setColor(color);
    requestLayout();
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (text != null) {
      // ascent is negative, so subtracting it gives the full line height, and the first baseline
      // lands below the top padding by the ascent's size.
      int lineAscent = (int) paint.ascent();
      float lineHeight = paint.descent() - lineAscent;

      float x = getPaddingLeft();
      float y = getPaddingTop() + (0 - lineAscent);
      for (int i = 0; i < lines.size(); i++) {
        Pair<Integer, Integer> line = lines.get(i);
        canvas.drawText(text, line.first, line.second, x, y, paint);

        if (ellipsisRequired && i == lines.size() - 1) {
          canvas.drawText(ellipsis, x + lastLineWidth, y, paint);
        }

        y += lineHeight;
        // Stops once the next baseline would be below the canvas, so lines that measurement listed
        // but the height cannot hold are not drawn.
        if (y > canvas.getHeight()) {
          break;
        }
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    breakText(width);
    int height = measureHeight(heightMeasureSpec);
    setMeasuredDimension(width, height);
  }

  private void breakText(int width) {
    if (text != null) {
      int availableWidth = width - getPaddingLeft() - getPaddingRight();
      int length = text.length();
      float[] widths = new float[length];
      paint.getTextWidths(text, widths);

      float ellipsisWidth = 0;
      if (ellipsis != null) {
        ellipsisWidth = paint.measureText(ellipsis);
      }

      lines = new ArrayList<Pair<Integer, Integer>>(maxLines);
      int start = 0;
      int lastSpace = -1;

      int width_so_far = 0;
      float line_width_so_far = 0;
      ellipsisRequired = false;
      // For example, with maxLines 2, 100 px available and a 15 px ellipsis, the first line may be
      // up to 100 px and breaks at the last space seen. The second line may be up to 85 px and is
      // cut at any character, which leaves room for the ellipsis.
      for (int i = 0; i < maxLines && width_so_far < length; i++) {
        line_width_so_far = 0;
        int line_start_index = width_so_far;
        int maxLineWidth = availableWidth;
        boolean shouldBreakAtSpace = true;
        if (i == maxLines - 1) {
          maxLineWidth -= ellipsisWidth;
          shouldBreakAtSpace = false;
        }

        while (width_so_far < length) {
          char ch = text.charAt(width_so_far);

          if (ch == '\n') {
            lines.add(Pair.create(line_start_index, width_so_far));
            width_so_far += 1;
            break;
          } else if (widths[width_so_far] + line_width_so_far >= maxLineWidth) {
            if (shouldBreakAtSpace && lastSpace >= line_start_index) {
              lines.add(Pair.create(line_start_index, lastSpace));
              width_so_far = lastSpace + 1;
            } else {
              lines.add(Pair.create(line_start_index, width_so_far));
            }
            break;
          }

          if (ch == ' ') {
            lastSpace = width_so_far;
          }

          line_width_so_far += widths[width_so_far];
          width_so_far += 1;
        }

        // Closes the final line pass. If the whole text was consumed, the rest of the text becomes
        // the last line with no ellipsis. Otherwise the text was cut and an ellipsis is flagged.
        if (i == maxLines - 1 || width_so_far == length) {
          lastLineWidth = line_width_so_far;
          if (width_so_far == length) {
            ellipsisRequired = false;
            lines.add(Pair.create(line_start_index, length));
          } else {
            ellipsisRequired = true;
          }
        }
      }
    }
  }

  private int measureHeight(int heightMeasureSpec) {
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    // Height of one line, from descent minus the negative ascent.
    int desiredHeight = (int) (paint.descent() - paint.ascent());
    if (heightMode == MeasureSpec.EXACTLY) {
      desiredHeight = heightSize;
    } else {
      // For example, a 20 px line with 3 lines and 4 px padding above and below gives 68. Under
      // AT_MOST 50 that becomes 50.
      desiredHeight *= lines != null ? lines.size() : 0;
      desiredHeight += (getPaddingTop() + getPaddingBottom());

      if (heightMode == MeasureSpec.AT_MOST) {
        desiredHeight = Math.min(desiredHeight, heightSize);
      }
    }
    return desiredHeight;
  }
}
