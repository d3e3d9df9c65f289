/*
 * A shorter movie entry, used in film lists such as those held by Actor and Director: a
 * TopicSnippet extended with release year, genres, rating and Rotten Tomatoes score. None of these
 * extras is checked, and with no has methods each getter may return null.
 */
package com.google.android.ytremote.model.topic;

import com.google.android.ytremote.model.TopicId;

import java.util.List;

public class MovieSnippet extends TopicSnippet {
  private final Integer releaseYear;
  private final List<MovieGenre> genres;
  private final MovieRating movieRating;
  private final RottenTomato rottenTomatoesRating;

  /**
   * Builds the base snippet from separate fields, with the topic type chosen by the caller rather
   * than fixed.
   */
  public MovieSnippet(
      TopicId id,
      String name,
      String description,
      TopicType type,
      String thumbnailUrl,
      Integer releaseYear,
      List<MovieGenre> genres,
      MovieRating movieRating,
      RottenTomato rottenTomatoesRating) {
    super(id, name, description, type, thumbnailUrl);
    this.releaseYear = releaseYear;
    this.genres = genres;
    this.movieRating = movieRating;
    this.rottenTomatoesRating = rottenTomatoesRating;
  }
  
  /**
   * Takes the base fields from an existing snippet through the copying superclass constructor.
   */
  public MovieSnippet(
      TopicSnippet snippet,
      Integer releaseYear,
      List<MovieGenre> genres,
      MovieRating movieRating,
      RottenTomato rottenTomatoesRating) {
    super(snippet);
    this.releaseYear = releaseYear;
    this.genres = genres;
    this.movieRating = movieRating;
    this.rottenTomatoesRating = rottenTomatoesRating;
  }

  public List<MovieGenre> getGenres() {
    return genres;
  }

  public MovieRating getMovieRating() {
    return movieRating;
  }

  public Integer getReleaseYear() {
    return releaseYear;
  }

  public RottenTomato getRottenTomatoesRating() {
    return rottenTomatoesRating;
  }
}
