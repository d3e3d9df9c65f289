/*
 * Lists the online states a contact can be in, each tied to a string resource id that callers read
 * back through getI18Name.
 */
package com.google.android.ytremote.model;

import com.google.android.ytremote.R;

public enum ContactOnlineStatus {
  ONLINE(R.string.available),
  OFFLINE(R.string.not_available),
  IN_PARTY(R.string.joined_party),
  UNKNOWN(R.string.unknown),
  ;

  private final int i18Name;

  private ContactOnlineStatus(int i18Name) {
    this.i18Name = i18Name;
  }

  public int getI18Name() {
    return i18Name;
  }
}
