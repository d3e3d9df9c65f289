/*
 * Fills each entity_snippet row with a topic snippet's thumbnail, title and description. The
 * thumbnail goes through ThumbnailHelper with frame and rounded corners at the snippet dimension
 * sizes, falling back to a default image chosen by the topic type. The helper holds this adapter,
 * so a finished download redraws the list and getView runs again for the row.
 */
package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.ytremote.R;
import com.google.android.ytremote.model.topic.TopicSnippet;

import java.util.List;

/**
 * Shows a list of topic snippets.
 */
public class TopicListAdapter extends AbstractTopicSnippetAdapter<TopicSnippet> {

  private static final String LOG_TAG = TopicListAdapter.class.getCanonicalName();

  private final ThumbnailHelper thumnailHelper;

  public TopicListAdapter(Activity activity, BaseAdapter parentAdapter, List<TopicSnippet> data) {
    super(activity, parentAdapter, R.layout.entity_snippet, data);
    this.thumnailHelper = new ThumbnailHelper(this, activity.getResources());
  }

  @Override
  public View getView(View v, TopicSnippet topicSnippet) {
    thumnailHelper.displayFreebaseThumbnail(
        v, topicSnippet.getThumbnailUrl(), ThumbnailHelper.TRANSFORM_FRAME
            | ThumbnailHelper.TRANSFORM_ROUND_CORNERS,
        R.dimen.topic_snippet_thumbnail_width, R.dimen.topic_snippet_thumbnail_height,
        DefaultTopicImage.getForType(topicSnippet.getType()));

    TextView title = (TextView) v.findViewById(R.id.title);
    title.setText(topicSnippet.getName());

    TextView snippet = (TextView) v.findViewById(R.id.snippet);
    snippet.setText(topicSnippet.getDescription());
    return v;
  }
}
