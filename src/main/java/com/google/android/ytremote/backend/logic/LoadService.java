package com.google.android.ytremote.backend.logic;

/**
 * Interface to a load service.
 * @param <Input> The input for a load request.
 * @param <Output> The associated item that will be returned from the request.
 */
public interface LoadService<Input, Output> {
  
  /**
   * Blocking counterpart of AsyncLoadService. Returns the output for the given input.
   */
  Output load(Input toLoad);

}
