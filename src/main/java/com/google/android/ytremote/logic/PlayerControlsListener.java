package com.google.android.ytremote.logic;

/**
 * Listener interface for {@link PlayerControls} events.
 */
public interface PlayerControlsListener {


  /**
   * Called when user wants to seek video to a specific location
   */
  void onSeekTo(long msec);


  /**
   * Called when previous video button is pressed
   */
  void onPrevious();


  /**
   * Called when next video button is pressed
   */
  void onNext();


  /**
   * Called when the play/pause button is pressed
   */
  void onTogglePlayPause();


  /**
   * Called when the send video to screen button is pressed
   */
  void onSendVideo();

}
