package com.google.android.ytremote.backend.logic;

import java.util.Collection;
import java.util.Map;

/**
 * A service able to check the availability for a collection of screens names.
 */
public interface ScreenAvailabilityRetriever {

  /**
   * Loads status for all screens in screenNames.
   *
   * @param screenNames the screen names to load status for.
   * @return a map from screen names to booleans (true if screen is available).
   */
  public Map<String, Boolean> loadStatus(Collection<String> screenNames);
}
