package com.google.android.ytremote.util;

/**
 * Joins the string forms of items with a separator.
 */
public class Join {

  private Join() {
  }

  /** Returns each item's toString(), separated by separator; an empty iterable gives "". */
  public static String join(String separator, Iterable<?> items) {
    StringBuilder result = new StringBuilder();
    for (Object item : items) {
      if (result.length() > 0) {
        result.append(separator);
      }
      result.append(item);
    }
    return result.toString();
  }
}
