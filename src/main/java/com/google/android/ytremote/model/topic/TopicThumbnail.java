/*
 * Holds a thumbnail's image source URL plus optional attribution text and attribution link, all
 * fixed at construction; Topic reads them through getters that return null when it has no
 * thumbnail.
 */
package com.google.android.ytremote.model.topic;

import com.google.android.ytremote.util.Nullable;

public class TopicThumbnail {
  private final String srcUrl;

  private final String attributionText;

  private final String attributionUrl;

  public TopicThumbnail(String srcUrl, @Nullable String attributionText,
      @Nullable String attributionUrl) {
    this.srcUrl = srcUrl;
    this.attributionText = attributionText;
    this.attributionUrl = attributionUrl;
  }

  public String getSrcUrl() {
    return srcUrl;
  }

  public String getAttributionText() {
    return attributionText;
  }

  public String getAttributionUrl() {
    return attributionUrl;
  }
}
