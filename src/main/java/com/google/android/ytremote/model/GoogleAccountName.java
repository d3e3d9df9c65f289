package com.google.android.ytremote.model;

/**
 * The name (e-mail address) of an account on the device's account manager.
 */
public class GoogleAccountName extends StringId {

  public GoogleAccountName(String name) {
    super(name);
  }
}
