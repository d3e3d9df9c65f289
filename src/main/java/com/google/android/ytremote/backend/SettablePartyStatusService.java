/*
 * A plain mutable party-mode flag behind PartyStatusService, with no synchronization.
 */
package com.google.android.ytremote.backend;

import com.google.android.ytremote.backend.logic.PartyStatusService;

/**
 * Defines whether client is in party mode.
 *
 */
public class SettablePartyStatusService implements PartyStatusService {
  /**
   * Starts false, so a new instance reports that it is not in party mode.
   */
  private boolean isInPartyMode;

  public boolean isInPartyMode() {
    return isInPartyMode;
  }

  public void setInPartyMode(boolean isInPartyMode) {
    this.isInPartyMode = isInPartyMode;
  }

}
