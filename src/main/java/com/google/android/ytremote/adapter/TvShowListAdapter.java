/*
 * Fills one list row per TV show snippet with a thumbnail, a title, the genres and a hidden
 * country field. The constructor builds the thumbnail and genre helpers and keeps the resources
 * once, and every getView call reuses them. The maxResults value is only passed up to
 * AbstractTopicSnippetAdapter.
 */
package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.text.Html;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.ytremote.R;
import com.google.android.ytremote.model.topic.TvShowSnippet;

import java.util.List;

/**
 * Adapter for displaying a list of TV shows.
 *
 */
public class TvShowListAdapter extends AbstractTopicSnippetAdapter<TvShowSnippet> {

  private ThumbnailHelper thumbnailHelper;
  private MovieGenresHelper movieGenresHelper;
  private Resources resources;

  public TvShowListAdapter(Activity activity, BaseAdapter detourAdapter, List<TvShowSnippet> items,
      Integer maxResults) {
    super(activity, detourAdapter, R.layout.tv_show_snippet_item, items, maxResults);
    this.thumbnailHelper = new ThumbnailHelper(this, activity.getResources());
    this.movieGenresHelper = new MovieGenresHelper(activity.getResources());
    resources = activity.getResources();
  }


  @Override
  public View getView(View view, TvShowSnippet show) {
    // The fallback image is chosen from the show's type and used when no thumbnail can be shown.
    thumbnailHelper.displayFreebaseThumbnail(view, show.getThumbnailUrl(),
        0, R.dimen.movie_snippet_thumbnail_width,
        R.dimen.movie_snippet_thumbnail_height, DefaultTopicImage.getForType(show.getType()));

    Integer releaseYear = show.getReleaseYear();

    String title;
    // With a known year the title uses the resource that includes it; a null year falls back to
    // the name-only format.
    if (releaseYear != null) {
      title = resources.getString(R.string.control_movie_title_with_release_year, show.getName(),
          releaseYear);
    } else {
      title = resources.getString(R.string.control_movie_title, show.getName());
    }

    TextView titleView = (TextView) view.findViewById(R.id.title);
    // Html.fromHtml lets the title format strings carry markup.
    titleView.setText(Html.fromHtml(title));

    movieGenresHelper.getView(view, show.getGenres());

    TextView country = (TextView) view.findViewById(R.id.country);
    // The country field is hidden for every row this adapter draws.
    country.setVisibility(View.GONE);

    return view;
  }

}
