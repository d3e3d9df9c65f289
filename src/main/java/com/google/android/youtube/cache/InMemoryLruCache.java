package com.google.android.youtube.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An in-memory {@link Cache} implementation that implements the LRU (least recently used) policy.
 * Note that any methods in this implementation are synchronized, so it should be ok to safely share
 * an instance of this cache between threads.
 * 
 * @param <K> the type of key used in this cache
 * @param <E> the type of element held in this cache
 */
public final class InMemoryLruCache<K, E> extends AbstractCache<K, E> {

  public interface Callback<K, E> {
    public void onRemoveEldestEntry(K key, E entry);
  }

  private static final float DEFAULT_LOAD_FACTOR = 0.75f;

  private final int maxCacheSize;

  private final LinkedHashMap<K, E> map;

  public InMemoryLruCache(int maxCacheSize) {
    this(maxCacheSize, new Callback<K, E>() {
      @Override
      public void onRemoveEldestEntry(K key, E entry) {
      }
    });
  }

  public InMemoryLruCache(final int maxCacheSize, final Callback<K, E> callback) {
    this.maxCacheSize = maxCacheSize;
    // Capacity large enough to hold maxCacheSize entries without rehashing.
    int initCapacity = (int) Math.ceil(maxCacheSize / DEFAULT_LOAD_FACTOR) + 1;
    // The third argument, true, orders entries by access, so get() also refreshes an entry and the
    // eldest entry is the least recently used. With maxCacheSize 100, the capacity is ceil(133.3)
    // + 1 = 135.
    this.map = new LinkedHashMap<K, E>(initCapacity, DEFAULT_LOAD_FACTOR, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<K, E> eldest) {
        // Each put evicts at most one entry, and only once the size is above maxCacheSize.
        if (size() > maxCacheSize) {
          callback.onRemoveEldestEntry(eldest.getKey(), eldest.getValue());
          return true;
        }
        return false;
      }
    };
  }

  @Override
  public synchronized void clear() {
    resetRatio();
    map.clear();
  }

  @Override
  public synchronized E get(K key) {
    E element = map.get(key);
    if (element != null) {
      hit();
    } else {
      miss();
    }
    return element;
  }

  @Override
  public synchronized void put(K key, E element) {
    // Null elements are rejected because get() reports a null element as a miss.
    if (element == null) {
      throw new IllegalArgumentException();
    }
    map.put(key, element);
  }

  @Override
  public synchronized E remove(K key) {
    return map.remove(key);
  }

  @Override
  public synchronized int size() {
    return map.size();
  }

  @Override
  public synchronized Collection<E> values() {
    return new ArrayList<E>(map.values());
  }
}
