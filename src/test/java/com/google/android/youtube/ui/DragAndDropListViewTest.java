package com.google.android.youtube.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.ytremote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A queue row dragged by its handle is dropped where the finger lets go. */
@RunWith(RobolectricTestRunner.class)
public class DragAndDropListViewTest {

  @Test
  public void dragByHandleDropsOnTargetRow() {
    final Context context = RuntimeEnvironment.getApplication();
    DragAndDropListView list = new DragAndDropListView(context, null);
    list.setAdapter(new BaseAdapter() {
      @Override public int getCount() {
        return 5;
      }

      @Override public Object getItem(int position) {
        return position;
      }

      @Override public long getItemId(int position) {
        return position;
      }

      @Override public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(context);
        row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        ImageView handle = new ImageView(context);
        handle.setId(R.id.dragger);
        row.addView(handle, new LinearLayout.LayoutParams(60, 100));
        return row;
      }
    });
    final List<int[]> drops = new ArrayList<int[]>();
    list.setDropListener(new DragAndDropListView.DropListener() {
      @Override public void drop(int from, int to) {
        drops.add(new int[] {from, to});
      }
    });
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 600);

    long down = SystemClock.uptimeMillis();
    list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 30, 50, 0));
    list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 30, 150, 0));
    list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 30, 250, 0));

    assertEquals(1, drops.size());
    assertEquals(0, drops.get(0)[0]);
    assertEquals(2, drops.get(0)[1]);
  }
}
