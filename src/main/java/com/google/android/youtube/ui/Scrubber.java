/*
 * Seek bar overlay that draws a background bar, a played portion, a draggable thumb bitmap and the
 * elapsed and total times. onLayout sizes the bars from the pixel bounds of a sample time string,
 * and update maps currentTime over totalTime onto the played bar and the thumb position. A touch
 * that lands on the thumb starts a drag. Each move clamps the thumb and recomputes the time from
 * its centre, and lifting the finger reports that time through PlayerControlsListener.onSeekTo.
 * Nothing is drawn while hidden is set.
 */
package com.google.android.youtube.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.ytremote.R;
import com.google.android.ytremote.logic.PlayerControlsListener;
import com.google.android.ytremote.util.Preconditions;

import java.util.Formatter;
import java.util.Locale;

/**
 * Seek bar overlay showing elapsed and total time with a draggable scrubber.
 */
public class Scrubber extends ViewGroup {

  private static final String LOG_TAG = Scrubber.class.getCanonicalName();
  private long currentTime;
  private boolean hidden = true;
  private final int paddingTop;
  private PlayerControlsListener listener;
  /**
   * Thumb bitmap currently drawn. It is rescaled from the untouched scrubberResource whenever the
   * measured height changes, so scaling never compounds.
   */
  private Bitmap scrubber;
  private final Bitmap scrubberResource;
  /**
   * Horizontal offset between the finger and the thumb's left edge at touch-down, so the thumb
   * does not jump under the finger while dragging.
   */
  private int scrubberCorrection;
  private int scrubberLeft;
  private int scrubberTop;
  private boolean scrubbing;
  private long totalTime;
  private final Paint bgPaint;
  private final Paint fgPaint;
  private final Paint timePaint;
  private final Rect timeBounds;
  private final Rect timeBar;
  private final Rect playedBar;
  private final Rect fullBar;
  private final Formatter formatter;
  private final StringBuilder stringBuilder;

