package com.google.android.youtube.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.ytremote.R;

/**
 * A list whose rows can be moved: a row dragged by its handle (the view {@code R.id.dragger})
 * follows the finger, and on release the {@link DropListener} hears where it went.
 */
public class DragAndDropListView extends ListView {

  /**
   * Hears that a row was moved.
   */
  public interface DropListener {
    /**
     * @param from the adapter position the row was taken from
     * @param to the adapter position of the row it was dropped on
     */
    void drop(int from, int to);
  }

  private static final int SCROLL_DURATION_MS = 100;

  private final Paint dragPaint = new Paint();
  private DropListener dropListener;
  private int dragFrom = INVALID_POSITION;
  /**
   * Picture of the dragged row, drawn where the finger holds it.
   */
  private Bitmap dragImage;
  private int dragY;
  /**
   * Distance from the row's top to the finger at the start.
   */
  private int grabOffset;

  public DragAndDropListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    dragPaint.setAlpha(0xc0);
  }

  public void setDropListener(DropListener dropListener) {
    this.dropListener = dropListener;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN && dropListener != null
        && startDrag((int) event.getX(), (int) event.getY())) {
      return true;
    }
    return super.onInterceptTouchEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (dragFrom == INVALID_POSITION) {
      return super.onTouchEvent(event);
    }
    int y = (int) event.getY();
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_MOVE:
        dragY = y;
        // Near the top or bottom edge the list scrolls along.
        int edge = getHeight() / 6;
        if (y < edge) {
          smoothScrollBy(-dragImage.getHeight() / 2, SCROLL_DURATION_MS);
        } else if (y > getHeight() - edge) {
          smoothScrollBy(dragImage.getHeight() / 2, SCROLL_DURATION_MS);
        }
        invalidate();
        break;
      case MotionEvent.ACTION_UP:
        int to = pointToPosition(getWidth() / 2, y);
        if (to == INVALID_POSITION) {
          // Above or below the rows.
          to = y < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        int from = dragFrom;
        endDrag();
        if (to != from) {
          dropListener.drop(from - getHeaderViewsCount(), to - getHeaderViewsCount());
        }
        break;
      case MotionEvent.ACTION_CANCEL:
        endDrag();
        break;
      default:
        break;
    }
    return true;
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    if (dragImage != null) {
      canvas.drawBitmap(dragImage, 0, dragY - grabOffset, dragPaint);
    }
  }

  /**
   * Starts dragging the row under the point if the point is on the row's handle.
   */
  private boolean startDrag(int x, int y) {
    int position = pointToPosition(x, y);
    if (position == INVALID_POSITION) {
      return false;
    }
    View row = getChildAt(position - getFirstVisiblePosition());
    View handle = row.findViewById(R.id.dragger);
    if (handle == null || handle.getVisibility() != VISIBLE) {
      return false;
    }
    Rect handleRect = new Rect();
    handle.getDrawingRect(handleRect);
    offsetDescendantRectToMyCoords(handle, handleRect);
    if (!handleRect.contains(x, y)) {
      return false;
    }
    dragFrom = position;
    dragImage = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
    row.draw(new Canvas(dragImage));
    grabOffset = y - row.getTop();
    dragY = y;
    invalidate();
    return true;
  }

  private void endDrag() {
    dragFrom = INVALID_POSITION;
    dragImage = null;
    invalidate();
  }
}
