/*
 * Adds awards, cast, creators, genres and a runtime to fields taken from an existing Topic through
 * its copy constructor.
 */
package com.google.android.ytremote.model.topic;

import java.util.List;

public class TvShow extends Topic {

  private final List<MovieAward> awards;

  private final List<RoleSnippet> cast;

  private final List<TopicSnippet> creators;

  private final Integer runtime;

  private final List<MovieGenre> genres;

  /**
   * The added values are neither null-checked nor copied, so their getters may return null,
   * including the boxed runtime.
   */
  public TvShow(Topic topic, List<MovieAward> awards, List<RoleSnippet> cast,
      List<TopicSnippet> creators, List<MovieGenre> genres, Integer runtime) {
    super(topic);
    this.awards = awards;
    this.cast = cast;
    this.creators = creators;
    this.runtime = runtime;
    this.genres = genres;
  }

  public List<MovieAward> getAwards() {
    return awards;
  }

  public List<RoleSnippet> getCast() {
    return cast;
  }

  public List<TopicSnippet> getCreators() {
    return creators;
  }

  public Integer getRuntime() {
    return runtime;
  }

  public List<MovieGenre> getGenres() {
    return genres;
  }
}
