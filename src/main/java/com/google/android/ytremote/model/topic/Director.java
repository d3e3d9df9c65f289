/*
 * Adds a director's films and TV shows to a Topic; films are MovieSnippet entries while TV shows
 * are plain TopicSnippet entries, both stored as passed.
 */
package com.google.android.ytremote.model.topic;

import java.util.List;

public class Director extends Topic {
  private final List<MovieSnippet> films;
  private final List<TopicSnippet> tvShows;

  public Director(Topic topic, List<MovieSnippet> films, List<TopicSnippet> tvShows) {
    super(topic);
    this.films = films;
    this.tvShows = tvShows;
  }

  public List<MovieSnippet> getFilms() {
    return films;
  }

  public List<TopicSnippet> getTvShows() {
    return tvShows;
  }
}
