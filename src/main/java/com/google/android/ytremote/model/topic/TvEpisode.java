/*
 * Adds a cast list and air date to fields copied from an existing Topic; cast and airDate are
 * stored unchecked and may be null.
 */
package com.google.android.ytremote.model.topic;

import java.util.Date;
import java.util.List;

public class TvEpisode extends Topic {

  private final List<RoleSnippet> cast;

  private final Date airDate;

  public TvEpisode(Topic topic, List<RoleSnippet> cast, Date airDate) {
    super(topic);
    this.cast = cast;
    this.airDate = airDate;
  }

  public Date getAirDate() {
    return airDate;
  }

  public List<RoleSnippet> getCast() {
    return cast;
  }
}
