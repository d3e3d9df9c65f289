/*
 * Shows news items as rows in a list section and opens a tapped item's link. Rows are bound from
 * the news_item layout. A click is logged to Analytics with the item's URI and position, then sent
 * as an ACTION_VIEW intent.
 */
package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.youtube.utils.Util;
import com.google.android.ytremote.R;
import com.google.android.ytremote.YtRemoteApplication;
import com.google.android.ytremote.logic.Analytics;
import com.google.android.ytremote.model.NewsItem;

import java.util.List;

public class NewsAdapter extends SectionAdapter<NewsItem> implements AdapterView.OnItemClickListener {
  private final Analytics analytics;

  public NewsAdapter(Activity activity, BaseAdapter sectionHeaderAdapter, List<NewsItem> list) {
    super(activity, sectionHeaderAdapter, R.layout.news_item, list);

    this.analytics = ((YtRemoteApplication) activity.getApplication()).getAnalytics();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
    // Positions at or beyond getCount are ignored, so getItem is asked only for items that exist.
    if (index < getCount()) {
      Uri uri = ((NewsItem) getItem(index)).getUri();
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(uri);
      analytics.trackEvent(Analytics.Event.TOPIC_NEWS_CLICK, uri.toString(), index);
      activity.startActivity(intent);
    }
  }

  @Override
  public View getView(View layout, NewsItem newsItem) {
    TextView title = (TextView) layout.findViewById(R.id.title);
    if (title == null) {
      // A layout without a title TextView yields null instead of a bound row.
      layout = null;
    } else {
      title.setText(newsItem.getTitle());
      title.setMaxWidth(500);

      TextView source = (TextView) layout.findViewById(R.id.source);
      String timeAgo = Util.getTimeAgoString(newsItem.getUpdatedTime(),
          activity.getResources());
      // The relative time is appended after " - " only when one is computed, so source S with "2
      // hours ago" gives "S - 2 hours ago".
      source.setText(newsItem.getSource() + (timeAgo != null ? (" - " + timeAgo) : ""));
    }

    return layout;
  }
}
