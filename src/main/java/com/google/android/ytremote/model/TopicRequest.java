package com.google.android.ytremote.model;

import android.location.Location;

import com.google.android.ytremote.util.Nullable;
import com.google.android.ytremote.util.Preconditions;

/**
 * A {@link TopicRequest} asks for a topic in a language and country, near an optional location.
 * It is a cache key: the location is left out of equality, because Location has no value equality
 * and a fresh fix would make every cached topic miss.
 */
public class TopicRequest {
  private final TopicId topicId;
  private final String language;
  private final String country;
  @Nullable private final Location location;

  public TopicRequest(TopicId topicId, String language, String country,
      @Nullable Location location) {
    this.topicId = Preconditions.checkNotNull(topicId);
    this.language = language;
    this.country = country;
    this.location = location;
  }

  public TopicId getTopicId() {
    return topicId;
  }

  public String getLanguage() {
    return language;
  }

  public String getCountry() {
    return country;
  }

  @Nullable
  public Location getLocation() {
    return location;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof TopicRequest)) {
      return false;
    }
    TopicRequest other = (TopicRequest) obj;
    return topicId.equals(other.topicId) && equal(language, other.language)
        && equal(country, other.country);
  }

  @Override
  public int hashCode() {
    int result = topicId.hashCode();
    result = 31 * result + (language == null ? 0 : language.hashCode());
    return 31 * result + (country == null ? 0 : country.hashCode());
  }

  private static boolean equal(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }
}