  public Scrubber(Activity activity, PlayerControlsListener listener) {
    super(activity);
    this.listener = Preconditions.checkNotNull(listener);
    fullBar = new Rect();
    timeBar = new Rect();
    playedBar = new Rect();
    bgPaint = new Paint();
    bgPaint.setColor(0x33ffffff);
    fgPaint = new Paint();
    fgPaint.setColor(0x44ff0000);
    timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    timePaint.setColor(-1);
    timePaint.setTypeface(Typeface.DEFAULT_BOLD);
    timePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.scrubber_font_size));
    timePaint.setTextAlign(Paint.Align.LEFT);
    timeBounds = new Rect();
    stringBuilder = new StringBuilder();
    formatter = new Formatter(stringBuilder, Locale.getDefault());
    scrubberResource = BitmapFactory.decodeResource(getResources(), R.drawable.player_scrubber);
    scrubber = scrubberResource;
    paddingTop = getResources().getDimensionPixelSize(R.dimen.scrubber_padding_top);
    setWillNotDraw(false);
  }

  @Override
  public void draw(Canvas canvas) {
    if (!hidden) {
      super.draw(canvas);
      canvas.drawRect(fullBar, bgPaint);
      canvas.drawRect(timeBar, bgPaint);
      canvas.drawRect(playedBar, fgPaint);
      canvas.drawBitmap(scrubber, scrubberLeft, scrubberTop, null);
      // Elapsed time sits at the left of the bar and total time just right of timeBar. timeBar is
      // inset by the width of a sample time string on each side, leaving room for both labels.
      canvas.drawText(stringForTime(currentTime), 11, fullBar.bottom - 2, timePaint);
      canvas.drawText(stringForTime(totalTime), timeBar.right + 2, fullBar.bottom - 2, timePaint);
    }
  }

  public void install(ViewGroup controls) {
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    controls.addView(this, params);
  }

  public boolean isHidden() {
    return hidden;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int x = (int) event.getX();
    int y = (int) event.getY();
    // Computed before this event moves the thumb, so ACTION_UP seeks to where the last ACTION_MOVE
    // left the thumb.
    long progress = getScrubberTime();

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        if (inScrubber(x, y)) {
          scrubbing = true;
          // Dragging starts only when the press lands strictly inside the thumb bitmap; presses
          // elsewhere are consumed but ignored.
          scrubberCorrection = x - scrubberLeft;
        }
        break;

      case MotionEvent.ACTION_MOVE:
        if (scrubbing) {
          scrubberLeft = x - scrubberCorrection;
          clampScrubber();
          currentTime = getScrubberTime();
          invalidate();
        }
        break;

      case MotionEvent.ACTION_UP:
        if (scrubbing) {
          currentTime = progress;
          if (listener != null) {
            listener.onSeekTo(progress);
          }
          // update runs while scrubbing is still true, so the thumb stays where it was dropped
          // instead of snapping to the computed played position.
          update();
          scrubbing = false;
        }
        break;
    }

    return true;
  }

  void hide() {
    hidden = true;
    invalidate();
  }

  void update() {
    playedBar.set(timeBar);
    if (totalTime > 0) {
      // For example, a 200 px bar with 30000 of 120000 elapsed ends the played bar 50 px from its
      // left edge. With totalTime 0, nothing is shown as played.
      playedBar.right = (int) (playedBar.left + timeBar.width() * currentTime / totalTime);
    } else {
      playedBar.right = timeBar.left;
    }

    if (!scrubbing) {
      // Centres the thumb on the end of the played bar, except during a drag, when the finger owns
      // its position.
      scrubberLeft = playedBar.right - scrubber.getWidth() / 2;
    }
  }

  private void clampScrubber() {
    int pad = scrubber.getWidth() / 2;
    // Keeps the thumb's centre within timeBar. The left edge may therefore run half a thumb width
    // past either end of the bar.
    int max = timeBar.right - pad;
    int min = timeBar.left - pad;
    scrubberLeft = Math.min(max, Math.max(min, scrubberLeft));
  }

  private long getScrubberTime() {
    // For example, a thumb centre 100 px into a 200 px bar with totalTime 120000 gives 60000.
    return (scrubberLeft + scrubber.getWidth() / 2 - timeBar.left) * totalTime / timeBar.width();
  }

  private boolean inScrubber(float x, float y) {
    int right = scrubberLeft + scrubber.getWidth();
    int bottom = scrubberTop + scrubber.getHeight();
    return scrubberLeft < x && x < right && scrubberTop < y && y < bottom;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    if (changed) {
      int width = getMeasuredWidth();
      int height = getMeasuredHeight() - paddingTop;

      // The bar height and insets come from the pixel bounds of "0:00:00" plus 4 px, so the bars
      // grow with the font size.
      timePaint.getTextBounds("0:00:00", 0, 7, timeBounds);
      timeBounds.bottom += 4;

      fullBar.set(7, height - timeBounds.height(), width - 7, height);
      timeBar.set(timeBounds.right, height - timeBounds.height(), width - timeBounds.right, height);

      // Bottom-aligns the thumb with the bars.
      scrubberTop = fullBar.bottom - scrubber.getHeight();

      update();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    measureChildren(widthMeasureSpec, heightMeasureSpec);

    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    if (heightMode == MeasureSpec.EXACTLY) {
      // The thumb height tracks the exact height given minus paddingTop.
      int h = MeasureSpec.getSize(heightMeasureSpec) - paddingTop;
      if (scrubber.getHeight() != h) {
        // Scale scrubber bitmap whenever height of scrubber view changes. Bitmap is the same ratio,
        // so scale dimensions proportionately.
        int w = scrubberResource.getWidth() * h / scrubberResource.getHeight();
        scrubber = Bitmap.createScaledBitmap(scrubberResource, w, h, true);
      }
    }
  }

  private String stringForTime(long timeMillis) {
    int totalSeconds = (int) (timeMillis / 1000);
    int seconds = totalSeconds % 60;
    int minutes = (totalSeconds / 60) % 60;
    long hours = totalSeconds / 3600;
    // The builder is shared with formatter and is cleared before each call. For example, 3725000
    // ms gives "1:02:05" and 65000 ms gives "01:05".
    stringBuilder.delete(0, stringBuilder.length());
    if (hours > 0) {
      return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
    } else {
      return formatter.format("%02d:%02d", minutes, seconds).toString();
    }
  }

  public void setCurrentTime(long currentTime) {
    // Clamped to totalTime, so setTotalTime must come first. With totalTime still 0, any positive
    // time becomes 0.
    this.currentTime = Math.min(currentTime, totalTime);
  }

  public void setTotalTime(long totalTime) {
    this.totalTime = totalTime;
  }

  /**
   * Recomputes the bars and thumb from the current times and redraws; the thumb is left alone
   * while a drag is in progress.
   */
  public void refresh() {
    update();
    invalidate();
  }

  public void show() {
    hidden = false;
    update();
    invalidate();
  }

}
