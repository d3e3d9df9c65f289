/*
 * Adds album and influence lists to a Topic copied through super(topic); Band reuses this class
 * and passes null for influences, so getInfluences can return null.
 */
package com.google.android.ytremote.model.topic;

import java.util.List;

public class Artist extends Topic {
  private final List<TopicSnippet> albums;
  private final List<TopicSnippet> influences;

  public Artist(Topic topic, List<TopicSnippet> albums, List<TopicSnippet> influences) {
    super(topic);
    this.albums = albums;
    this.influences = influences;
  }

  public List<TopicSnippet> getAlbums() {
    return albums;
  }

  public List<TopicSnippet> getInfluences() {
    return influences;
  }
}
