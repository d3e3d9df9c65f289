/*
 * Renders each movie award as one text row labelled with its name and year, wrapping the label in
 * a nomination string when the award is only a nomination.
 */
package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.ytremote.R;
import com.google.android.ytremote.model.topic.MovieAward;

import java.util.List;

/**
 * Adapter that handles the list of awards on a Movie or TV Program page.
 * <p>
 * Shows the award or nomination.
 */
public class AwardListAdapter extends SectionAdapter<MovieAward> {
  private final Resources resources;

  public AwardListAdapter(Activity activity, BaseAdapter parentAdapter, List<MovieAward> characters,
      int maxElements) {
    super(activity, parentAdapter, R.layout.award_item, characters, maxElements);
    resources = activity.getResources();
  }

  @Override
  public View getView(View convertView, MovieAward award) {
    // An award named Best Score from 1999 becomes "Best Score, 1999"; for a nomination that label
    // is the argument of the nomination format string.
    String label = award.getName() + ", " + award.getYear();
    if (award.getType() == MovieAward.Type.NOMINATION) {
      label = resources.getString(R.string.nomination, label);
    }

    TextView textView = ((TextView) convertView.findViewById(R.id.title));
    textView.setText(label);

    return convertView;
  }
}
