package com.google.android.youtube.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.google.android.ytremote.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The row of tabs above a {@link Workspace}, one per screen. The tab of the current screen is
 * selected, the tab of the screen that is playing glows, and a tap on a tab moves the workspace
 * there.
 */
public class TabRow extends HorizontalScrollView {

  private final LinearLayout tabs;
  /**
   * The screens' keys, in tab order.
   */
  private final List<String> keys = new ArrayList<String>();
  private final OnClickListener onTabClickListener = new OnClickListener() {
    @Override
    public void onClick(View tab) {
      if (workspace != null) {
        workspace.snapToScreen(tabs.indexOfChild(tab));
      }
    }
  };
  private Workspace workspace;
  private String currentlyPlaying;
  private int focusedTab = -1;

  public TabRow(Context context, AttributeSet attrs) {
    super(context, attrs);
    setHorizontalScrollBarEnabled(false);
    tabs = new LinearLayout(context);
    addView(tabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
  }

  /**
   * Selects the tab and scrolls it into the middle of the row.
   */
  public void focusTab(int index, final boolean animate) {
    focusedTab = index;
    updateTabs();
    if (index >= 0 && index < tabs.getChildCount()) {
      final View tab = tabs.getChildAt(index);
      // Posted, so that a tab just added has its place.
      post(new Runnable() {
        @Override
        public void run() {
          int x = tab.getLeft() + tab.getWidth() / 2 - getWidth() / 2;
          if (animate) {
            smoothScrollTo(x, 0);
          } else {
            scrollTo(x, 0);
          }
        }
      });
    }
  }

  /**
   * Marks the tab whose screen has this key as playing; null marks none.
   */
  public void setCurrentlyPlaying(String key) {
    currentlyPlaying = key;
    updateTabs();
  }

  void setWorkspace(Workspace workspace) {
    this.workspace = workspace;
  }

  /**
   * Shows one tab per screen, from the screen's key and title.
   */
  void setTabs(List<Pair<String, String>> screens) {
    keys.clear();
    while (tabs.getChildCount() > screens.size()) {
      tabs.removeViewAt(tabs.getChildCount() - 1);
    }
    LayoutInflater inflater = LayoutInflater.from(getContext());
    for (int i = 0; i < screens.size(); i++) {
      GlowingText tab;
      if (i < tabs.getChildCount()) {
        tab = (GlowingText) tabs.getChildAt(i);
      } else {
        tab = (GlowingText) inflater.inflate(R.layout.tab, tabs, false);
        tab.setOnClickListener(onTabClickListener);
        tabs.addView(tab);
      }
      Pair<String, String> screen = screens.get(i);
      keys.add(screen != null ? screen.first : null);
      tab.setText(screen != null && screen.second != null ? screen.second : "");
    }
    updateTabs();
  }

  private void updateTabs() {
    for (int i = 0; i < tabs.getChildCount(); i++) {
      GlowingText tab = (GlowingText) tabs.getChildAt(i);
      tab.setSelected(i == focusedTab);
      tab.setGlowing(currentlyPlaying != null && i < keys.size()
          && currentlyPlaying.equals(keys.get(i)));
      tab.invalidate();
    }
  }
}
