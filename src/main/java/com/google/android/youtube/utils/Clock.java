package com.google.android.youtube.utils;

/**
 * Source of the current time, so that time-dependent code can be run with a fixed time.
 */
public interface Clock {
  /** Milliseconds since the epoch, as {@link System#currentTimeMillis()}. */
  long currentTimeMillis();
}
