package com.google.android.youtube.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal pager. Its children lie side by side, each as wide as the workspace, and one of
 * them, the current screen, is shown. A swipe or fling moves to a neighbouring screen. Each child
 * is tagged with a {@code Pair<String, String>} of its key and title, which the {@link TabRow}
 * shows as a tab.
 */
public class Workspace extends ViewGroup {

  /**
   * Fling speed, in pixels per second, beyond which a swipe goes to the neighbouring screen
   * however short it was.
   */
  private static final int SNAP_VELOCITY = 600;

  private static final int MAX_SNAP_DURATION_MS = 400;

  private final Scroller scroller;
  private final int touchSlop;
  private VelocityTracker velocityTracker;
  private TabRow tabRow;
  /**
   * -1 when there is no current screen.
   */
  private int currentScreen = -1;
  private boolean dragging;
  private float lastMotionX;
  private float downX;
  private float downY;

  public Workspace(Context context, AttributeSet attrs) {
    super(context, attrs);
    scroller = new Scroller(context);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  public void setTabRow(TabRow tabRow) {
    this.tabRow = tabRow;
    tabRow.setWorkspace(this);
  }

  public int getCurrentScreen() {
    return currentScreen;
  }

  /**
   * Shows the screen at once; -1 for none.
   */
  public void setCurrentScreen(int screen) {
    scroller.forceFinished(true);
    currentScreen = Math.max(-1, Math.min(screen, getChildCount() - 1));
    scrollTo(Math.max(currentScreen, 0) * getWidth(), 0);
    focusTab(false);
  }

  /**
   * Scrolls to the screen. An index outside the children is ignored.
   */
  public void snapToScreen(int screen) {
    if (screen < 0 || screen >= getChildCount()) {
      return;
    }
    currentScreen = screen;
    int dx = screen * getWidth() - getScrollX();
    scroller.startScroll(getScrollX(), 0, dx, 0,
        getWidth() > 0 ? MAX_SNAP_DURATION_MS * Math.abs(dx) / getWidth() : 0);
    invalidate();
    focusTab(true);
  }

  /**
   * Puts the new view in the old one's place; with an old view that is no child, the new one is
   * appended.
   */
  public void replaceView(View oldView, View newView) {
    int index = indexOfChild(oldView);
    super.removeView(oldView);
    addView(newView, index);
  }

  /**
   * A child removed before the current screen keeps the same child in front.
   */
  @Override
  public void removeView(View view) {
    int index = indexOfChild(view);
    if (index >= 0 && index < currentScreen) {
      currentScreen--;
      scrollTo(currentScreen * getWidth(), 0);
    }
    super.removeView(view);
  }

  /**
   * Shows one tab per child, read from the children's tags, and focuses the current screen's tab.
   */
  @SuppressWarnings("unchecked")
  public void updateTabRow() {
    int count = getChildCount();
    currentScreen = Math.max(count > 0 ? 0 : -1, Math.min(currentScreen, count - 1));
    if (tabRow != null) {
      List<Pair<String, String>> tabs = new ArrayList<Pair<String, String>>(count);
      for (int i = 0; i < count; i++) {
        tabs.add((Pair<String, String>) getChildAt(i).getTag());
      }
      tabRow.setTabs(tabs);
      tabRow.focusTab(currentScreen, false);
    }
  }

  @Override
  public void computeScroll() {
    if (scroller.computeScrollOffset()) {
      scrollTo(scroller.getCurrX(), scroller.getCurrY());
      postInvalidate();
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    track(event);
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getX();
        downY = event.getY();
        lastMotionX = downX;
        // A touch during a snap catches the scrolling screens.
        dragging = !scroller.isFinished();
        scroller.forceFinished(true);
        break;
      case MotionEvent.ACTION_MOVE:
        startDragIfHorizontal(event);
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        endDrag(event.getActionMasked() == MotionEvent.ACTION_UP);
        break;
      default:
        break;
    }
    return dragging;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    track(event);
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getX();
        downY = event.getY();
        lastMotionX = downX;
        break;
      case MotionEvent.ACTION_MOVE:
        startDragIfHorizontal(event);
        if (dragging) {
          int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
          int x = getScrollX() + (int) (lastMotionX - event.getX());
          scrollTo(Math.max(0, Math.min(x, maxScroll)), 0);
          lastMotionX = event.getX();
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        endDrag(event.getActionMasked() == MotionEvent.ACTION_UP);
        break;
      default:
        break;
    }
    return true;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int width = r - l;
    for (int i = 0; i < getChildCount(); i++) {
      getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
    }
    // Children added or removed, or a new size, keep the current screen in view.
    if (!dragging && scroller.isFinished()) {
      scrollTo(Math.max(currentScreen, 0) * width, 0);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
    int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
    for (int i = 0; i < getChildCount(); i++) {
      getChildAt(i).measure(width, height);
    }
  }

  private void endDrag(boolean release) {
    if (dragging && getWidth() > 0) {
      int screen = (getScrollX() + getWidth() / 2) / getWidth();
      if (release) {
        velocityTracker.computeCurrentVelocity(1000);
        float velocity = velocityTracker.getXVelocity();
        if (velocity > SNAP_VELOCITY && currentScreen > 0) {
          screen = currentScreen - 1;
        } else if (velocity < -SNAP_VELOCITY && currentScreen < getChildCount() - 1) {
          screen = currentScreen + 1;
        }
      }
      snapToScreen(Math.min(screen, getChildCount() - 1));
    }
    dragging = false;
    if (velocityTracker != null) {
      velocityTracker.recycle();
      velocityTracker = null;
    }
  }

  private void focusTab(boolean animate) {
    if (tabRow != null) {
      tabRow.focusTab(currentScreen, animate);
    }
  }

  /**
   * A move counts as a swipe once it goes further sideways than the touch slop and than it goes
   * up or down, so the lists inside keep their vertical scrolling.
   */
  private void startDragIfHorizontal(MotionEvent event) {
    float dx = Math.abs(event.getX() - downX);
    if (!dragging && dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
      dragging = true;
      lastMotionX = event.getX();
    }
  }

  private void track(MotionEvent event) {
    if (velocityTracker == null) {
      velocityTracker = VelocityTracker.obtain();
    }
    velocityTracker.addMovement(event);
  }
}
