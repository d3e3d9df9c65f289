package com.google.android.ytremote.common.collect;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Helpers for {@link Set}.
 */
public class Sets {

  private Sets() {
  }

  /** A set backed by the given empty map, with that map's ordering and concurrency. */
  public static <E> Set<E> newSetFromMap(Map<E, Boolean> map) {
    return Collections.newSetFromMap(map);
  }
}
