/*
 * Adds artist and album lists to a Topic copied through super(topic); the constructor takes
 * artists before albums, and both lists are stored as passed.
 */
package com.google.android.ytremote.model.topic;

import java.util.List;

public class Song extends Topic {
  private final List<TopicSnippet> artists;
  private final List<TopicSnippet> albums;

  public Song(Topic topic, List<TopicSnippet>artists, List<TopicSnippet> albums) {
    super(topic);
    this.albums = albums;
    this.artists = artists;
  }

  public List<TopicSnippet> getAlbums() {
    return albums;
  }

  public List<TopicSnippet> getArtists() {
    return artists;
  }
}
