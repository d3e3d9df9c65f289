package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.google.android.ytremote.R;
import com.google.android.ytremote.YtRemoteApplication;
import com.google.android.ytremote.model.topic.Topic;

/**
 * Shows topic summary.
 */
public class SummaryAdapter extends SingleItemAdapter<Topic> {

  @SuppressWarnings("unused")
  private static final String LOG_TAG = SummaryAdapter.class.getCanonicalName();

  private final DescriptionHelper descriptionHelper;

  private final TopicLinkHelper linkHelper;

  private final ThumbnailHelper thumbnailHelper;
  
  private final CopyrightInfoHelper copyrightInfoHelper;

  public SummaryAdapter(final Activity parentActivity, BaseAdapter parentAdapter,
      Topic topic) {
    super(parentActivity, parentAdapter, R.layout.entity_summary, topic);
    this.linkHelper = new TopicLinkHelper(parentActivity);
    // This adapter is passed in so that a finished thumbnail download triggers
    // notifyDataSetChanged, which runs getView again.
    this.thumbnailHelper = new ThumbnailHelper(this, parentActivity.getResources());
    this.descriptionHelper = new DescriptionHelper(parentActivity,
        ((YtRemoteApplication) parentActivity.getApplication()).getAnalytics());
    this.copyrightInfoHelper = new CopyrightInfoHelper(parentActivity);
  }

  @Override
  public View getView(View v) {
    Topic topic = getItem();

    thumbnailHelper.displayFreebaseThumbnail(v, topic.getThumbnailUrl(),
        ThumbnailHelper.TRANSFORM_FRAME | ThumbnailHelper.TRANSFORM_ROUND_CORNERS,
        R.dimen.topic_thumbnail_width, R.dimen.topic_thumbnail_height,
        DefaultTopicImage.getForType(topic.getType()));
    
    copyrightInfoHelper.getView(v, topic.getThumbnail());

    String wikiUrl = topic.getLinks().getLink(Topic.Links.Type.WIKI);
    descriptionHelper.getView(v, topic.getDescription(), wikiUrl);

    // The cast requires the root of entity_summary to be a LinearLayout. addLinks empties its link
    // containers first, so repeated getView calls do not stack buttons.
    linkHelper.addLinks((LinearLayout) v, topic.getLinks());
    v.setBackgroundDrawable(null);
    return v;
  }
}
