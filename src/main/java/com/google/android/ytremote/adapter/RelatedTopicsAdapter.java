/*
 * Fills a related-topic row with the topic's thumbnail and name. The base adapter is given the
 * related_topic_item layout, the content adapter and an optional maximum section size, and calls
 * getView with the row view and its topic. Thumbnails use the small topic dimensions and fall back
 * to a default image chosen by the topic's type.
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
 * Adapter that renders related {@link TopicSnippet} items with a thumbnail and a name.
 */
public class RelatedTopicsAdapter extends AbstractTopicSnippetAdapter<TopicSnippet> {

  private ThumbnailHelper thumbnailHelper;

  public RelatedTopicsAdapter(Activity parent, BaseAdapter contentAdapter,
      List<TopicSnippet> topics, Integer maxSectionSize) {
    super(parent, contentAdapter, R.layout.related_topic_item, topics, maxSectionSize);
    this.thumbnailHelper = new ThumbnailHelper(this, parent.getResources());
  }

  @Override
  public View getView(View v, TopicSnippet relatedTopic) {
    // DefaultTopicImage.getForType gives the fallback image when the topic has no usable
    // thumbnail.
    thumbnailHelper.displayFreebaseThumbnail(v, relatedTopic.getThumbnailUrl(), 2,
        R.dimen.topic_small_thumbnail_width, R.dimen.topic_small_thumbnail_height,
        DefaultTopicImage.getForType(relatedTopic.getType()));
    TextView nameView = (TextView) v.findViewById(R.id.name);
    nameView.setText(relatedTopic.getName());
    return v;
  }


}
