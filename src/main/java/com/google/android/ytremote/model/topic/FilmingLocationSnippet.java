/*
 * A topic snippet for a place where a movie was filmed, with optional coordinates that hasLatitude
 * and hasLongitude test separately; Movie keeps a list of these.
 */
package com.google.android.ytremote.model.topic;

import com.google.android.ytremote.model.TopicId;

public class FilmingLocationSnippet extends TopicSnippet {
  private final Double longitude;
  private final Double latitude;

  public FilmingLocationSnippet(
      TopicId id,
      String name,
      String thumbnailUrl,
      Double longitude,
      Double latitude) {
    // The type is always GEO_LOCATION and the description passed on is null; longitude comes
    // before latitude in the parameters.
    super(id, name, null, TopicType.GEO_LOCATION, thumbnailUrl);
    this.longitude = longitude;
    this.latitude = latitude;
  }

  public Double getLongitude() {
    return longitude;
  }

  public Double getLatitude() {
    return latitude;
  }

  public boolean hasLatitude() {
    return latitude != null;
  }

  public boolean hasLongitude() {
    return longitude != null;
  }
}
