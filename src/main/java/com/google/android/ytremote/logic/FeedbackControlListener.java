package com.google.android.ytremote.logic;

/**
 * Callback when users provide feedback.
 */
public interface FeedbackControlListener {

  /**
   * Each callback reports one feedback action and carries no data.
   */
  void onLike();
  void onDislike();
  void onFlag();
  void onShare();
}
