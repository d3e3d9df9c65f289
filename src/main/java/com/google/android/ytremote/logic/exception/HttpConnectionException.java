package com.google.android.ytremote.logic.exception;

/**
 * The server answered a request with an error status.
 */
public class HttpConnectionException extends Exception {

  public HttpConnectionException(String message) {
    super(message);
  }
}
