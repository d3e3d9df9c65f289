/*
 * Declares player commands, all returning nothing: set video at a time, seek, step, play, pause,
 * stop, volume, request state.
 */
package com.google.android.ytremote.backend.logic;

import com.google.android.ytremote.model.VideoId;

public interface PlayerController {
  void setPlayingVideo(VideoId videoId, int currentTime);
  void seekTo(int newTime);
  void previous();
  void next();
  void play();
  void pause();
  void stop();
  void setVolume(int volume);
  void requestPlayState();
}
