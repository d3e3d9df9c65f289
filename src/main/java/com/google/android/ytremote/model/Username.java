package com.google.android.ytremote.model;

/**
 * A user name on the video service.
 */
public class Username extends StringId {

  /**
   * Stands for a signed-in account that has no user name on the video service. Compare by
   * identity.
   */
  public static final Username UNLINKED_GAIA_USER = new Username("unlinked account");

  public Username(String username) {
    super(username);
  }

  public String toLowerCaseString() {
    return toString().toLowerCase();
  }
}
