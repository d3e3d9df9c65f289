package com.google.android.ytremote.model;

import com.google.android.ytremote.util.Preconditions;

import java.io.Serializable;

/**
 * A tag applied to Videos.
 * 
 * Tags cannot be null and cannot be empty or contain a {@code ','}. Tags that do not match these
 * restriction conditions will lead to an exception.
 */
public class VideoTag implements Serializable {
  private final String tag;

  public VideoTag(String tag) {
    Preconditions.checkNotNull(tag);
    // Whitespace-only tags are rejected, but the tag is stored untrimmed, so " a" and "a" are
    // still both accepted.
    Preconditions.checkArgument(tag.trim().length() > 0, "Empty tag");
    Preconditions.checkArgument(!tag.contains(","), "Comma inside tag");
    this.tag = tag;
  }

  @Override
  public int hashCode() {
    // case-insensitive hash, consistent with equals()
    return tag.toUpperCase().toLowerCase().toUpperCase().hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;
    VideoTag other = (VideoTag) obj;
    // Case-insensitive, so "Music" equals "music", and hashCode follows the same rule.
    return this.tag.equalsIgnoreCase(other.tag);
  }

  @Override
  public String toString() {
    return tag.toString();
  }

  public String toUpperCaseString() {
    return tag.toUpperCase();
  }

  public String toLowerCaseString() {
    return tag.toLowerCase();
  }
}
