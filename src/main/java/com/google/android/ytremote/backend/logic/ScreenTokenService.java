package com.google.android.ytremote.backend.logic;

/**
 * Provides access to a screen token. If a screen token cannot be obtained or
 * refreshed, {@link com.google.android.ytremote.backend.logic.exception.AuthExceptionReceiver}
 * will be notified.
 */
public interface ScreenTokenService {
  /**
   * Gets the screen token. Must not be called from the UI thread.
   */
  String getToken();

  /**
   * @return true if we have obtained a screen token.
   */
  boolean hasToken();
}
