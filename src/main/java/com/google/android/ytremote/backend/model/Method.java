package com.google.android.ytremote.backend.model;

/**
 * The messages exchanged with the screen through the lounge. The wire name is the constant name.
 */
public enum Method {
  // Remote to screen.
  ADD_VIDEO,
  ADD_VIDEOS,
  CLEAR_PLAYLIST,
  GET_NOW_PLAYING,
  HIDE_QR_CODE,
  INIT_PARTY_MODE,
  INSERT_VIDEO,
  MOVE_VIDEO,
  NEXT,
  PARTY_GET_LOUNGE_STATUS,
  PAUSE,
  PLAY,
  PREV,
  REMOVE_VIDEO,
  SEEK_TO,
  SEND_PARTY_INVITE,
  SET_PLAYLIST,
  SET_VIDEO,
  SET_VOLUME,
  SHOW_QR_CODE,
  STOP,
  UPDATE_PLAYLIST,
  UPDATE_USERNAME,
  USER_DECLINED_PARTY,
  USER_LEFT_PARTY,
  // Both ways.
  END_PARTY_MODE,
  // Screen to remote.
  CONFIRM_PLAYLIST_UPDATE,
  LOUNGE_STATUS,
  NOW_PLAYING,
  NOW_PLAYING_PLAYLIST,
  PLAYLIST_MODIFIED,
  REMOTE_CALL_ERROR,
  SCREEN_CONNECTED,
  SCREEN_DISCONNECTED,
  STATE_CHANGED;

  /**
   * @return the method with this wire name, or null for null or a name this client does not know
   */
  public static Method fromString(String name) {
    if (name == null) {
      return null;
    }
    try {
      return valueOf(name);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
