package com.google.android.youtube.utils;

/**
 * The {@link Clock} that reads the system time.
 */
public class RealClock implements Clock {
  @Override public long currentTimeMillis() {
    return System.currentTimeMillis();
  }
}
