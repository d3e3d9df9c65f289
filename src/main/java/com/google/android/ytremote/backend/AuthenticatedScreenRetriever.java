package com.google.android.ytremote.backend;

import com.google.android.ytremote.model.ScreenId;
import com.google.android.ytremote.util.Nullable;

/**
 * Looks up a screen for the current user.
 */
public interface AuthenticatedScreenRetriever {

  /**
   * May return null, so callers must check before using the screen id.
   */
  @Nullable
  ScreenId retrieveForUser();

}
