/*
 * Treats a band as an Artist with a member list; influences is passed up as null, so getInfluences
 * on a Band returns null.
 */
package com.google.android.ytremote.model.topic;

import java.util.List;

public class Band extends Artist {
  private final List<TopicSnippet> members;

  public Band(Topic topic, List<TopicSnippet> albums, List<TopicSnippet> members) {
    super(topic, albums, null);
    this.members = members;
  }

  public List<TopicSnippet> getMembers() {
    return members;
  }
}
