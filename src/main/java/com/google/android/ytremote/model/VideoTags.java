package com.google.android.ytremote.model;

import com.google.android.ytremote.util.Join;
import com.google.android.ytremote.util.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Collection of {@link VideoTag}s.
 * 
 * This class is immutable, it cannot be created directly, use the static factory methods to create
 * instances.
 */
public class VideoTags implements Iterable<VideoTag>, Serializable {
  private final List<VideoTag> tags;

  private VideoTags(List<VideoTag> tags) {
    Preconditions.checkNotNull(tags);
    // Copied, so later changes to the caller's list do not affect this instance.
    this.tags = new ArrayList<VideoTag>(tags);
  }
  
  /**
   * A VideoTags object that has no VideoTag object inside.
   * 
   * @return an empty VideoTags object.
   */
  public static VideoTags empty() {
    return new VideoTags(Collections.<VideoTag>emptyList());
  }

  /**
   * Create a VideoTags object from existing VideoTag.  
   */
  public static VideoTags of(List<VideoTag> tags) {
    return new VideoTags(tags);
  }

  /**
   * Create a VideoTags object from Strings.
   */
  public static VideoTags ofStrings(Iterable<String> tagStrings) {
    List<VideoTag> videoTags = new ArrayList<VideoTag>();
    for (String tagString : tagStrings) {
      // One invalid string throws, and no VideoTags is built.
      videoTags.add(new VideoTag(tagString));
    }
    return new VideoTags(videoTags);
  }

  public static VideoTags of(Enumeration<?> enumeration) {
    List<VideoTag> videoTags = new ArrayList<VideoTag>();
    while (enumeration.hasMoreElements()) {
      // Elements must be Strings or this throws ClassCastException. Unlike ofStrings, these are
      // trimmed, so " a " becomes "a".
      videoTags.add(new VideoTag(((String) enumeration.nextElement()).trim()));
    }
    return new VideoTags(videoTags);
  }

  public static VideoTags ofStrings(String... tagString) {
    return ofStrings(Arrays.asList(tagString));
  }

  @Override
  public Iterator<VideoTag> iterator() {
    return tags.iterator();
  }

  public boolean isEmpty() {
    return tags.isEmpty();
  }

  public int size() {
    return tags.size();
  }

  public boolean contains(VideoTag videoTag) {
    // Uses VideoTag.equals, so the lookup ignores case.
    return tags.contains(videoTag);
  }

  @Override
  public String toString() {
    // VideoTag forbids commas, so this string splits back into the same tags.
    return Join.join(",", tags);
  }
  
  @Override
  public int hashCode() {
    return tags.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;
    VideoTags other = (VideoTags) obj;
    // Compares in order and keeps duplicates, so the same tags in a different order are not equal.
    return this.tags.equals(other.tags);
  }
}
