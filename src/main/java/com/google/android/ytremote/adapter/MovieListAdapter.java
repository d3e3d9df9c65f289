/*
 * Binds a MovieSnippet to one row of the movie_snippet_item layout inside a sectioned topic list.
 * The constructor hands the layout and data to AbstractTopicSnippetAdapter and builds one helper
 * for each part of the row. getView then applies them to the row view in turn: thumbnail, title,
 * genres, MPAA rating and Rotten Tomatoes rating.
 */
package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.text.Html;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.ytremote.R;
import com.google.android.ytremote.model.topic.MovieSnippet;
import com.google.android.ytremote.model.topic.TopicType;

import java.util.List;

public class MovieListAdapter extends AbstractTopicSnippetAdapter<MovieSnippet> {
  private Resources resources;
  private final MovieRatingHelper movieRatingHelper;
  private final MovieGenresHelper movieGenresHelper;
  private final RottenTomatoHelper rottenTomatoHelper;
  private ThumbnailHelper thumbnailHelper;

  public MovieListAdapter(Activity activity,
      BaseAdapter sectionHeaderAdapter,
      List<MovieSnippet> list,
      Integer maxSectionSize) {
    super(activity,
        sectionHeaderAdapter,
        R.layout.movie_snippet_item,
        list,
        maxSectionSize);

    this.resources = activity.getResources();
    thumbnailHelper = new ThumbnailHelper(this, activity.getResources());
    movieRatingHelper = new MovieRatingHelper();
    movieGenresHelper = new MovieGenresHelper(activity.getResources());
    rottenTomatoHelper = new RottenTomatoHelper();
  }

  @Override
  public View getView(View view, MovieSnippet movieSnippet) {
    thumbnailHelper.displayFreebaseThumbnail(view,
        movieSnippet.getThumbnailUrl(),
        0,
        R.dimen.movie_snippet_thumbnail_width,
        R.dimen.movie_snippet_thumbnail_height,
        DefaultTopicImage.getForType(TopicType.MOVIE));

    // The title comes from one of two format strings: with a release year, a name and 1999 both go
    // into control_movie_title_with_release_year; with no year, only the name goes into
    // control_movie_title.
    String movieTitle;
    Integer releaseYear = movieSnippet.getReleaseYear();
    if (releaseYear != null) {
      movieTitle = resources.getString(R.string.control_movie_title_with_release_year,
          movieSnippet.getName(),
          releaseYear);
    } else {
      movieTitle = resources.getString(R.string.control_movie_title,
          movieSnippet.getName());
    }
    ((TextView) view.findViewById(R.id.title)).setText(Html.fromHtml(movieTitle));

    // The genre and rating helpers set visibility on every call, so a recycled row keeps no genres
    // or badge from the previous movie.
    movieGenresHelper.getView(view, movieSnippet.getGenres());
    movieRatingHelper.getView(view, movieSnippet.getMovieRating());
    rottenTomatoHelper.getView(view, movieSnippet.getRottenTomatoesRating());

    return view;
  }
}
