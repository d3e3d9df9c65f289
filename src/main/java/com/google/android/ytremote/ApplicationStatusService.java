package com.google.android.ytremote;

/**
 * Service for querying the state of the application.
 *
 */
public interface ApplicationStatusService {

  /**
   * @return true if the application currently has a foreground view that is receiving
   *         interaction from the user, and false if the application's last view (i.e., the
   *         currently visible view) is in the background.
   */
  boolean hasForegroundActivity();
}
