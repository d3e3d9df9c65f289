package com.google.android.ytremote.logic.exception;

/**
 * The request needs an authenticated user, and the user's credentials were missing or refused.
 * Not a {@link BackendUnavailableException}: callers catch the two apart.
 */
public class AuthenticationException extends Exception {

  public AuthenticationException() {
    super();
  }

  public AuthenticationException(String detailMessage) {
    super(detailMessage);
  }

  public AuthenticationException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  public AuthenticationException(Throwable throwable) {
    super(throwable);
  }
}
