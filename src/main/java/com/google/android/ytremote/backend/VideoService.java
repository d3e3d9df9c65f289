/*
 * Loads a Video for a VideoId through YouTubeService.loadVideo. Any exception becomes a logged
 * error and a null result, so callers must treat null as a failed load.
 */
package com.google.android.ytremote.backend;

import android.util.Log;

import com.google.android.ytremote.backend.logic.LoadService;
import com.google.android.ytremote.backend.logic.YouTubeService;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;

/**
 * Video service impl.
 */
public class VideoService implements LoadService<VideoId, Video> {

  private static final String LOG_TAG = VideoService.class.getCanonicalName();

  private final YouTubeService youtube;

  public VideoService(YouTubeService youtube) {
    this.youtube = youtube;
  }

  public Video load(VideoId request) {
    // Stays null when loadVideo throws, and that null is what the method returns.
    Video video = null;
    try {
      video = youtube.loadVideo(request);
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error loading video id " + request, e);
    }
    return video;
  }
}
