/*
 * A checked exception that carries only a description of the parse failure.
 */
package com.google.android.ytremote.logic.exception;

public class ParseException extends Exception {

  public ParseException(String description) {
    super(description);
  }

}
