package com.google.android.ytremote.common.collect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers for {@link List}.
 */
public class Lists {

  private Lists() {
  }

  /** Returns a new mutable list holding the given elements. */
  public static <E> ArrayList<E> newArrayList(E... elements) {
    ArrayList<E> result = new ArrayList<E>(elements.length);
    Collections.addAll(result, elements);
    return result;
  }

  /** Joins all items with the separator. */
  public static String join(List<String> items, String separator) {
    return join(items, separator, items.size());
  }

  /** Joins at most the first max items with the separator. */
  public static String join(List<String> items, String separator, int max) {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < items.size() && i < max; i++) {
      if (i > 0) {
        result.append(separator);
      }
      result.append(items.get(i));
    }
    return result.toString();
  }
}
