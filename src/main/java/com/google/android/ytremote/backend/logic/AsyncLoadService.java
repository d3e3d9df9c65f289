package com.google.android.ytremote.backend.logic;

import com.google.android.ytremote.backend.util.RcAsyncTask;

/**
 * Interface to a async load service.
 * @param <Input> The input for a load request.
 * @param <Output> The associated item that will be returned from the request.
 */
public interface AsyncLoadService<Input, Output> {
  
  /**
   * Async listener.
   */
  interface Listener<Input, Output> {
    /**
     * Receives the loaded item.
     */
    void onSuccess(Output loaded);
    /**
     * Receives the original input, so the caller can tell which request failed.
     */
    void onError(Input requested);
  }
  
  /**
   * Starts a async load.
   * 
   * @param toLoad Object to be loaded.
   * @param priority Priority level of the request.
   * @param listener Callback that will be notified with the outcome
   *        of the request.
   */
  void asyncLoad(Input toLoad, RcAsyncTask.Priority priority,
                 Listener<Input, Output> listener);

}
