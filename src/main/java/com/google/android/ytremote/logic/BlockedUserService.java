package com.google.android.ytremote.logic;

import com.google.android.ytremote.model.Username;

import java.util.Set;

/**
 * Service that provides access to the list of usernames that have been blocked by the user.
 */
public interface BlockedUserService {

  /**
   * Callers treat an exception thrown here as a failed load, not as an empty set.
   */
  public Set<Username> getBlockedUsers();

  public boolean isBlocked(Username username);

  public void block(Username username);

  public void unblock(Username username);
}
