package com.google.android.ytremote.logic.exception;

/**
 * Any type of failure that send the network request unable to communicate
 * with the backend.
 */
public class BackendUnavailableException extends Exception {

  /**
   * The constructors mirror Exception's, so the underlying network failure can be kept as the
   * cause.
   */
  public BackendUnavailableException(String detailMessage) {
    super(detailMessage);
  }

  public BackendUnavailableException(Throwable throwable) {
    super(throwable);
  }

  public BackendUnavailableException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }
}
