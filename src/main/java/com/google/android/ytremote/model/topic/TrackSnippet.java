/*
 * Extends a topic snippet with an optional video id and video Uri. hasVideo looks only at the id,
 * whatever the Uri holds.
 */
package com.google.android.ytremote.model.topic;

import android.net.Uri;

import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.util.Nullable;

public class TrackSnippet extends TopicSnippet {
  private final VideoId videoId;

  private final Uri videoUrl;

  /**
   * super(snippet) takes over the base fields; a null snippet gives the default values.
   */
  public TrackSnippet(TopicSnippet snippet, @Nullable VideoId videoId, @Nullable Uri videoUrl) {
    super(snippet);
    this.videoId = videoId;
    this.videoUrl = videoUrl;
  }

  public boolean hasVideo() {
    return videoId != null;
  }

  public VideoId getVideoId() {
    return videoId;
  }

  public Uri getVideoUrl() {
    return videoUrl;
  }
}
