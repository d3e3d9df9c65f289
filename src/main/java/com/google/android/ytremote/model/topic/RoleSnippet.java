/*
 * Pairs a cast member's snippet with the names of the characters played; Movie holds its cast as a
 * list of these.
 */
package com.google.android.ytremote.model.topic;

import java.util.List;

public class RoleSnippet extends TopicSnippet {
  private final List<String> characters;

  public RoleSnippet(TopicSnippet snippet, List<String> characters) {
    super(snippet);
    this.characters = characters;
  }

  public List<String> getCharacters() {
    return characters;
  }
}
