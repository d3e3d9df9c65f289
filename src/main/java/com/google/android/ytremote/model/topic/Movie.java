/*
 * Describes a movie as a Topic of type MOVIE plus optional film details such as release year,
 * runtime, genres, director, ratings, a showtime, a trailer video id, cast, filming locations and
 * awards. The first constructor unpacks an existing Topic through its getters and delegates to the
 * second, which passes the base fields to the Topic constructor and stores the rest as given.
 * Absent details are null, and the has methods test for that before a getter is used.
 */
package com.google.android.ytremote.model.topic;

import com.google.android.ytremote.model.NewsItem;
import com.google.android.ytremote.model.TopicId;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.util.Nullable;

import java.util.List;

public class Movie extends Topic {
  /**
   * Boxed so that null can mean unknown; getDuration returns it unchanged and may return null,
   * since no has method covers it.
   */
  private final Integer runtime;
  private final List<MovieAward> awards;
  private final List<RoleSnippet> cast;
  private final TopicSnippet director;
  private final List<FilmingLocationSnippet> locations;
  private final List<MovieGenre> genres;
  private final RottenTomato rottenTomatoesRating;
  private final Showtime showtime;
  private final Integer releaseYear;
  private final VideoId trailer;
  private final MovieRating movieRating;

  public Movie(Topic topic,
               Integer releaseYear,
               Integer runtime,
               List<MovieGenre> genre,
               TopicSnippet director,
               RottenTomato rottenTomatoesRating,
               MovieRating movieRating, 
               Showtime showtime,
               VideoId trailer,
               List<RoleSnippet> cast,
               List<FilmingLocationSnippet> filmingLocations,
               List<MovieAward> awards) {
    // The topic must be non-null because each getter is called on it here; its own type is not
    // read, as the second constructor fixes it to MOVIE.
    this(
        topic.getId(),
        topic.getName(),
        topic.getDescription(),
        topic.getThumbnail(),
        topic.getLinks(),
        topic.getRelatedVideos(),
        topic.getNews(),
        releaseYear,
        runtime,
        genre,
        director,
        rottenTomatoesRating,
        movieRating,
        showtime,
        trailer,
        cast,
        filmingLocations,
        awards);
  }

  public Movie(TopicId id,
               String name,
               String description,
               TopicThumbnail thumbnail,
               Topic.Links links,
               List<VideoId> relatedVideos,
               List<NewsItem> news,
               Integer releaseYear,
               Integer runtime,
               List<MovieGenre> genre,
               TopicSnippet director,
               RottenTomato rottenTomatoesRating,
               MovieRating movieRating,
               @Nullable Showtime showtime,
               @Nullable VideoId trailer,
               List<RoleSnippet> cast,
               List<FilmingLocationSnippet> filmingLocations,
               List<MovieAward> awards) {

    // Topic's constructor takes news before related videos, the reverse of this constructor's
    // parameter order, and its seventh argument is always null here.
    super(id, name, description, TopicType.MOVIE, thumbnail, links, null, news, relatedVideos);
    this.runtime = runtime;
    genres = genre;
    this.director = director;
    this.movieRating = movieRating;
    this.rottenTomatoesRating = rottenTomatoesRating;
    this.trailer = trailer;
    this.cast = cast;
    locations = filmingLocations;
    this.showtime = showtime;
    this.releaseYear = releaseYear;
    this.awards = awards;
  }

  public List<MovieAward> getAwards() {
    return awards;
  }

  public List<RoleSnippet> getCast() {
    return cast;
  }

  public TopicSnippet getDirector() {
    return director;
  }

  public Integer getDuration() {
    return runtime;
  }

  public List<MovieGenre> getGenres() {
    return genres;
  }

  public List<FilmingLocationSnippet> getLocations() {
    return locations;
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

  public Showtime getShowtime() {
    return showtime;
  }

  public VideoId getTrailer() {
    return trailer;
  }

  /**
   * True for an empty awards list too, unlike hasGenres, which also needs at least one element.
   */
  public boolean hasAwards() {
    return awards != null;
  }

  public boolean hasDirector() {
    return director != null;
  }

  /**
   * Both null and an empty list give false, so a movie built with an empty genre list reports no
   * genres.
   */
  public boolean hasGenres() {
    return genres != null && !genres.isEmpty();
  }

  public boolean hasMovieRating() {
    return movieRating != null;
  }

  public boolean hasReleaseYear() {
    return releaseYear != null;
  }

  public boolean hasRottenTomatoesRating() {
    return rottenTomatoesRating != null;
  }

  public boolean hasShowtime() {
    return showtime != null;
  }

  public boolean hasTrailer() {
    return trailer != null;
  }
}
