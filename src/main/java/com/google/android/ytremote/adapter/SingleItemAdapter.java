package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * Class to display only one element.
 */
public abstract class SingleItemAdapter<T> extends BaseAdapter {
  @SuppressWarnings("unused")
  private static final String LOG_TAG = SingleItemAdapter.class.getCanonicalName();

  private final BaseAdapter parentAdapter;
  private final T item;
  private final int layoutResId;
  final Activity activity;

  /**
   * Constructs a SingleItemAdapter.
   *
   * @param activity
   *          the activity this is displayed in
   * @param parentAdapter
   *          the parent adapter to propagate adapterdataset changes
   * @param layoutResId
   *          the layout inflated for the item
   * @param item
   *          the item to display
   */
  public SingleItemAdapter(Activity activity, BaseAdapter parentAdapter, int layoutResId, T item) {
    this.activity = activity;
    this.layoutResId = layoutResId;
    this.parentAdapter = parentAdapter;
    this.item = item;
  }

  @Override
  public int getCount() {
    // A null item makes the adapter empty rather than showing a blank row.
    return item != null ? 1 : 0;
  }

  public T getItem() {
    return item;
  }

  @Override
  public Object getItem(int position) {
    return (position < getCount()) ? item : null;
  }

  @Override
  public long getItemId(int position) {
    // The single row always has id 0. Positions past it get -1.
    return (position < getCount()) ? 0 : -1;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View result;
    // Positions past the single row yield a null view.
    if (position >= getCount()) {
      result = null;
    } else {
      LinearLayout entityView;
      // The row is a LinearLayout wrapping the inflated layout. A recycled convertView is assumed
      // to be such a wrapper.
      if (convertView == null) {
        entityView = new LinearLayout(activity);
        activity.getLayoutInflater().inflate(layoutResId, entityView);
      } else {
        entityView = (LinearLayout) convertView;
      }
      result = getView(entityView);
    }
    return result;
  }

  /**
   * Returns the view for the given item.
   *
   * @param view
   *          the view to be populated with the passed item
   * @return the populated view
   */
  public abstract View getView(View view);

  @Override
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
    // Propagated so that an enclosing adapter refreshes too.
    if (parentAdapter != null) {
      parentAdapter.notifyDataSetChanged();
    }
  }
}
