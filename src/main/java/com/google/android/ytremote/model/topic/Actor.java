/*
 * Adds the films and TV shows linked to an actor to a Topic whose base fields come from
 * super(topic); both lists are stored as passed.
 */
package com.google.android.ytremote.model.topic;

import java.util.List;

public class Actor extends Topic {
  private final List<MovieSnippet> films;
  private final List<TvShowSnippet> tvShows;

  public Actor(Topic topic, List<MovieSnippet> films, List<TvShowSnippet> tvShows) {
    super(topic);
    this.films = films;
    this.tvShows = tvShows;
  }

  public List<MovieSnippet> getFilms() {
    return films;
  }

  public List<TvShowSnippet> getTvShows() {
    return tvShows;
  }
}
