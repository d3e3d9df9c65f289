/*
 * Shows the MPAA rating badge for a movie in a list row or summary view. A static EnumMap pairs
 * the five ratings that have badges with drawable resources. getView shows the rating label and
 * the icon together, or hides both.
 */
package com.google.android.ytremote.adapter;

import android.view.View;
import android.widget.ImageView;

import com.google.android.ytremote.R;
import com.google.android.ytremote.model.topic.MovieRating;

import java.util.EnumMap;
import java.util.Map;

public class MovieRatingHelper {
  private static final Map<MovieRating, Integer> ratingResources = new EnumMap<MovieRating,
      Integer>(MovieRating.class);

  static {
    ratingResources.put(MovieRating.G, R.drawable.rated_g);
    ratingResources.put(MovieRating.NC17, R.drawable.rated_nc_17);
    ratingResources.put(MovieRating.PG, R.drawable.rated_pg);
    ratingResources.put(MovieRating.PG13, R.drawable.rated_pg_13);
    ratingResources.put(MovieRating.R, R.drawable.rated_r);
  }

  /**
   * A null or UNKNOWN rating (one without a badge) hides both the rating label and the icon.
   */
  public View getView(View view, MovieRating movieRating) {
    int visibility = View.GONE;
    // EnumMap.containsKey returns false for null, so a null rating takes the hidden path instead
    // of throwing.
    if (ratingResources.containsKey(movieRating)) {
      ((ImageView) view.findViewById(R.id.mpaa_rating_icon)).setImageResource(
          ratingResources.get(movieRating));
      visibility = View.VISIBLE;
    }

    view.findViewById(R.id.rating_text).setVisibility(visibility);
    view.findViewById(R.id.mpaa_rating_icon).setVisibility(visibility);

    return view;
  }
}
