/*
 * Runs a cycle of tip pages inside a given layout. The constructor finds the message, icon, page
 * number, header and 'tap for next' views and makes a tap on the hint bubble advance to the next
 * entry of PROMO_ORDER, wrapping back to the introduction after the last one. show() restarts at
 * index 0. showHint fills the views for one entry, laying out the first entry as an introduction
 * without a page number and the rest as numbered tips. The index field is the position shared by
 * the click listener and show().
 */
package com.google.android.youtube.ui;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.ytremote.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The view which promotes the features of the YouTube remote application.
 */
public class Hints {
  private final ImageView iconView;
  private final Resources resources;
  private final TextView textView;
  private final TextView pageNumberView;
  private final TextView header;
  private final TextView tapForNext;
  /**
   * Position in PROMO_ORDER, not in the Hint declaration order.
   */
  private int index = 0;

  /**
   * Pairs a message string resource with an icon drawable resource; an icon of 0 means the hint
   * shows no image.
   */
  public enum Hint {
    INTRODUCTION(R.string.app_description, 0),
    CONNECT_TO_SCREEN(R.string.promo_connect_to_screen, 0),
    MOVE_VIDEO(R.string.promo_move_video, R.drawable.reorder_drawable),
    ROTATE_SCREEN(R.string.promo_rotate_screen, R.drawable.promo_rotate),
    SWIPE_STATION(R.string.promo_swipe_station, R.drawable.promo_flick),
    SWIPE_TAB(R.string.promo_swipe_tab, R.drawable.promo_flick),
    SWIPE_VIDEO(R.string.promo_swipe, R.drawable.promo_flick),
    TAP_VIDEO(R.string.promo_tap, 0),
    SWIPE_VIDEO_UP(R.string.promo_swipe_up, 0);

    private final int message;
    private final int icon;

    private Hint(int message, int icon) {
      this.message = message;
      this.icon = icon;
    }

    public int getIcon() {
      return icon;
    }

    public int getMessage() {
      return message;
    }
  }

  /**
   * Creates the hints shown in the given layout. Tapping the hint bubble shows the next hint.
   * 
   * @param context the context used to load resources
   * @param view the layout containing the hint views
   */
  public Hints(Context context, View view) {
    resources = context.getResources();
    textView = (TextView) view.findViewById(R.id.message);
    iconView = (ImageView) view.findViewById(R.id.promo_icon);
    pageNumberView = (TextView) view.findViewById(R.id.page_number);
    header = (TextView) view.findViewById(R.id.header);
    tapForNext = (TextView) view.findViewById(R.id.hints_tap_for_next);

    view.findViewById(R.id.hint_bubble).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // With 9 entries, index runs 0 to 8 and a tap at 8 wraps to 0, the introduction.
        index = (index + 1) % PROMO_ORDER.size();
        showHint(index);
      }
    });
  }

  /**
   * Shows the promo view starting with the intro message.
   */
  public void show() {
    index = 0;
    showHint(index);
  }

  /**
   * Shows the promo text at the given index.
   */
  private void showHint(int messageIndex) {
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);

    if (messageIndex == 0) {
      pageNumberView.setVisibility(View.GONE);
      header.setText(R.string.introduction_header);
      tapForNext.setText(R.string.hints_more);
      layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    } else {
      pageNumberView.setVisibility(View.VISIBLE);
      // The introduction is not counted: with 9 entries, index 3 shows page 3 of 8.
      pageNumberView.setText(resources.getString(R.string.control_page_number, messageIndex, PROMO_ORDER.size() - 1));
      header.setText(R.string.hints_header);
      tapForNext.setText(R.string.hints_next_tip);
      // The tap-for-next text is centred on the introduction and right-aligned on tip pages; a new
      // LayoutParams is built on each call so the previous page's rule does not carry over.
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    }
    tapForNext.setLayoutParams(layoutParams);

    Hint hint = PROMO_ORDER.get(messageIndex);
    // The message resource is parsed as HTML so any markup in it is rendered.
    textView.setText(Html.fromHtml(resources.getString(hint.message)));
    int icon = hint.icon;
    // Without an icon the image is cleared and made INVISIBLE rather than GONE, so the icon view
    // still keeps its space in the layout.
    if (icon > 0) {
      iconView.setImageResource(icon);
      iconView.setVisibility(View.VISIBLE);
    } else {
      iconView.setImageBitmap(null);
      iconView.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Display order of the hints, which differs from the enum declaration order; its size drives
   * both the wrap-around and the page total.
   */
  private static final List<Hint> PROMO_ORDER = new ArrayList<Hint>();
  static {
    PROMO_ORDER.add(Hint.INTRODUCTION);
    PROMO_ORDER.add(Hint.CONNECT_TO_SCREEN);
    PROMO_ORDER.add(Hint.TAP_VIDEO);
    PROMO_ORDER.add(Hint.SWIPE_VIDEO);
    PROMO_ORDER.add(Hint.SWIPE_VIDEO_UP);
    PROMO_ORDER.add(Hint.SWIPE_STATION);
    PROMO_ORDER.add(Hint.SWIPE_TAB);
    PROMO_ORDER.add(Hint.ROTATE_SCREEN);
    PROMO_ORDER.add(Hint.MOVE_VIDEO);
  }
}
