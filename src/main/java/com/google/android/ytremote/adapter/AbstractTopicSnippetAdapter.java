/*
 * Base for section adapters whose rows are topic snippets. Each constructor takes the analytics
 * tracker from the application. A row click logs a snippet-click event and then starts
 * DetourActivity, passing the snippet's id as the topicId string extra; subclasses draw the rows.
 */
package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.google.android.ytremote.DetourActivity;
import com.google.android.ytremote.YtRemoteApplication;
import com.google.android.ytremote.logic.Analytics;
import com.google.android.ytremote.model.topic.TopicSnippet;

import java.util.List;

/**
 * Adapter for {@link TopicSnippet} data. Will show an image and the topic
 * snippet name, and will create detour activities for its
 * {@code onItemClick()} methods.
 */
public abstract class AbstractTopicSnippetAdapter<T extends TopicSnippet> extends SectionAdapter<T>
    implements AdapterView.OnItemClickListener {
  /**
   * Package-visible so subclasses and helpers here can log events; set once in whichever
   * constructor runs.
   */
  final Analytics analytics;

  public AbstractTopicSnippetAdapter(Activity activity, BaseAdapter parentAdapter, int layoutId,
      List<T> data, int maxElements) {
    super(activity, parentAdapter, layoutId, data, maxElements);
    // The cast requires the activity's application to be a YtRemoteApplication; any other type
    // fails here with a ClassCastException.
    this.analytics = ((YtRemoteApplication) activity.getApplication()).getAnalytics();
  }

  public AbstractTopicSnippetAdapter(Activity activity, BaseAdapter parentAdapter, int layoutId,
      List<T> data) {
    super(activity, parentAdapter, layoutId, data);
    this.analytics = ((YtRemoteApplication) activity.getApplication()).getAnalytics();
  }

  @Override
  public void onItemClick(AdapterView<?> list, View view, int position, long id) {
    // Clicks at or past getCount() are ignored; with three items, position 3 does nothing.
    if (position < getCount()) {
      TopicSnippet snippet = (TopicSnippet) getItem(position);
      analytics.trackTopicEvent(Analytics.Event.TOPIC_SNIPPET_CLICK, snippet);
      
      Intent intent = new Intent(activity.getApplicationContext(), DetourActivity.class);
      intent.putExtra("topicId", snippet.getId().toString());
      activity.startActivity(intent);
    }
  }
}
