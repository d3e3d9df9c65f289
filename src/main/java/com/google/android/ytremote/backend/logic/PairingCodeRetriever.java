package com.google.android.ytremote.backend.logic;

import com.google.android.ytremote.model.PairingCode;
import com.google.android.ytremote.model.ScreenInfo;

/**
 * Gets a pairing code.
 */
public interface PairingCodeRetriever {
  /**
   * Requests a pairing code for the screen of the given lounge token, to be shared under
   * screenName with the given access type.
   */
  PairingCode retrievePairingCode(String loungeToken,
      ScreenInfo.AccessType accessType, String screenName);
}
