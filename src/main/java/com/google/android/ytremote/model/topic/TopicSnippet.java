/*
 * Holds a short topic summary: id, name, description, type and a thumbnail URL, and serves as the
 * base for the track and TV show snippets. The constructors replace nulls the same way Topic does.
 * Equality and hashing rest on the id alone.
 */
package com.google.android.ytremote.model.topic;

import com.google.android.ytremote.model.TopicId;
import com.google.android.ytremote.util.Nullable;

public class TopicSnippet {
  private final TopicId id;

  private final String name;

  private final String description;

  private final TopicType type;

  private final String thumbnailUrl;

  /**
   * Null id, name, description or type become a TopicId built from an empty string, empty strings
   * and TopicType.UNKNOWN; thumbnailUrl may stay null.
   */
  public TopicSnippet(@Nullable TopicId id, String name, @Nullable String description,
      @Nullable TopicType type, @Nullable String thumbnailUrl) {
    if (id == null) {
      this.id = new TopicId("");
    } else {
      this.id = id;
    }
    if (name == null) {
      this.name = "";
    } else {
      this.name = name;
    }
    if (description == null) {
      this.description = "";
    } else {
      this.description = description;
    }
    if (type == null) {
      this.type = TopicType.UNKNOWN;
    } else {
      this.type = type;
    }
    this.thumbnailUrl = thumbnailUrl;
  }

  /**
   * Subclasses pass an existing snippet here to take over its fields; a null snippet yields the
   * defaults above with a null thumbnail URL.
   */
  public TopicSnippet(TopicSnippet snippet) {
    if (snippet == null) {
      this.id = new TopicId("");
      this.name = "";
      this.description = "";
      this.type = TopicType.UNKNOWN;
      this.thumbnailUrl = null;
    } else {
      this.id = snippet.id;
      this.name = snippet.name;
      this.description = snippet.description;
      this.type = snippet.type;
      this.thumbnailUrl = snippet.thumbnailUrl;
    }
  }

  /**
   * Unlike Topic, only the id decides equality, so two snippets with one id but different names
   * are equal; the getClass check keeps a TrackSnippet from equaling a plain TopicSnippet with the
   * same id.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    TopicSnippet other = (TopicSnippet) obj;
    if (id == null) {
      if (other.id != null) return false;
    } else if (!id.equals(other.id)) return false;
    return true;
  }

  public String getDescription() {
    return description;
  }

  public TopicId getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getThumbnailUrl() {
    return thumbnailUrl;
  }

  public TopicType getType() {
    return type;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((id == null) ? 0 : id.hashCode());
    return result;
  }

  /**
   * Returns just the name, so an unnamed snippet prints as an empty string.
   */
  @Override
  public String toString() {
    return name;
  }
}
