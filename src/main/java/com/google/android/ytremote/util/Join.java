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
    boolean first = true;
    for (Object item : items) {
      if (!first) {
        result.append(separator);
      }
      first = false;
      result.append(item);
    }
    return result.toString();
  }
}
