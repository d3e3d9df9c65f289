package com.google.android.ytremote.logic.exception;

/**
 * The authenticated user has not linked her YouTube account. This is required to access any user
 * specific data and using the application in general.
 *
 */
public class UnlinkedAccountException extends AuthenticationException {

  /**
   * Covers the parent's four constructor forms, including one with no message and no cause, for
   * callers that have neither to report.
   */
  public UnlinkedAccountException() {
    super();
  }

  public UnlinkedAccountException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  public UnlinkedAccountException(String detailMessage) {
    super(detailMessage);
  }

  public UnlinkedAccountException(Throwable throwable) {
    super(throwable);
  }
}
