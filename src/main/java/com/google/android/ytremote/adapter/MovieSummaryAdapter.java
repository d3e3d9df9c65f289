package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.ytremote.DetourActivity;
import com.google.android.ytremote.R;
import com.google.android.ytremote.YtRemoteApplication;
import com.google.android.ytremote.logic.Analytics;
import com.google.android.ytremote.model.topic.Movie;
import com.google.android.ytremote.model.topic.Topic;
import com.google.android.ytremote.model.topic.TopicSnippet;
import com.google.android.ytremote.model.topic.TopicType;

public class MovieSummaryAdapter extends SingleItemAdapter<Movie> {
  private static final String LOG_TAG = MovieSummaryAdapter.class.getCanonicalName();

  private final Resources resources;
  private final Analytics analytics;
  private final DescriptionHelper descriptionHelper;
  private final DurationHelper durationHelper;
  private final TopicLinkHelper linkHelper;
  private final ThumbnailHelper thumbnailHelper;
  private final CopyrightInfoHelper copyrightInfoHelper;
  private final MovieRatingHelper movieRatingHelper;
  private final MovieGenresHelper movieGenresHelper;
  private final RottenTomatoHelper rottenTomatoHelper;

  public MovieSummaryAdapter(Activity activity,
      BaseAdapter detourAdapter,
      Movie movie) {
    super(activity, detourAdapter, R.layout.movie_summary, movie);
    resources = activity.getResources();
    // The Activity's Application must be a YtRemoteApplication, or this cast throws
    // ClassCastException.
    analytics = ((YtRemoteApplication) activity.getApplication()).getAnalytics();
    descriptionHelper = new DescriptionHelper(activity, analytics);
    durationHelper = new DurationHelper(resources);
    linkHelper = new TopicLinkHelper(activity);
    thumbnailHelper = new ThumbnailHelper(this, activity.getResources());
    copyrightInfoHelper = new CopyrightInfoHelper(activity);
    movieRatingHelper = new MovieRatingHelper();
    movieGenresHelper = new MovieGenresHelper(activity.getResources());
    rottenTomatoHelper = new RottenTomatoHelper();
  }

  @Override
  public View getView(View view) {
    Movie movie = super.getItem();

    thumbnailHelper.displayFreebaseThumbnail(view,
        movie.getThumbnailUrl(),
        3,
        R.dimen.topic_thumbnail_width,
        R.dimen.topic_thumbnail_height,
        DefaultTopicImage.getForType(TopicType.MOVIE));
    copyrightInfoHelper.getView(view, movie.getThumbnail());
    durationHelper.getView(view, movie.getDuration());
    movieGenresHelper.getView(view, movie.getGenres());
    movieRatingHelper.getView(view, movie.getMovieRating());
    rottenTomatoHelper.getView(view, movie.getRottenTomatoesRating());
    // The WIKI link from the movie's links goes along with the description, and the whole Links
    // object is then used for the link views.
    descriptionHelper.getView(view,
        movie.getDescription(),
        movie.getLinks().getLink(Topic.Links.Type.WIKI));
    // The root view of movie_summary must be a LinearLayout, since it is cast here to receive the
    // link views.
    linkHelper.addLinks((LinearLayout) view, movie.getLinks());
    getDirectorView(view, movie);
    view.setBackgroundDrawable(null);

    return view;
  }

  private void getDirectorView(View view, Movie movie) {
    if (movie.hasDirector()) {
      Button directorButton = (Button) view.findViewById(R.id.director);
      // Declared final so the click listener below can capture it; the listener reads this
      // snippet, not the Movie, when tapped.
      final TopicSnippet director = movie.getDirector();
      directorButton.setText(director.getName());
      directorButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          analytics.trackTopicEvent(Analytics.Event.TOPIC_SNIPPET_CLICK, director);
          Intent intent = new Intent(activity.getApplicationContext(), DetourActivity.class);
          // DetourActivity receives the director's topic id as a string under the "topicId" extra
          // key.
          intent.putExtra("topicId", director.getId().toString());

          activity.startActivity(intent);
        }
      });
    } else {
      // With no director, the whole director_layout is hidden, not just the button.
      view.findViewById(R.id.director_layout).setVisibility(View.GONE);
    }
  }
}
