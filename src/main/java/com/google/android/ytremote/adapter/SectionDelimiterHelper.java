/*
 * Builds header and footer views for sectioned lists. Each method inflates a layout into a new
 * LinearLayout tied to the activity, then fills in the text, background, typeface or click
 * handling. Each call returns a fresh view, and no view is kept between calls.
 */
package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.ytremote.R;

/**
 * Helper class to create the header and footer views which indicate a change in section.
 */
public class SectionDelimiterHelper {
  private final Activity activity;

  public SectionDelimiterHelper(Activity activity) {
    this.activity = activity;
  }

  /**
   * The layout must contain views with ids text and main_layout; textId is a string that is set as
   * the text. The click listener is attached to main_layout rather than to the returned wrapper,
   * and the wrapper's background is cleared.
   */
  public View createFooterView(int layoutId, String textId, OnClickListener onClickListener) {
    LinearLayout moreButton = new LinearLayout(activity);
    activity.getLayoutInflater().inflate(layoutId, moreButton);
    moreButton.setBackgroundDrawable(null);
    TextView moreText = (TextView) moreButton.findViewById(R.id.text);
    moreText.setText(textId);
    View moreLayout = moreButton.findViewById(R.id.main_layout);
    moreLayout.setOnClickListener(onClickListener);
    return moreButton;
  }

  /**
   * textColor is a color resource id resolved through the activity's resources, backgroundRes is a
   * drawable applied to the wrapper, and the text uses the normal typeface, where the main header
   * uses bold.
   */
  public View getHeaderView(String text, int backgroundRes, int textColor) {
    LinearLayout summaryHeader = new LinearLayout(activity);
    activity.getLayoutInflater().inflate(R.layout.summary_header, summaryHeader);
    TextView tagView = (TextView) summaryHeader.findViewById(R.id.text);
    tagView.setText(text);
    tagView.setTextColor(activity.getResources().getColor(textColor));
    summaryHeader.setBackgroundResource(backgroundRes);
    tagView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
    return summaryHeader;
  }

/**
 * Creates the main section delimiter.
 *
 * @param title
 *          the title displayed in the delimiter
 * @return the section delimiter
 */
  public View getMainSectionHeaderView(String title) {
    LinearLayout summaryHeader = new LinearLayout(activity);
    activity.getLayoutInflater().inflate(R.layout.summary_header, summaryHeader);
    TextView tagView = (TextView) summaryHeader.findViewById(R.id.text);
    tagView.setText(title);
    summaryHeader.setBackgroundResource(R.drawable.main_title_background);
    tagView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    return summaryHeader;
  }

  /**
   * When year is present the release_year view shows it as " (Y)" for year Y; when year is null
   * that view keeps whatever text the layout gives it.
   */
  public View getMovieHeaderView(String text, Integer year) {
    LinearLayout summaryHeader = new LinearLayout(activity);
    activity.getLayoutInflater().inflate(R.layout.movie_summary_header, summaryHeader);
    TextView tagView = (TextView) summaryHeader.findViewById(R.id.text);
    tagView.setText(text);
    if (year != null) {
      TextView releaseYear = (TextView) summaryHeader.findViewById(R.id.release_year);
      releaseYear.setText(" (" + year + ")");
    }
    summaryHeader.setBackgroundResource(R.drawable.main_title_background);
    return summaryHeader;
  }
}
