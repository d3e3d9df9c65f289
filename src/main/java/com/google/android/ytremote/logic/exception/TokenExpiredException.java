package com.google.android.ytremote.logic.exception;

/**
 * Authentication token has expired and must be re-acquired.
 *
 */
public class TokenExpiredException extends AuthenticationException {

  /**
   * An AuthenticationException, so general authentication handlers catch it; catch it first to
   * re-acquire the token.
   */
  public TokenExpiredException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  public TokenExpiredException(String detailMessage) {
    super(detailMessage);
  }
}
