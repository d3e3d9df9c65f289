package com.google.android.ytremote.logic;

/**
 * Provides functionality for giving feedback on videos, such as flagging them or adding likes or
 * dislikes to them.
 */
public interface FeedbackService {

  /**
   * Maintains a succes and a failure callback for a post-execute resolution of a feedback call
   */
  public interface PostExecute {
    /**
     * Callback for asyncRateVideo. Neither method takes arguments, so a caller learns only whether
     * the call failed or succeeded, not the reason or the resulting rating.
     */
    void onFailure();
    void onSuccess();
  }

  /**
   * Sends a share action to Big Screen, which will initialize a QR/Sharing dialog on the screen.
   */
  void shareVideo();

  /**
   * Flags a video as inappropriate for the current user account. This is an asynchronous operation.
   */
  void asyncFlagVideo();

  /**
   * Rates a video. This is an asynchronous operation.
   *
   * @param isLike {@code true} to rate the video as "Likes", {@code false} for "Dislikes"
   * @param onCompletionCallback a callback that is executed after the rating operation completes
   */
  void asyncRateVideo(boolean isLike, PostExecute onCompletionCallback);

}
