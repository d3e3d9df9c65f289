package com.google.android.ytremote.util;

/**
 * Element visibility meant for testing.
 */
public @interface VisibleForTesting {

  /**
   * Visibility levels
   */
  public enum Visibility {
     /**
      * Values for productionVisibility, which has no default and so must be given at each use.
      */
     PACKAGE_PRIVATE, PRIVATE, PROTECTED; 
  }
  
  /**
   * Returns the visibility to use in production
   */
  Visibility productionVisibility();
}
