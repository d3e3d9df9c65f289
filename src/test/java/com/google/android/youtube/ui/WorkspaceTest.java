/*
 * Builds a Workspace with three plain screens, each tagged with a (key, title) pair, links it to a
 * TabRow, and lays it out at 480 by 800 so paging has a width to scroll by. The tests change the
 * screen through snapToScreen, tab clicks, setCurrentScreen and a dragged touch sequence. They
 * check that the current screen, the selected tab, the scroll offset and the glowing tab stay in
 * step. tabs() reads the tab views from the row's first child.
 */
package com.google.android.youtube.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The watch screen's tabs: the workspace pages through its screens and the tab row follows. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest {
  private static final int WIDTH = 480;

  private Context context;
  private Workspace workspace;
  private TabRow tabRow;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    workspace = new Workspace(context, null);
    tabRow = new TabRow(context, null);
    workspace.setTabRow(tabRow);
    for (int i = 0; i < 3; i++) {
      View screen = new View(context);
      // The pair's second value becomes the tab's text. Its first value is the key that
      // setCurrentlyPlaying matches in the glow test.
      screen.setTag(Pair.create("key" + i, "Title " + i));
      workspace.addView(screen);
    }
    // This rebuilds the tab row from the current screens; the replace test calls it again after
    // swapping a screen.
    workspace.updateTabRow();
    // The workspace must be measured and laid out before snapping, or it has no width; the test
    // below expects a scroll of 2 × 480 = 960.
    workspace.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    workspace.layout(0, 0, WIDTH, 800);
  }

  @Test
  public void tabsFollowTheScreens() {
    assertEquals(3, tabs().getChildCount());
    assertEquals("Title 1", ((TextView) tabs().getChildAt(1)).getText().toString());
    assertEquals(0, workspace.getCurrentScreen());
    assertTrue(tabs().getChildAt(0).isSelected());

    workspace.snapToScreen(2);
    assertEquals(2, workspace.getCurrentScreen());
    assertTrue(tabs().getChildAt(2).isSelected());
    assertFalse(tabs().getChildAt(0).isSelected());
    // A second of looper time lets the snap's scroll run out, and computeScroll then applies the
    // final offset of 960.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    workspace.computeScroll();
    assertEquals(2 * WIDTH, workspace.getScrollX());

    tabs().getChildAt(1).performClick();
    assertEquals(1, workspace.getCurrentScreen());

    // The value -1 is kept as the current screen and leaves no tab selected.
    workspace.setCurrentScreen(-1);
    assertEquals(-1, workspace.getCurrentScreen());
    assertFalse(tabs().getChildAt(1).isSelected());
  }

  @Test
  public void swipeGoesToTheNextScreen() {
    long down = SystemClock.uptimeMillis();
    // The drag goes down at x=400, then moves 60 px left every 20 ms (340, 280, 220, 160, 100),
    // and comes up at x=100 after 120 ms. That is 300 px leftward, which should page from screen 0
    // to screen 1.
    workspace.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 400, 100, 0));
    for (int i = 1; i <= 5; i++) {
      workspace.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i,
          MotionEvent.ACTION_MOVE, 400 - 60 * i, 100, 0));
    }
    workspace.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, 100, 100, 0));
    assertEquals(1, workspace.getCurrentScreen());
    assertTrue(tabs().getChildAt(1).isSelected());
  }

  @Test
  public void replacedScreenKeepsItsPlaceAndThePlayingTabGlows() {
    View expanded = new View(context);
    expanded.setTag(Pair.create("key1", "Expanded"));
    // The new view keeps the old one's key, and it must take the same position 1 rather than being
    // appended.
    workspace.replaceView(workspace.getChildAt(1), expanded);
    workspace.updateTabRow();
    assertSame(expanded, workspace.getChildAt(1));
    assertEquals("Expanded", ((TextView) tabs().getChildAt(1)).getText().toString());

    tabRow.setCurrentlyPlaying("key1");
    assertTrue(((GlowingText) tabs().getChildAt(1)).isGlowing());
    assertFalse(((GlowingText) tabs().getChildAt(0)).isGlowing());
  }

  /**
   * The tab row's first child is the group that holds one tab view per screen.
   */
  private ViewGroup tabs() {
    return (ViewGroup) tabRow.getChildAt(0);
  }
}
