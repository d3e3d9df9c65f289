package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.youtube.utils.Distance;
import com.google.android.ytremote.R;
import com.google.android.ytremote.common.collect.Lists;
import com.google.android.ytremote.model.topic.Showtime;

/**
 * Displays a single showtime with its theater and the distance to it.
 */
public class ShowtimeAdapter extends SingleItemAdapter<Showtime> {
  @SuppressWarnings("unused")
  private static final String LOG_TAG = ShowtimeAdapter.class.getCanonicalName();
  private final Location location;
  private final String countryCode;

  /**
   * Constructs a ShowtimeAdapter.
   *
   * @param activity
   *          the activity this is displayed in
   * @param parentAdapter
   *          the parent adapter to propagate adapterdataset changes
   * @param showtime
   *          the showtime to display
   * @param location
   *          the location the distance to the theater is measured from
   * @param countryCode
   *          the countrycode for the current country.
   */
  public ShowtimeAdapter(Activity activity, BaseAdapter parentAdapter, Showtime showtime,
      Location location, String countryCode) {
    super(activity, parentAdapter, R.layout.showtime, showtime);
    this.location = location;
    this.countryCode = countryCode;
  }

  /**
   * The distance is shown only when both the location and the theater's coordinates are known.
   */
  @Override
  public View getView(View entitySnippet) {
    Showtime showtime = getItem();
    TextView tvShowtime = (TextView)
        entitySnippet.findViewById(R.id.showtime_text);
    buildShowTimeText(entitySnippet, showtime, tvShowtime);
    TextView tvDistance = (TextView) entitySnippet.findViewById(R.id.showtime_distance);
    if (location == null || !showtime.getTheater().hasLatLong()) {
      tvDistance.setText(null);
      return entitySnippet;
    }
    // distanceBetween puts the distance in meters into results[0] and the bearings into results[1]
    // and results[2].
    float[] results = new float[3];
    Location.distanceBetween(location.getLatitude(), location.getLongitude(),
      showtime.getTheater().getLatitude(), showtime.getTheater().getLongitude(), results);

    // Only the distance is used, formatted with countryCode.
    tvDistance.setText(Distance.distanceToString(results[0], countryCode));
    return entitySnippet;
  }

  private void buildShowTimeText(View entitySnippet, Showtime showtime, TextView tvShowtime) {
    // Builds "<theater label> <name> - <address>" followed by a newline, then the optional dubbed
    // languages and the show times on the second line.
    StringBuffer sbShowtime = new StringBuffer();
    sbShowtime.append(entitySnippet.getResources().getString(R.string.showtime_theater));
    sbShowtime.append(' ');
    sbShowtime.append(showtime.getTheater().getName());

    if (showtime.getTheater().hasAddress()) {
      sbShowtime.append(" - ");
      sbShowtime.append(showtime.getTheater().getAddress());
    }
    sbShowtime.append('\n');

    if (showtime.hasDubbedLanguages()) {
      sbShowtime.append(entitySnippet.getResources().getString(R.string.showtime_dubbed));
      sbShowtime.append(' ');
      sbShowtime.append(Lists.join(showtime.getDubbedLanguages(), ", "));
      // The trailing space separates the languages from the show times that follow.
      sbShowtime.append(' ');
    }

    if (showtime.hasShowtimes()) {
      String showTimes = Lists.join(showtime.getShowtimes(), " ", 3);
      sbShowtime.append(showTimes);
    }
    tvShowtime.setText(sbShowtime);
  }
}
