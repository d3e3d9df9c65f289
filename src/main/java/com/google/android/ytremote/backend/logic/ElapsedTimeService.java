package com.google.android.ytremote.backend.logic;

/**
 * A service that keeps track of elapsed time for the current playing video.
 * With the exception of {@link #setCurrentTime} the other operations of this
 * service are non-blocking.
 */
public interface ElapsedTimeService {

  /**
   * Starts the elapsed time service at the given position.
   *
   * @param seconds the position (in seconds from start of video to start at) of
   *     the video.
   */
  void start(double seconds, boolean advertised);

  /**
   * Stops the elapsed time counting service.
   */
  void stop();

  /**
   * @return the current time.
   */
  double getCurrentTime();

  /**
   * Sets the current time to the provided value.
   */
  void setCurrentTime(long time);

  /**
   * Notifies that the player was paused.
   */
  void pause();

  /**
   * Notifies that the player resumed playing.
   */
  void play();
}
