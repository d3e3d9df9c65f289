/*
 * Binds each filming location to a row view with a thumbnail, a name, an optional tap target that
 * opens the location's own topic page, and an optional map pin that opens a geo: Uri. Both tap
 * handlers log an analytics event before starting their activity. Paging and row creation come
 * from SectionAdapter, which is given the item layout, the list and the maximum size.
 */
package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.ytremote.DetourActivity;
import com.google.android.ytremote.R;
import com.google.android.ytremote.YtRemoteApplication;
import com.google.android.ytremote.logic.Analytics;
import com.google.android.ytremote.model.topic.FilmingLocationSnippet;

import java.util.List;

/***************************************************************************
 * FILMING LOCATION ADAPTER
 ***************************************************************************/
public class FilmingLocationAdapter extends SectionAdapter<FilmingLocationSnippet> {

  private final ThumbnailHelper thumbnailHelper;
  private final Analytics analytics;

  public FilmingLocationAdapter(Activity activity, BaseAdapter parentAdapter,
      List<FilmingLocationSnippet> filmingLocation, Integer maxSize) {
    super(activity, parentAdapter, R.layout.filming_location_item, filmingLocation, maxSize);
    thumbnailHelper = new ThumbnailHelper(this, activity.getResources());
    analytics = ((YtRemoteApplication) activity.getApplication()).getAnalytics();
  }

  @Override
  public View getView(View view, final FilmingLocationSnippet location) {
    thumbnailHelper.displayFreebaseThumbnail(view,
        location.getThumbnailUrl(), 2,
        R.dimen.topic_small_thumbnail_width, R.dimen.topic_small_thumbnail_height,
        DefaultTopicImage.getForType(location.getType()));

    TextView snippetView = (TextView) view.findViewById(R.id.location_text);
    snippetView.setText(location.getName());

    // Without a topic id there is nothing to open, so the listener is set to null. A view bound
    // earlier to a location with an id therefore does not keep that location's listener.
    if (location.getId() != null) {
      view.findViewById(R.id.photo_and_text_layout).setOnClickListener(
          createOnItemClickListener(location));
    } else {
      view.findViewById(R.id.photo_and_text_layout).setOnClickListener(null);
    }

    View mapPinView = view.findViewById(R.id.map_pin);
    // The pin is shown only when both coordinates are present; if either is missing, the pin is
    // hidden.
    if (location.hasLatitude() && location.hasLongitude()) {
      mapPinView.setVisibility(View.VISIBLE);
      mapPinView.setOnClickListener(createOnMapPinClickListener(location));
    } else {
      mapPinView.setVisibility(View.GONE);
    }

    return view;
  }

  private OnClickListener createOnItemClickListener(final FilmingLocationSnippet location) {
    return new OnClickListener() {
      @Override
      public void onClick(View view) {
        analytics.trackTopicEvent(Analytics.Event.TOPIC_SNIPPET_CLICK, location);
        Intent intent = new Intent(activity.getApplicationContext(), DetourActivity.class);
        // The id is not null here, because this listener is only attached when getId() is not
        // null.
        intent.putExtra("topicId", location.getId().toString());
        activity.startActivity(intent);
      }
    };
  }

  private OnClickListener createOnMapPinClickListener(final FilmingLocationSnippet location) {
    return new OnClickListener() {
      @Override
      public void onClick(View v) {
        analytics.trackTopicEvent(Analytics.Event.TOPIC_MAP_PIN_CLICK, location);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
            mapsIntentUri(location.getLatitude(), location.getLongitude()));
        activity.startActivity(intent);
      }
    };
  }

  /**
   * Builds a standard geo: Uri with a zoom parameter from the Double values. For example, latitude
   * 48.85 and longitude 2.35 give "geo:48.85,2.35?z=18".
   */
  private Uri mapsIntentUri(Double latitude, Double longitude) {
    return Uri.parse("geo:" + latitude + "," + longitude + "?z=18");
  }
}
