package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.google.android.ytremote.R;
import com.google.android.ytremote.util.Nullable;

import java.util.List;

/**
 * Adapter for a section of list items, limited to a maximum number of displayed items.
 */
public abstract class SectionAdapter<T> extends BaseAdapter {
  protected final Activity activity;
  private final BaseAdapter parentAdapter;
  private final int layoutResId;
  private List<T> items;
  /**
   * Caps the number of displayed rows. The shorter constructor passes Integer.MAX_VALUE, meaning
   * no cap.
   */
  private final int maxSize;
  private int displayedItemCount;

  public SectionAdapter(Activity activity, @Nullable BaseAdapter parentAdapter, int layoutResId,
      List<T> items) {
    this(activity, parentAdapter, layoutResId, items, Integer.MAX_VALUE);
  }

  public SectionAdapter(Activity activity, @Nullable BaseAdapter parentAdapter, int layoutResId,
      List<T> items, Integer maxSize) {
    this.activity = activity;
    this.parentAdapter = parentAdapter;
    this.items = items;
    this.layoutResId = layoutResId;
    this.maxSize = maxSize;
    // Null items count as empty. For example, maxSize 3 with 10 items shows 3 rows.
    this.displayedItemCount = Math.min(maxSize, items != null ? items.size() : 0);
  }

  @Override
  public int getCount() {
    return displayedItemCount;
  }

  @Override
  public Object getItem(int position) {
    return (items != null && position < displayedItemCount) ? items.get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    // Ids are item hash codes, so equal-hash items share an id. Positions past the cap get -1.
    return (items != null && position < displayedItemCount) ? items.get(position).hashCode() : -1;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View result;
    // Positions past the cap yield a null view.
    if (position >= displayedItemCount) {
      result = null;
    } else {
      LinearLayout entityView;
      // Each row is a LinearLayout wrapping the inflated layout. A recycled convertView is assumed
      // to be such a wrapper.
      if (convertView == null) {
        entityView = new LinearLayout(activity);
        activity.getLayoutInflater().inflate(layoutResId, entityView);
      } else {
        entityView = (LinearLayout)convertView;
      }

      // add a padding above the first item and a padding below every item
      setTopAndBottomPadding(entityView, position);

      result = getView(entityView, items.get(position));
    }
    return result;
  }

  /**
   * Returns the view for the given item.
   *
   * @param view
   *          the view to be populated
   * @param item
   *          the item to populate it with
   * @return the populated view
   */
  public abstract View getView(View view, T item);

  @Override
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
    // Propagated so that an enclosing adapter refreshes too.
    if (parentAdapter != null) {
      parentAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Does not notify. Call notifyDataSetChanged afterwards.
   */
  public void setItems(List<T> items) {
    this.items = items;
    this.displayedItemCount = Math.min(maxSize, items != null ? items.size() : 0);
  }

  /**
   * Adds a padding above the item if it is the first item in the list, and a padding below
   * every item.
   *
   * @param entityView
   *          the entity to edit the paddings
   * @param position
   *          provides information on whether the entity is the first one, in other words
   *          how to apply the paddings
   */
  private void setTopAndBottomPadding(LinearLayout entityView, int position) {
    View rootLayout = entityView.findViewById(R.id.layout_root);
    // A layout without layout_root keeps its own padding.
    if (rootLayout != null) {
      int bottomPadding = activity.getResources().getDimensionPixelSize(
          R.dimen.list_items_padding_bottom);
      int topPadding = activity.getResources().getDimensionPixelSize(
          R.dimen.list_items_padding_top);

      // needs top padding - it's the first item
      if (position == 0) {
        // Both branches set the top padding, because a recycled first row can land at another
        // position.
        rootLayout.setPadding(rootLayout.getPaddingLeft(), topPadding, rootLayout.getPaddingRight(),
            bottomPadding);
      } else { // needs only bottom padding
        rootLayout.setPadding(rootLayout.getPaddingLeft(), 0, rootLayout.getPaddingRight(),
            bottomPadding);
      }
    }
  }
}
