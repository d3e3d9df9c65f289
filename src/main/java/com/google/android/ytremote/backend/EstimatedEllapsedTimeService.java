/*
 * Estimates playback position in milliseconds from the device clock: currentTime holds time banked
 * up to playStartTime, and while playing the wall-clock time since playStartTime is added on top.
 * start seeds it from a position in seconds, so start(12.5, true) banks 12500 ms and two seconds
 * later getCurrentTime returns 14500.
 */
package com.google.android.ytremote.backend;

import com.google.android.ytremote.backend.logic.ElapsedTimeService;

/**
 * Estimates the ellapsed time using the clients timer.
 */
public class EstimatedEllapsedTimeService implements ElapsedTimeService {

  private long playStartTime;
  private double currentTime;
  private PlayingState state;

  @Override
  public double getCurrentTime() {
    double time = currentTime;
    if (state == PlayingState.PLAYING) {
      time += System.currentTimeMillis() - playStartTime;
    }
    return time;
  }

  @Override
  public void pause() {
    if (state == PlayingState.PLAYING) {
      currentTime += System.currentTimeMillis() - playStartTime;
      state = PlayingState.PAUSED;
    }
  }

  @Override
  public void play() {
    if (state == PlayingState.STOPPED) {
      // Resuming after stop counts from zero; resuming after pause keeps the banked time.
      currentTime = 0;
    }
    if (state != PlayingState.PLAYING) {
      playStartTime = System.currentTimeMillis();
    }
    state = PlayingState.PLAYING;
  }

  @Override
  public void setCurrentTime(long playerScrubberTime) {
    currentTime = playerScrubberTime;
    // Restarts the running interval so time from before the scrub is not counted again.
    playStartTime = System.currentTimeMillis();
  }

  @Override
  public void start(double initialTime, boolean play) {
    playStartTime = System.currentTimeMillis();
    currentTime = initialTime * 1000;
    state = play ? PlayingState.PLAYING : PlayingState.PAUSED;
  }

  @Override
  public void stop() {
    if (state == PlayingState.PLAYING) {
      currentTime += System.currentTimeMillis() - playStartTime;
    }
    state = PlayingState.STOPPED;
  }

  private enum PlayingState {
    PAUSED, PLAYING, STOPPED;
  }

}
