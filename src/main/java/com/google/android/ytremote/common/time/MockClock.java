package com.google.android.ytremote.common.time;

import com.google.android.youtube.utils.Clock;

/**
 * A clock that returns a static time. This is useful for testing features that depend on the time
 * having a specific value.
 */
public class MockClock implements Clock {
  private long time;

  public MockClock() {
    time = 0L;
  }

  /** Set the time returned by this clock. */
  public void setTime(long time) {
    this.time = time;
  }

  @Override public long currentTimeMillis() {
    return time;
  }
}
