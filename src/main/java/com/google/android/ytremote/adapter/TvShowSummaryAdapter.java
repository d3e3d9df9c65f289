package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.google.android.ytremote.R;
import com.google.android.ytremote.YtRemoteApplication;
import com.google.android.ytremote.model.topic.Topic;
import com.google.android.ytremote.model.topic.TvShow;

/**
 * Adapter for showing details of one tv show.
 *
 */
public class TvShowSummaryAdapter extends SingleItemAdapter<TvShow> {

  private static final String LOG_TAG = TvShowSummaryAdapter.class.getCanonicalName();

  private final DescriptionHelper descriptionHelper;
  private final DurationHelper durationHelper;
  private final TopicLinkHelper linkHelper;
  private final ThumbnailHelper thumbnailHelper;
  private final MovieGenresHelper movieGenresHelper;
  private final CopyrightInfoHelper copyrightInfoHelper;
  private final Resources resources;

  public TvShowSummaryAdapter(Activity activity, BaseAdapter detourAdapter, TvShow show) {
    super(activity, detourAdapter, R.layout.tv_show_summary, show);
    this.resources = activity.getResources();
    // The activity's application must be a YtRemoteApplication, because it supplies the Analytics
    // instance; any other application class makes this cast throw ClassCastException.
    this.descriptionHelper =
        new DescriptionHelper(activity, ((YtRemoteApplication) activity.getApplication())
            .getAnalytics());
    this.durationHelper = new DurationHelper(resources);
    this.linkHelper = new TopicLinkHelper(activity);
    this.thumbnailHelper = new ThumbnailHelper(this, activity.getResources());
    this.movieGenresHelper = new MovieGenresHelper(activity.getResources());
    this.copyrightInfoHelper = new CopyrightInfoHelper(activity);
  }

  @Override
  public View getView(View view) {
    // The show comes from the single item held by SingleItemAdapter, not from a parameter.
    TvShow show = super.getItem();

    // show thumbnail
    thumbnailHelper.displayFreebaseThumbnail(view, show.getThumbnailUrl(),
        3, R.dimen.topic_thumbnail_width,
        R.dimen.topic_thumbnail_height, DefaultTopicImage.getForType(show.getType()));
    copyrightInfoHelper.getView(view, show.getThumbnail());

    // Show description
    descriptionHelper.getView(view, show.getDescription(), show.getLinks()
        .getLink(Topic.Links.Type.WIKI));

    // The root of the tv_show_summary layout must be a LinearLayout, since the topic links are
    // added straight to it; any other root type throws ClassCastException here.
    linkHelper.addLinks((LinearLayout) view, show.getLinks());

    // duration
    durationHelper.getView(view, show.getRuntime());

    movieGenresHelper.getView(view, show.getGenres());

    // The background is cleared after all the fields are filled, so the summary draws with no
    // background drawable.
    view.setBackgroundDrawable(null);
    return view;
  }
}
