/*
 * Binds each tweet to a row holding the author's photo, a relative publication time and the
 * formatted tweet text. The photo and time are set only when a value is present. The text is built
 * from the R.string.tweet format using the author and the tweet body, prefixed with SPACE_STRING,
 * and then linkified.
 */
package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.youtube.utils.Util;
import com.google.android.ytremote.R;
import com.google.android.ytremote.model.Tweet;

import java.util.List;

/**
 * Adapter that shows the list of tweets that mention this video.
 *
 */
public class TweetsAdapter extends SectionAdapter<Tweet> {

  /**
   * A fixed run of spaces is placed before every tweet's text.
   */
  private static final String SPACE_STRING = "      ";

  private final ThumbnailHelper thumbnailHelper;

  public TweetsAdapter(
      Activity activity,
      BaseAdapter detourAdapter,
      List<Tweet> items) {
    super(activity, detourAdapter, R.layout.tweet_item, items);
    this.thumbnailHelper = new ThumbnailHelper(this, activity.getResources());
  }

  @Override
  public View getView(View view, Tweet tweet) {

    // When there is no profile image URL, the photo view is left as it was.
    if (tweet.getProfileImageUrl() != null) {
      thumbnailHelper.displayThumbnail(view, R.id.photo, tweet.getProfileImageUrl(), 2);
    }

    String published =
        Util.getTimeAgoString(tweet.getPublicationDateTime(), activity.getResources(), true);
    // A null time string leaves the published view untouched.
    if (published != null) {
      TextView publishedView = (TextView) view.findViewById(R.id.published);
      publishedView.setText(published);
    }

    TextView text = (TextView) view.findViewById(R.id.tweet_text);
    // Joining a String with the Spanned result turns it into plain text, so any styling from the
    // HTML is not kept.
    text.setText(SPACE_STRING
        + Html.fromHtml(activity.getResources().getString(R.string.tweet,
            tweet.getAuthor().toString(), tweet.getText())));
    // Linkify runs after setText so that web URLs in the final text become clickable links.
    Linkify.addLinks(text, Linkify.WEB_URLS);

    return view;
  }

}
