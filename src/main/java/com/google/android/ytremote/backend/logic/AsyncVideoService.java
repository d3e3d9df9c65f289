package com.google.android.ytremote.backend.logic;

import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;

/**
 * Interface to a async video service.
 */
public interface AsyncVideoService {
  
  /**
   * Async listener.
   */
  interface Listener {
    /**
     * Called with the loaded video.
     */
    void onVideoLoaded(Video video);
    /**
     * Receives the requested id rather than a video, since nothing was loaded.
     */
    void onError(VideoId requested);
  }
  
  /**
   * Starts a async load.
   * 
   * @param videoId id of the to be loaded video.
   * @param priority Priority level of the request.
   * @param listener Callback that will be notified with the outcome
   *        of the request.
   */
  void loadVideo(VideoId videoId, RcAsyncTask.Priority priority, Listener listener);

}
