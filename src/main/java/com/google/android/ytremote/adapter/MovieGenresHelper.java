/*
 * Turns a list of movie genres into one comma-separated line of localized text in a row view, and
 * hides that line when no list is given. A static EnumMap pairs each MovieGenre constant with a
 * string resource ID, and each helper keeps the Resources used to resolve those IDs. Adapters
 * create one helper and call getView each time they bind a row that contains the R.id.genre
 * TextView.
 */
package com.google.android.ytremote.adapter;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.google.android.ytremote.R;
import com.google.android.ytremote.common.collect.Lists;
import com.google.android.ytremote.model.topic.MovieGenre;
import com.google.android.ytremote.util.VisibleForTesting;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class MovieGenresHelper {
  /**
   * Only tests should read this map directly; the annotation marks it as private for production
   * use even though the field is public.
   */
  @VisibleForTesting(productionVisibility = VisibleForTesting.Visibility.PRIVATE)
  public static final Map<MovieGenre, Integer> genresResourcesMap;

  static {
    // EnumMap keeps entries in the enum's declaration order and rejects null keys; nothing in this
    // class writes to the map after this block, so every helper instance shares the same table.
    genresResourcesMap = new EnumMap<MovieGenre, Integer>(MovieGenre.class);
    genresResourcesMap.put(MovieGenre.ACTION, R.string.genre_action);
    genresResourcesMap.put(MovieGenre.ADVENTURE, R.string.genre_adventure);
    genresResourcesMap.put(MovieGenre.ANIMATION, R.string.genre_animation);
    genresResourcesMap.put(MovieGenre.ANIME, R.string.genre_anime);
    genresResourcesMap.put(MovieGenre.BIOGRAPHY, R.string.genre_biography);
    genresResourcesMap.put(MovieGenre.BOLLYWOOD, R.string.genre_bollywood);
    genresResourcesMap.put(MovieGenre.CARTOON, R.string.genre_cartoon);
    genresResourcesMap.put(MovieGenre.CHILDRENS_TELEVISION_SERIES, R.string.genre_children_tv);
    genresResourcesMap.put(MovieGenre.COMEDY, R.string.genre_comedy);
    genresResourcesMap.put(MovieGenre.DANCE, R.string.genre_dance);
    genresResourcesMap.put(MovieGenre.DOCUMENTARY, R.string.genre_documentary);
    genresResourcesMap.put(MovieGenre.DRAMA, R.string.genre_drama);
    genresResourcesMap.put(MovieGenre.FAMILY, R.string.genre_family);
    genresResourcesMap.put(MovieGenre.FANTASY, R.string.genre_fantasy);
    genresResourcesMap.put(MovieGenre.HISTORICAL_DRAMA, R.string.genre_historical_drama);
    genresResourcesMap.put(MovieGenre.HISTORY, R.string.genre_history);
    genresResourcesMap.put(MovieGenre.HORROR, R.string.genre_horror);
    genresResourcesMap.put(MovieGenre.INDIE, R.string.genre_indie);
    genresResourcesMap.put(MovieGenre.MARTIAL_ARTS, R.string.genre_martial_arts);
    genresResourcesMap.put(MovieGenre.MISTERY, R.string.genre_mistery);
    genresResourcesMap.put(MovieGenre.MUSIC, R.string.genre_music);
    genresResourcesMap.put(MovieGenre.MUSIC_VIDEO, R.string.genre_music_video);
    genresResourcesMap.put(MovieGenre.MUSICAL, R.string.genre_musical);
    genresResourcesMap.put(MovieGenre.MUSICAL_COMEDY, R.string.genre_musical_comedy);
    genresResourcesMap.put(MovieGenre.OTHER, R.string.genre_other);
    genresResourcesMap.put(MovieGenre.PARODY, R.string.genre_parody);
    genresResourcesMap.put(MovieGenre.PSYCHOLOGICAL_THRILLER, R.string.genre_psychological_thriller);
    genresResourcesMap.put(MovieGenre.REMAKE, R.string.genre_remake);
    genresResourcesMap.put(MovieGenre.ROMANTIC_COMEDY, R.string.genre_romantic_comedy);
    genresResourcesMap.put(MovieGenre.ROMANTIC_DRAMA, R.string.genre_romantic_drama);
    genresResourcesMap.put(MovieGenre.SCIENCE_FICTION, R.string.genre_science_fiction);
    genresResourcesMap.put(MovieGenre.SHORT_FILM, R.string.genre_short_film);
    genresResourcesMap.put(MovieGenre.SILENT_FILM, R.string.genre_silent_film);
    genresResourcesMap.put(MovieGenre.SPORTS, R.string.genre_sports);
    genresResourcesMap.put(MovieGenre.SPY, R.string.genre_spy);
    genresResourcesMap.put(MovieGenre.SUSPENSE, R.string.genre_suspense);
    genresResourcesMap.put(MovieGenre.TEEN, R.string.genre_teen);
    genresResourcesMap.put(MovieGenre.TELEVISION_MOVIE, R.string.genre_television_movie);
    genresResourcesMap.put(MovieGenre.THRILLER, R.string.genre_thriller);
    genresResourcesMap.put(MovieGenre.TRAVEL, R.string.genre_travel);
    genresResourcesMap.put(MovieGenre.WAR, R.string.genre_war);
    genresResourcesMap.put(MovieGenre.WESTERN, R.string.genre_western);
    genresResourcesMap.put(MovieGenre.WORLD_CINEMA, R.string.genre_world_cinema);
    genresResourcesMap.put(MovieGenre.CRIME, R.string.genre_crime);
  }

  private final Resources resources;

  public MovieGenresHelper(Resources resources) {
    this.resources = resources;
  }

  /**
   * Fills the R.id.genre TextView of the given row and returns that same view. Output follows the
   * list's order, so [COMEDY, DRAMA] yields the comedy string, then ", ", then the drama string. A
   * non-null but empty list still makes the view VISIBLE.
   */
  public View getView(View view, List<MovieGenre> genres) {
    int visibility = View.GONE;

    if (genres != null) {
      List<String> genreStrings = new ArrayList<String>();
      for (MovieGenre genre : genres) {
        // Each genre in the list needs an entry in genresResourcesMap, because the Integer found
        // here is unboxed to the int that getString takes; a missing key ends in a
        // NullPointerException.
        genreStrings.add(resources.getString(genresResourcesMap.get(genre)));
      }

      ((TextView) view.findViewById(R.id.genre)).setText(Lists.join(genreStrings, ", "));
      visibility = View.VISIBLE;
    }

    // Visibility is set on every call, not only when hiding, so a recycled row that showed genres
    // is hidden again when the next item has none.
    view.findViewById(R.id.genre).setVisibility(visibility);

    return view;
  }
}
