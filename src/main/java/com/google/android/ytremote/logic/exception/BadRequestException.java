package com.google.android.ytremote.logic.exception;

/**
 * The server refused a request as malformed or not allowed.
 */
public class BadRequestException extends Exception {

  public BadRequestException(String message) {
    super(message);
  }

  public BadRequestException(String message, Throwable cause) {
    super(message, cause);
  }

  public BadRequestException(Throwable cause) {
    super(cause);
  }
}
