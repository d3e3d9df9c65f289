package com.google.android.ytremote.common.collect;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Factory for {@link Set} that wraps the newly created set into an unmodifiable decorator.
 *
 */
public class ImmutableSet<T> {
  public static <T> Set<T> of(T... items) {
    if (items == null || items.length == 0) {
      return Collections.unmodifiableSet(Collections.<T>emptySet());
    }
    Set<T> result = new HashSet<T>(items.length);
    for (T t : items) {
      result.add(t);
    }
    return Collections.unmodifiableSet(result);
  }
}
