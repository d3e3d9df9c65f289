package com.google.android.ytremote.intent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.google.android.ytremote.R;
import com.google.android.ytremote.intent.Intents.IntentAction;
import com.google.android.ytremote.intent.Intents.IntentData;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.util.Preconditions;

/**
 * Passes the broadcasts the watch screen reacts to on to its listener. While the screen is not
 * running, the broadcasts are held back: on return the listener hears once that the connection
 * changed, or else that the play state changed. Errors that came meanwhile are dropped.
 */
public class WatchActivityIntentReceiver extends BroadcastReceiver {

  private static final String LOG_TAG = WatchActivityIntentReceiver.class.getCanonicalName();

  /**
   * The watch screen's reactions to the broadcasts.
   */
  public interface WatchActivityIntentListener {
    /** A big screen connected or disconnected. */
    void onBigScreenConnectionChanged();

    /** @param state 0 stopped, 1 playing, 2 paused */
    void onBigScreenPlayerStateChanged(int state);

    void onBigScreenPlaylistUpdate();

    void onBigScreenPlayStateUpdate();

    /** @param currentVideo the video now current in the shared playlist, or null */
    void onPartyPlaylistModified(VideoId currentVideo);

    void onPlaystateChanged();

    /** @param message string resource of the message */
    void onShowError(int message);
  }

  private static final IntentFilter intentFilter = new IntentFilter();

  static {
    intentFilter.addAction(IntentAction.BIG_SCREEN_CONNECTED.toString());
    intentFilter.addAction(IntentAction.BIG_SCREEN_DISCONNECTED.toString());
    intentFilter.addAction(IntentAction.BIG_SCREEN_PLAYER_STATE_CHANGED.toString());
    intentFilter.addAction(IntentAction.BIG_SCREEN_PLAYLIST_UPDATE.toString());
    intentFilter.addAction(IntentAction.BIG_SCREEN_PLAY_STATE_UPDATE.toString());
    intentFilter.addAction(IntentAction.PARTY_PLAYLIST_MODIFIED.toString());
    intentFilter.addAction(IntentAction.SHARED_PLAYLIST_MODIFIED.toString());
    intentFilter.addAction(IntentAction.PLAYSTATE_CHANGED.toString());
    intentFilter.addAction(IntentAction.LOUNGE_SERVER_CONNECTION_ERROR.toString());
    intentFilter.addAction(IntentAction.CLOUD_SERVICE_NO_NETWORK.toString());
    intentFilter.addAction(IntentAction.CLOUD_SERVICE_IPV6_ERROR.toString());
    // Below the listeners (999, 998) that update the play state from the same broadcasts.
    intentFilter.setPriority(997);
  }

  private final WatchActivityIntentListener listener;
  private boolean watchActivityRunning;
  private boolean missedConnectionChange;
  private boolean missedUpdate;

  public WatchActivityIntentReceiver(WatchActivityIntentListener listener) {
    this.listener = Preconditions.checkNotNull(listener);
  }

  public void register(Context context) {
    context.registerReceiver(this, intentFilter);
  }

  public void unregister(Context context) {
    context.unregisterReceiver(this);
  }

  public void setWatchActivityRunning(boolean running) {
    watchActivityRunning = running;
    if (running) {
      if (missedConnectionChange) {
        listener.onBigScreenConnectionChanged();
      } else if (missedUpdate) {
        listener.onPlaystateChanged();
      }
      missedConnectionChange = false;
      missedUpdate = false;
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      IntentAction action = IntentAction.fromIntent(intent);
      if (!watchActivityRunning) {
        if (action == IntentAction.BIG_SCREEN_CONNECTED
            || action == IntentAction.BIG_SCREEN_DISCONNECTED) {
          missedConnectionChange = true;
        } else {
          missedUpdate = true;
        }
        return;
      }
      switch (action) {
        case BIG_SCREEN_CONNECTED:
        case BIG_SCREEN_DISCONNECTED:
          listener.onBigScreenConnectionChanged();
          break;
        case BIG_SCREEN_PLAYER_STATE_CHANGED:
          listener.onBigScreenPlayerStateChanged(
              intent.getIntExtra(IntentData.PLAYER_STATE_DATA.name(), 0));
          break;
        case BIG_SCREEN_PLAYLIST_UPDATE:
          listener.onBigScreenPlaylistUpdate();
          break;
        case BIG_SCREEN_PLAY_STATE_UPDATE:
          listener.onBigScreenPlayStateUpdate();
          break;
        case PARTY_PLAYLIST_MODIFIED:
          listener.onPartyPlaylistModified(
              (VideoId) intent.getSerializableExtra(IntentData.VIDEO_ID.name()));
          break;
        case SHARED_PLAYLIST_MODIFIED:
          // Here the video id comes as a string.
          String videoId = intent.getStringExtra(IntentData.VIDEO_ID.name());
          listener.onPartyPlaylistModified(videoId != null ? new VideoId(videoId) : null);
          break;
        case PLAYSTATE_CHANGED:
          listener.onPlaystateChanged();
          break;
        case LOUNGE_SERVER_CONNECTION_ERROR:
          listener.onShowError(R.string.error_connecting_to_screen);
          break;
        case CLOUD_SERVICE_NO_NETWORK:
          listener.onShowError(R.string.no_network);
          break;
        case CLOUD_SERVICE_IPV6_ERROR:
          listener.onShowError(R.string.ipv6_error);
          break;
        default:
          break;
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error receiving intent: " + intent, e);
    }
  }
}
