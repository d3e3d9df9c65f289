/*
 * Adds genres and a release year to fields copied from another snippet; both are stored as given
 * and may be null, the year being a boxed Integer.
 */
package com.google.android.ytremote.model.topic;

import java.util.List;

public class TvShowSnippet extends TopicSnippet {

  private final List<MovieGenre> genres;

  private final Integer releaseYear;

  public TvShowSnippet(TopicSnippet snippet, List<MovieGenre> genres, Integer releaseYear) {
    super(snippet);
    this.genres = genres;
    this.releaseYear = releaseYear;
  }

  public List<MovieGenre> getGenres() {
    return genres;
  }

  public Integer getReleaseYear() {
    return releaseYear;
  }
}
