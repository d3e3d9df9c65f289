package com.google.android.ytremote.model;

/**
 * Wrapper for pairing codes that are needed to pair with screens.
 */
public class PairingCode extends StringId {

  /**
   * Adds no state. It gives pairing codes their own type so they are not mixed with other StringId
   * values.
   */
  public PairingCode(String id) {
    super(id);
  }
}
