/*
 * Declares one call that returns a PairingCode for a screen name, an access type and a preferred
 * code.
 */
package com.google.android.ytremote.backend.logic;

import com.google.android.ytremote.model.PairingCode;
import com.google.android.ytremote.model.ScreenInfo;

/**
 * Gets a pairing code.
 */
public interface PairingCodeRetriever {
  PairingCode retrievePairingCode(String screenName,
      ScreenInfo.AccessType accessType, String preferredPairingCode);
}
