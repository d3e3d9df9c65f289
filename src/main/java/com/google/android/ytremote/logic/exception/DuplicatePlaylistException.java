package com.google.android.ytremote.logic.exception;

/**
 * Playlist cannot be created because the User already has one with the same name.
 */
public class DuplicatePlaylistException extends BadRequestException {

  /**
   * Extends BadRequestException, so handlers for that type also catch this one; catch this first
   * to handle name clashes separately.
   */
  public DuplicatePlaylistException(String message, Throwable cause) {
    super(message, cause);
  }

  public DuplicatePlaylistException(String message) {
    super(message);
  }

  public DuplicatePlaylistException(Throwable cause) {
    super(cause);
  }
}
