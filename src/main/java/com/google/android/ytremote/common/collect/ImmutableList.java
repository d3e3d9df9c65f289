package com.google.android.ytremote.common.collect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Factory for {@link List} that wraps the newly created list into an unmodifiable decorator.
 *
 */
public class ImmutableList<T> {
  public static <T> List<T> of(T... items) {
    if (items == null || items.length == 0) {
      return Collections.unmodifiableList(Collections.<T>emptyList());
    }
    List<T> result = new ArrayList<T>(items.length);
    for (T t : items) {
      result.add(t);
    }
    return Collections.unmodifiableList(result);
  }
}
