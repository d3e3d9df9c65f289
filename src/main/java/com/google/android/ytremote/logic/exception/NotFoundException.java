package com.google.android.ytremote.logic.exception;

/**
 * Thrown when no data formatting errors have occurred with a request but the data is returned empty.
 */
public class NotFoundException extends HttpConnectionException {
  /**
   * Takes only a message; there is no constructor with a cause, so no underlying exception can be
   * chained.
   */
  public NotFoundException(String message) {
    super(message);
  }
}
