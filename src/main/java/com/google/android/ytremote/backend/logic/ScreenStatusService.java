package com.google.android.ytremote.backend.logic;

import com.google.android.ytremote.model.ScreenInfo;

/**
 * Interface to query the status of the connected screen.
 */
public interface ScreenStatusService {

  /**
   * @return true if a screen is connected. Must be called for by the background
   * thread, and should take no more than 5 seconds to return. Can be called
   * from subthreads. Will return false if the connection is occuring.
   */
  boolean isConnected();

  /**
   * @return screen info. Null if no screen is connected.
   */
  ScreenInfo getScreenInfo();

}
