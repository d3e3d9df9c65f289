package com.google.android.ytremote.logic.exception;

/**
 * A class thrown on queries when no single video data is returned from the DL backend.
 */
public class VideoNotFoundException extends NotFoundException {

  /**
   * A NotFoundException and therefore an HttpConnectionException, so a handler for either type
   * catches it.
   */
  public VideoNotFoundException(String description) {
    super(description);
  }
}
