package com.google.android.youtube.cache;

import java.util.Collection;

/**
 * Interface for cache implementations.
 * 
 * @param <K> the type of key used in this cache
 * @param <E> the type of element held in this cache
 */
public interface Cache<K, E> {

  /**
   * Clears the cache.
   */
  void clear();

  /**
   * Returns the element associated with the specified key, if present, or null.
   */
  E get(K key);

  /**
   * Maps the specified key to the specified element.
   */
  void put(K key, E element);

  /**
   * Removes and returns an element from the cache.
   */
  E remove(K key);

  /**
   * Returns the cache hit ratio.
   */
  int ratio();

  /**
   * Returns the number of items in the cache.
   */
  int size();

  /**
   * Returns all elements currently in the cache.
   */
  Collection<E> values();
}
