package com.google.android.ytremote.logic.exception;

/**
 * A class thrown on invalid video entries.
 */
public class InvalidVideoException extends ParseException {

  /**
   * A ParseException, so handlers for general parse failures also receive invalid video entries.
   */
  public InvalidVideoException(String description) {
    super(description);
  }

}
