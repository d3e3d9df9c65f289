package com.google.android.ytremote.common.collect;

import com.google.android.ytremote.util.Preconditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory for {@link Map} that wraps the newly created map into an unmodifiable decorator.
 *
 */
public class ImmutableMap<T> {
  public static <T> Map<T, T> of(T... items) {
    if (items == null || items.length == 0) {
      return Collections.unmodifiableMap(Collections.<T, T>emptyMap());
    }
    Preconditions.checkArgument(items.length % 2 == 0);
    Map<T, T> result = new HashMap<T, T>();
    for (int i = 0; i < items.length; i += 2) {
      result.put(items[i], items[i + 1]);
    }
    return Collections.unmodifiableMap(result);
  }
}
