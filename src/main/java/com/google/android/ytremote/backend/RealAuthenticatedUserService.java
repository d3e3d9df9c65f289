/*
 * Keeps the credentials and profile only in fields, with no persistence or synchronization. clear
 * returns both to the signed-out state: no credentials and the unknown-user profile.
 */
package com.google.android.ytremote.backend;

import android.util.Log;

import com.google.android.ytremote.logic.AuthenticatedUserService;
import com.google.android.ytremote.model.UserCredentials;
import com.google.android.ytremote.model.UserProfile;
import com.google.android.ytremote.util.Preconditions;

/**
 * Stores and retrieves the credentials and profile of the currently authenticated user.
 */
public class RealAuthenticatedUserService implements AuthenticatedUserService {

  private static final String LOG_TAG = RealAuthenticatedUserService.class.getCanonicalName();

  private UserCredentials userCredentials;

  private UserProfile userProfile = UserProfile.UNKOWN_USER;

  @Override
  public void clear() {
    userCredentials = null;
    userProfile = UserProfile.UNKOWN_USER;
  }


  @Override
  public UserCredentials getCredentials() {
    // Callers should check hasCredentials first, because this asserts that credentials are set.
    Preconditions.checkState(userCredentials != null);
    return userCredentials;
  }

  @Override
  public UserProfile getUserProfile() {
    return userProfile;
  }

  @Override
  public boolean hasCredentials() {
    return userCredentials != null;
  }

  @Override
  public void setCredentials(UserCredentials userCredentials) {
    // Passing null is allowed and makes hasCredentials false.
    this.userCredentials = userCredentials;
  }

  @Override
  public void setUserProfile(UserProfile userProfile) {
    // A null profile, or one without a username, is replaced by UNKOWN_USER instead of being
    // stored.
    if (userProfile == null || userProfile.getUsername() == null) {
      Log.w(LOG_TAG, "Trying to set an invalid user profile: " + userProfile);
      this.userProfile = UserProfile.UNKOWN_USER;
    } else {
      this.userProfile = userProfile;
    }
  }

}
