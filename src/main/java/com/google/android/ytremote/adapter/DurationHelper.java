/*
 * Fills the duration text view inside a video item view, and hides that view when there is no
 * positive duration.
 */
package com.google.android.ytremote.adapter;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.google.android.youtube.utils.Util;
import com.google.android.ytremote.R;

/**
 * Helper class to populate a duration view element in a video.
 */
public class DurationHelper {

  private final Resources resources;

  public DurationHelper(Resources resources) {
    this.resources = resources;
  }

  public View getView(View view, Integer duration) {
    TextView durationView = (TextView) view.findViewById(R.id.duration);
    // Visibility is set on every call, so a view that showed a duration before is hidden again
    // when the new value is null or not positive.
    int visibility = View.GONE;
    if (duration != null && duration > 0) {
      durationView.setText(Util.minutesToString(duration, resources));
      visibility = View.VISIBLE;
    }
    durationView.setVisibility(visibility);
    return view;
  }

}
