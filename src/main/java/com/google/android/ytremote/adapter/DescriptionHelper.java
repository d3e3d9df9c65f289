/*
 * Puts a topic's description into a snippet layout as a text view capped at eight lines, created
 * on first use and found again by a fixed id afterwards. A wiki icon is shown when there is text.
 * When a link is given, clicking the layout logs a link-click event and opens the link through a
 * view intent.
 */
package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.youtube.ui.MultilineEllipsisTextView;
import com.google.android.ytremote.R;
import com.google.android.ytremote.logic.Analytics;
import com.google.android.ytremote.model.topic.Topic;

/**
 * Helper for displaying a description of a topic and a link to its Wikipedia article.
 */
public class DescriptionHelper {
  private static final String WIKIPEDIA_ICON_SPACE = "     ";  // Leaves room for the wiki icon

  /**
   * Id given to the created text view so a later call finds it in the layout instead of adding a
   * second one.
   */
  private static final int SNIPPET_VIEW_ID = 1781;

  private final Activity activity;
  private final Analytics analytics;

  public DescriptionHelper(Activity activity, Analytics analytics) {
    this.activity = activity;
    this.analytics = analytics;
  }

  public View getView(View convertView, final String snippet, final String wikiLink) {
    ViewGroup layout = (ViewGroup) convertView.findViewById(R.id.snippet_layout);
    // Work runs only while the layout holds at most one child; if it started with one, adding the
    // text view raises the count to two, so later calls on the same view return it unchanged.
    if (layout.getChildCount() <= 1) {
      View wikiIcon = convertView.findViewById(R.id.wiki_icon);
      Resources resources = activity.getResources();
      MultilineEllipsisTextView snippetView = (MultilineEllipsisTextView) layout
          .findViewById(SNIPPET_VIEW_ID);
      if (snippetView == null) {
        snippetView = new MultilineEllipsisTextView(activity, resources
            .getDimensionPixelSize(R.dimen.small_font_size), resources.getColor(R.color.white));
        snippetView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        snippetView.setMaxLines(8);

        // Add extra padding around the description text
        snippetView.setPadding(0, resources.getDimensionPixelSize(R.dimen
            .topic_description_padding_top), 0, resources
            .getDimensionPixelSize(R.dimen.topic_description_padding_bottom));
        snippetView.setId(SNIPPET_VIEW_ID);
        layout.addView(snippetView);

      }
      // With a null or empty snippet the icon is hidden and no text or click listener is set.
      if (snippet != null && snippet.length() > 0) {
        wikiIcon.setVisibility(View.VISIBLE);
        snippetView.setText(WIKIPEDIA_ICON_SPACE + snippet);
        
        if (wikiLink != null) {
          layout.setOnClickListener(createOnClickListener(wikiLink));
        }
      } else {
        wikiIcon.setVisibility(View.GONE);
      }
    }

    return convertView;
  }

  private View.OnClickListener createOnClickListener(final String wikiLink) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The event label is the wiki link type, then a comma, then the link itself.
        analytics.trackEvent(Analytics.Event.TOPIC_LINK_CLICK, Topic.Links.Type.WIKI + "," + wikiLink);
        Uri uri = Uri.parse(wikiLink);
        Intent webLaunch = new Intent(Intent.ACTION_VIEW);
        webLaunch.setData(uri);
        activity.startActivity(webLaunch);
      }
    };
  }
}
