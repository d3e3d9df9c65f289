package com.google.android.ytremote.logic;

import com.google.android.ytremote.model.UserCredentials;
import com.google.android.ytremote.model.UserProfile;

/**
 * Stores authentication information and state separate from the actual user's account.
 */
public interface AuthenticatedUserService {

  /**
   * Clears all authentication user information.
   */
  void clear();


  /**
   * Returns user credentials. Returns {@code null} if no credentials exist.
   *
   * @return currently stored credentials.
   */
  UserCredentials getCredentials();

  /**
   * Returns the stored user profile.
   *
   * @return currently stored profile.
   */
  UserProfile getUserProfile();

  /**
   * Returns {@code true} if user credentials have been gathered.
   *
   * @return {@code true} if user credentials have been gathered.
   */
  boolean hasCredentials();

  /**
   * Updates user credentials.
   *
   * @param userCredentials credentials to store.
   */
  void setCredentials(UserCredentials userCredentials);

  /**
   * Stores a user profile.
   *
   * @param userProfile profile to store.
   */
  void setUserProfile(UserProfile userProfile);


}
