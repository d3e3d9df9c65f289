/*
 * Declares eleven constants naming topic sections; no behavior is attached to them here.
 */
package com.google.android.ytremote.model.topic;

public enum TopicSection {
  ALBUMS,
  ARTISTS,
  AWARDS,
  CAST,
  CREATORS,
  FILMING_LOCATIONS,
  INFLUENCED_BY,
  MEMBERS,
  MOVIES,
  RELATED_VIDEOS,
  TV
}
