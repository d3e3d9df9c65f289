/*
 * Adds a track list to a Topic whose base fields come from super(topic); the list is stored as
 * passed.
 */
package com.google.android.ytremote.model.topic;

import java.util.List;

public class Album extends Topic {
  private final List<TrackSnippet> tracks;

  public Album(Topic topic, List<TrackSnippet> tracks) {
    super(topic);
    this.tracks = tracks;
  }

  public List<TrackSnippet> getTracks() {
    return tracks;
  }
}
