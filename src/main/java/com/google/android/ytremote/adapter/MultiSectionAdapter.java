/*
 * Presents several BaseAdapters as one flat list in which each section is an optional header view,
 * the section adapter's items, and then an optional footer view. Every position-based method walks
 * the sections in order and subtracts each section's size until the position falls inside one.
 * There it maps to the header, to a data index relative to the section adapter, or to the footer.
 * View type numbers are laid out the same way, with each section reserving its own block. A
 * disabled section keeps its positions but shows empty header and footer rows.
 */
package com.google.android.ytremote.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.google.android.ytremote.util.Nullable;

import java.util.ArrayList;
import java.util.List;

public class MultiSectionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
  private static final String LOG_TAG = MultiSectionAdapter.class.getCanonicalName();

  private enum ViewType {
    HEADER, FOOTER, LIST_ITEM, UNKNOWN
  }

  private List<Section> sections = new ArrayList<Section>();

  public void addSection(BaseAdapter adapter, @Nullable View headerView, @Nullable View footerView) {
    sections.add(new Section(adapter, headerView, footerView, true));
  }

  public void addSection(BaseAdapter adapter,
      @Nullable View headerView,
      @Nullable View footerView,
      boolean isEnabled) {
    sections.add(new Section(adapter, headerView, footerView, isEnabled));
  }

  public void addSection(int index,
      BaseAdapter adapter,
      @Nullable View headerView,
      @Nullable View footerView) {
    sections.add(index, new Section(adapter, headerView, footerView, true));
  }

  @Override
  public boolean areAllItemsEnabled() {
    // False because header rows are never enabled, so the list must ask isEnabled for each
    // position.
    return false;
  }

  @Override
  public int getCount() {
    int count = 0;
    for (Section section : sections) {
      count += (section.headerViewCount + section.adapter.getCount() + section.footerViewCount);
    }
    return count;
  }

  /**
   * Take section A (header, 3 items, no footer) and section B (header, 2 items, footer), 8
   * positions in all. Position 5 is not below A's 4, becomes 1, and maps to B's item 0. Position 7
   * becomes 3, equals B's header-plus-items count and returns section B. Past the end, null is
   * returned.
   */
  @Override
  public Object getItem(int itemId) {
    Object item = null;
    for (Section section : sections) {
      // Header and footer positions map to the section itself.
      if (itemId == 0 && section.headerView != null) {
        item = section;
        break;
      }

      int headerAndDataCount = section.headerViewCount + section.adapter.getCount();
      if (itemId < headerAndDataCount) {
        item = section.adapter.getItem(itemId - section.headerViewCount);
        break;
      }

      if (itemId == headerAndDataCount && section.footerView != null) {
        item = section;
        break;
      }

      itemId -= (headerAndDataCount + section.footerViewCount);
    }
    return item;
  }

  @Override
  public long getItemId(int itemId) {
    // The id is just the flat position, so it changes whenever an earlier section grows or
    // shrinks.
    return itemId;
  }

  @Override
  public int getItemViewType(int itemId) {
    // Numbering matches getViewTypeCount: if A has a header and an adapter with 2 view types, A's
    // header is type 0 and its items are types 1-2, and B's header gets type 3. A position past
    // the end gets -1, Android's IGNORE_ITEM_VIEW_TYPE.
    int viewTypeIndex = 0;
    for (Section section : sections) {
      if (itemId == 0 && section.headerView != null) {
        return viewTypeIndex;
      }

      viewTypeIndex += section.headerViewCount;
      int headerAndDataCount = section.headerViewCount + section.adapter.getCount();
      if (itemId < headerAndDataCount) {
        viewTypeIndex += section.adapter.getItemViewType(itemId - section.headerViewCount);
        return viewTypeIndex;
      }

      if (itemId == headerAndDataCount && section.footerView != null) {
        viewTypeIndex += section.adapter.getViewTypeCount();
        return viewTypeIndex;
      }

      viewTypeIndex += section.adapter.getViewTypeCount() + section.footerViewCount;
      itemId -= (headerAndDataCount + section.footerViewCount);
    }
    return -1;
  }

  @Override
  public View getView(int itemId, View convertView, ViewGroup parent) {
    // For a disabled section's header or footer, this empty LinearLayout is returned, so the row
    // keeps its place but shows nothing; data items of a disabled section are still drawn.
    View view = new LinearLayout(parent.getContext());
    for (Section section : sections) {
      if (itemId == 0 && section.headerView != null) {
        if (section.enabled) {
          view = section.headerView;
        }
        return view;
      }

      int headerAndDataCount = section.headerViewCount + section.adapter.getCount();
      if (itemId < headerAndDataCount) {
        view = section.adapter.getView(itemId - section.headerViewCount, convertView, parent);
        return view;
      }

      if (itemId == headerAndDataCount && section.footerView != null) {
        if (section.enabled) {
          view = section.footerView;
        }
        return view;
      }

      itemId -= (headerAndDataCount + section.footerViewCount);
    }
    return null;
  }

  public ViewType getViewType(int itemId) {
    ViewType viewType = ViewType.UNKNOWN;
    for (Section section : sections) {
      if (itemId == 0 && section.headerView != null) {
        viewType = ViewType.HEADER;
        break;
      }

      int headerAndDataCount = section.headerViewCount + section.adapter.getCount();
      if (itemId < headerAndDataCount) {
        viewType = ViewType.LIST_ITEM;
        break;
      }

      if (itemId == headerAndDataCount && section.footerView != null) {
        viewType = ViewType.FOOTER;
        break;
      }

      itemId -= (headerAndDataCount + section.footerViewCount);
    }
    return viewType;
  }

  @Override
  public int getViewTypeCount() {
    int count = 0;
    for (Section section : sections) {
      count += (section.headerViewCount + section.adapter.getViewTypeCount() +
          section.footerViewCount);
    }
    return count;
  }

  @Override
  public boolean isEnabled(int itemId) {
    ViewType viewType = getViewType(itemId);
    // Headers are never clickable; footers and data items are, whether or not their section is
    // enabled.
    return (viewType == ViewType.LIST_ITEM || viewType == ViewType.FOOTER);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int itemId, long id) {
    int index = 0;
    for (Section section : sections) {
      if (itemId == 0 && section.headerView != null) {
        break;
      }

      int headerAndDataCount = section.headerViewCount + section.adapter.getCount();
      if (itemId < headerAndDataCount) {
        // Only data clicks are forwarded, only to adapters that implement OnItemClickListener, and
        // with the position converted to the adapter's own index; header and footer clicks are
        // dropped.
        if (section.adapter instanceof AdapterView.OnItemClickListener) {
          ((AdapterView.OnItemClickListener) section.adapter).onItemClick(parent,
              view,
              itemId - section.headerViewCount,
              id);
        }
        break;
      }

      if (itemId == headerAndDataCount && section.footerView != null) {
        break;
      }

      itemId -= (headerAndDataCount + section.footerViewCount);
      index++;
    }
  }

  public void setSectionEnabled(BaseAdapter baseAdapter, boolean enabled) {
    for (Section section : sections) {
      // Matches by equals, so every section whose adapter equals the argument changes, and no
      // match does nothing.
      if (section.adapter.equals(baseAdapter)) {
        section.enabled = enabled;
      }
    }
  }

  public void setSectionEnabled(int index, boolean enabled) {
    sections.get(index).enabled = enabled;
  }

  private class Section {
    private final BaseAdapter adapter;
    private final int headerViewCount;
    private final int footerViewCount;
    private final View headerView;
    private final View footerView;
    private boolean enabled;

    Section(BaseAdapter adapter, View headerView, View footerView, boolean enabled) {
      this.adapter = adapter;
      this.headerView = headerView;
      this.footerView = footerView;

      // Each count is 1 or 0 depending only on whether the view is present, which keeps the
      // position arithmetic in step with the null checks.
      this.headerViewCount = headerView != null ? 1 : 0;
      this.footerViewCount = footerView == null ? 0 : 1;
      this.enabled = enabled;
    }
  }
}
