package com.google.android.ytremote.logic;

import com.google.android.ytremote.model.PlayState;
import com.google.android.ytremote.model.Video;

/**
 * Provides UI with a service to offer single-video playback.
 */
public interface VideoPlayService {

  /**
   * Receives each PlayState passed to it; the interface carries no other data, such as the
   * previous state.
   */
  public interface Listener {
    void onPlayStateChanged(PlayState playState);
  }

  /**
   * Passed only to next(). previous() takes no PlayType, so backward steps cannot be marked as
   * automatic.
   */
  public enum PlayType {
    AUTO,   // The type of the navigation request was not explicitly requested by the user e.g.
            // autoplay
    USER    // The type of the navigation request was explicitly requested by the user
  }

  /**
   * Resume playback.
   */
  void play();

  /**
   * Pause playback.
   */
  void pause();

  /**
   * Stop playback.
   */
  void stop();

  /**
   * Start playback with the specified video.
   */
  void playVideo(Video video);

  /**
   * Get the current playback state.
   */
  PlayState getPlayState();

  void setPlayState(PlayState playState, boolean updateSubscriber);

  /**
   * Resets the count of moderated auto plays.
   */
  void clearAutoPlayModeratedCount();

  /**
   * Returns {@code true} if the supplied state contains valid playback data.
   *
   * @param playState
   * @return {@code true} if the supplied state contains valid playback data.
   */
  boolean isValidPlayState(PlayState playState);

  /**
   * Returns {@code true} if the supplied state contains valid video data.
   *
   * @param playState
   * @return {@code true} if the supplied state contains valid video data.
   */
  boolean isValidPlayStateVideo(PlayState playState);

  /**
   * Skips to the next video.
   *
   * @return {@code true} if the command was handled.
   */
  boolean next(PlayType type);

  /**
   * Skips to the previous video.
   *
   * @return {@code true} if the command was handled.
   */
  boolean previous();
}
