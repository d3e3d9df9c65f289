package com.google.android.ytremote.backend;

import com.google.android.ytremote.backend.logic.ScreenStatusService;
import com.google.android.ytremote.model.ScreenInfo;

/**
 * An implementation of the screen status service, which can be set by classes that have access to
 * this setter: the activities set the screen they connect to, and the cloud service sets whether a
 * screen is in the lounge.
 */
public class SettableScreenStatusService implements ScreenStatusService {

  /**
   * False until a screen is found in the lounge.
   */
  private volatile boolean connected;

  private volatile ScreenInfo screenInfo;

  /**
   * Sets whether a screen is in the lounge of the current connection.
   */
  public void setConnected(boolean connected) {
    this.connected = connected;
  }

  /**
   * Sets the screen that is connected or being connected to; null for this device.
   */
  public void setScreenInfo(ScreenInfo screenInfo) {
    this.screenInfo = screenInfo;
  }

  @Override
  public boolean isConnected() {
    return connected;
  }

  @Override
  public ScreenInfo getScreenInfo() {
    return screenInfo;
  }

}
