/*
 * Fills and toggles the image attribution text in a row view. When the thumbnail carries a
 * non-empty attribution URL, tapping that text opens the URL through a view intent started from
 * the held activity.
 */
package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.android.ytremote.R;
import com.google.android.ytremote.model.topic.TopicThumbnail;

/**
 * Helper class for displaying and linking copyrights.
 */
public class CopyrightInfoHelper {

  private final Activity activity;

  public CopyrightInfoHelper(Activity activity) {
    this.activity = activity;
  }

  public View getView(View convertView, TopicThumbnail thumbnail) {
    // Starts hidden, so a null thumbnail or one without attribution text leaves the attribution
    // view gone.
    int visibility = View.GONE;
    TextView attribution = (TextView) convertView.findViewById(R.id.image_attribution);
    if (thumbnail != null && thumbnail.getAttributionText() != null) {
      visibility = View.VISIBLE;
      attribution.setText(thumbnail.getAttributionText());

      String url = thumbnail.getAttributionUrl();
      if ((url != null) && (url.length() > 0)) {
        attribution.setOnClickListener(createOnClickListener(url));
      } else {
        // Clears any listener left from an earlier binding of this recycled view, so the text is
        // not clickable without a link.
        attribution.setOnClickListener(null);
      }
    }
    attribution.setVisibility(visibility);
    return convertView;
  }

  private View.OnClickListener createOnClickListener(final String url) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Uri uri = Uri.parse(url);
        Intent webLaunch = new Intent(Intent.ACTION_VIEW);
        webLaunch.setData(uri);
        activity.startActivity(webLaunch);
      }
    };
  }
}
