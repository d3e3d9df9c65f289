package com.google.android.youtube.cache;

/**
 * Abstract base class for {@link Cache} implementations
 * 
 * @param <K> the type of key used in this cache
 * @param <E> the type of element held in this cache
 */
public abstract class AbstractCache<K, E> implements Cache<K, E> {
  private int hits = 0;
  private int misses = 0;

  protected final void hit() {
    hits++;
  }

  protected final void miss() {
    misses++;
  }

  protected final void resetRatio() {
    hits = 0;
    misses = 0;
  }

  @Override
  public final int ratio() {
    int total = hits + misses;
    // Whole-number percentage of lookups that hit, rounded down: 2 hits and 1 miss give 66. With
    // no lookups yet it returns 0 instead of dividing by zero.
    return total == 0 ? 0 : hits * 100 / total;
  }
}
