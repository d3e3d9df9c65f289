package com.google.android.ytremote.intent;

import android.content.Intent;

/**
 * The broadcast actions the app sends to itself, and the keys of their extras.
 */
public class Intents {

  private static final String ACTION_PREFIX = "com.google.android.ytremote.intent.action.";

  /**
   * Broadcast actions. toString() gives the action string, the constant name after
   * "com.google.android.ytremote.intent.action.".
   */
  public enum IntentAction {
    AUTHORIZATION_FAILED,
    AUTHORIZATION_LIGHTWEIGHT_ACCOUNT,
    AUTHORIZATION_SUCCEDED,
    BIG_SCREEN_CONNECTED,
    BIG_SCREEN_DISCONNECTED,
    BIG_SCREEN_PLAYER_STATE_CHANGED,
    BIG_SCREEN_PLAYLIST_CONFIRMED,
    BIG_SCREEN_PLAYLIST_UPDATE,
    BIG_SCREEN_PLAY_STATE_UPDATE,
    CLOUD_SERVICE_IPV6_ERROR,
    CLOUD_SERVICE_NO_NETWORK,
    CONNECTION_STATUS_CONNECTED,
    CONNECTION_STATUS_DISCONNECTED,
    CONNECTION_STATUS_STARTED_CONNECTING,
    CONNECTION_STATUS_STOPPED_CONNECTING,
    END_PARTY_MODE,
    LOUNGE_SERVER_CONNECTION_ERROR,
    LOUNGE_STATUS,
    PARTY_LOUNGE_STATUS,
    PARTY_PLAYLIST_MODIFIED,
    PARTY_QUEUE_INITIALIZED,
    PLAYSTATE_CHANGED,
    QUEUE_MODIFIED,
    QUEUE_MODIFIED_VIDEO_ADDED,
    QUEUE_MODIFIED_VIDEO_REMOVED,
    REFRESH,
    REMOTE_CALL_ERROR,
    SHARED_PLAYLIST_MODIFIED,
    STATION_CONTENT_MODIFIED,
    USER_JOINED_PARTY,
    USER_LEFT_PARTY;

    /** A new intent with this action. */
    public Intent asIntent() {
      return new Intent(toString());
    }

    @Override
    public String toString() {
      return ACTION_PREFIX + name();
    }

    /**
     * @return the action whose action string this is
     * @throws IllegalArgumentException for any other string
     * @throws NullPointerException for null
     */
    public static IntentAction fromString(String action) {
      if (!action.startsWith(ACTION_PREFIX)) {
        throw new IllegalArgumentException("Unknown action " + action);
      }
      return valueOf(action.substring(ACTION_PREFIX.length()));
    }

    /** The action of the given intent, as fromString. */
    public static IntentAction fromIntent(Intent intent) {
      return fromString(intent.getAction());
    }
  }

  /** Keys of the extras; the key is the constant name. */
  public enum IntentData {
    DEVICE_NAMES,
    DEVICE_TYPES,
    ERROR_CODE,
    ORIGINAL_METHOD,
    PLAYBACK_POSITION,
    PLAYER_STATE_DATA,
    PLAYLIST,
    PLAYSTATE_DATA,
    SCREEN_INFO,
    SESSION_TOKEN,
    STATION_NAME,
    STATION_TYPE,
    UPDATED,
    USERNAME,
    USERNAMES,
    VIDEO_ID
  }

  private Intents() {
  }
}
