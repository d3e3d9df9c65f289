package com.google.android.youtube.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The thumbnail and load caches drop the least recently used entry once full. */
public class InMemoryLruCacheTest {

  @Test
  public void evictsLeastRecentlyUsedAndGetRefreshes() {
    InMemoryLruCache<String, String> cache = new InMemoryLruCache<String, String>(2);
    cache.put("a", "A");
    cache.put("b", "B");
    cache.get("a");
    cache.put("c", "C");
    assertEquals(2, cache.size());
    assertNull(cache.get("b"));
    assertEquals("A", cache.get("a"));
    assertEquals("C", cache.get("c"));
  }
}
