/*
 * Keeps the local play state held by VideoPlayService in step with what the big screen reports, by
 * turning screen broadcasts into PlayState updates. The shared static filter names the five
 * actions handled, and callers register the receiver from getIntentReceiver with that filter. Each
 * intent is dispatched by action: playlist and play-state updates replace the state with a playing
 * video and position, player-state codes only flip the playing flag, and shared-playlist changes
 * switch video only when the current state does not already hold it.
 */
package com.google.android.ytremote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.google.android.ytremote.intent.Intents;
import com.google.android.ytremote.logic.VideoPlayService;
import com.google.android.ytremote.model.PlayState;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.util.Preconditions;

/**
 * Listens for playstate changes from the screen in order to remain in sync.
 */
public class BigScreenPlaystateListener {
  /**
   * Player state codes read from the PLAYER_STATE_DATA extra; PAUSED and STOPPED both mean not
   * playing, and any other code is ignored.
   */
  private static final int PLAYING = 1;
  private static final int PAUSED = 2;
  private static final int STOPPED = 0;

  private static final IntentFilter intentFilter = new IntentFilter();

  private static final String LOG_TAG = BigScreenPlaystateListener.class.getCanonicalName();

  static {
    intentFilter.addAction(Intents.IntentAction.BIG_SCREEN_PLAYLIST_UPDATE.toString());
    intentFilter.addAction(Intents.IntentAction.BIG_SCREEN_PLAY_STATE_UPDATE.toString());
    intentFilter.addAction(Intents.IntentAction.BIG_SCREEN_PLAYER_STATE_CHANGED.toString());
    intentFilter.addAction(Intents.IntentAction.BIG_SCREEN_DISCONNECTED.toString());
    intentFilter.addAction(Intents.IntentAction.SHARED_PLAYLIST_MODIFIED.toString());

    // For ordered broadcasts, receivers with higher priority run first, so 999 places this one
    // ahead of receivers registered with lower values.
    intentFilter.setPriority(999);
  }

  private final VideoPlayService videoPlayService;
  private final IntentReceiver intentReceiver;

  public BigScreenPlaystateListener(VideoPlayService videoPlayService) {
    this.videoPlayService = Preconditions.checkNotNull(videoPlayService);
    this.intentReceiver = new IntentReceiver();
  }

  /**
   * The filter is static and shared by every instance.
   */
  public IntentFilter getIntentFilter() {
    return intentFilter;
  }

  public IntentReceiver getIntentReceiver() {
    return intentReceiver;
  }

  private void onPlayerStateChanged(int state) {
    switch (state) {
      case PLAYING:
        setPlaying(true);
        break;
      case PAUSED:
        setPlaying(false);
        break;
      case STOPPED:
        setPlaying(false);
        break;
      default:
        break;
    }
  }

  /**
   * Does nothing when currentVideo is null; otherwise it replaces the whole state with one always
   * marked playing, e.g. video X at 42.5 becomes a playing state for X at 42.5.
   */
  private void onPlaystateUpdate(VideoId currentVideo, double playbackPosition) {
    StationId stationId = StationId.QUEUE;
    PlayState.Builder builder = new PlayState.Builder();
    if (currentVideo != null) {
      PlayState state = builder
          .setVideo(currentVideo)
          .setPlaybackPosition(playbackPosition)
          .setPlaying(true)
          .build();
      videoPlayService.setPlayState(state, false);
    }
  }

  /**
   * Keeps the video and other fields of the current state and changes only the playing flag; with
   * no current state the call is dropped.
   */
  private void setPlaying(boolean isPlaying) {
    PlayState playState = videoPlayService.getPlayState();
    if (playState != null) {
      playState = new PlayState.Builder(videoPlayService.getPlayState())
          .setPlaying(isPlaying)
          .build();
      videoPlayService.setPlayState(playState, false);
    }
  }

  /**
   * Being an inner class, it applies every decoded intent through the enclosing listener's
   * videoPlayService.
   */
  private final class IntentReceiver extends BroadcastReceiver {

    /**
     * Returns null when the extra is absent.
     */
    public String getExtraString(Intent intent, String name) {
      return intent.hasExtra(name) ? intent.getExtras().getString(name) : null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // Defaults used when extras are absent: no video, position 0.
      VideoId currentVideo = null;
      double playbackPosition = 0;
      try {
        Intents.IntentAction action = Intents.IntentAction.fromIntent(intent);
        switch (action) {
          // A disconnect is handled like a playlist update, so one without a VIDEO_ID extra leaves
          // currentVideo null and the state unchanged.
          case BIG_SCREEN_DISCONNECTED:
          case BIG_SCREEN_PLAYLIST_UPDATE:
            if (intent.hasExtra(Intents.IntentData.VIDEO_ID.name())) {
              currentVideo = new VideoId(getExtraString(intent, Intents.IntentData.VIDEO_ID.name()));
            }
            if (intent.hasExtra(Intents.IntentData.PLAYBACK_POSITION.name())) {
              playbackPosition = intent.getExtras().getDouble(Intents.IntentData.PLAYBACK_POSITION.name());
            }
            onPlaystateUpdate(currentVideo, playbackPosition);
            break;
          case BIG_SCREEN_PLAY_STATE_UPDATE:
            // The video id may not be present:
            if (intent.hasExtra(Intents.IntentData.VIDEO_ID.name())) {
              currentVideo = new VideoId(getExtraString(intent, Intents.IntentData.VIDEO_ID.name()));
            }
            if (intent.hasExtra(Intents.IntentData.PLAYBACK_POSITION.name())) {
              playbackPosition = intent.getExtras().getDouble(Intents.IntentData.PLAYBACK_POSITION.name());
            }
            // Unlike the playlist case, a play-state update without a video clears the state to
            // PlayState.NONE.
            if (currentVideo == null) {
              videoPlayService.setPlayState(PlayState.NONE, false);
            } else {
              onPlaystateUpdate(currentVideo, playbackPosition);
            }
            break;
          case BIG_SCREEN_PLAYER_STATE_CHANGED:
            // Bundle.getInt returns 0 for a missing key, which equals STOPPED, so an intent
            // without this extra marks playback as not playing.
            onPlayerStateChanged(intent.getExtras().getInt(Intents.IntentData.PLAYER_STATE_DATA.name()));
            break;
          case SHARED_PLAYLIST_MODIFIED:
            if (intent.hasExtra(Intents.IntentData.VIDEO_ID.name())) {
              currentVideo = new VideoId(getExtraString(intent, Intents.IntentData.VIDEO_ID.name()));
            }
            // Restarts at 0.0 only when a video is given and the current state is invalid or holds
            // another video; e.g. a state on video A with an intent naming B switches to B, while
            // naming A again leaves it untouched.
            PlayState playState = videoPlayService.getPlayState();
            if (currentVideo != null && (
                  !videoPlayService.isValidPlayState(playState) ||
                  !currentVideo.equals(playState.getVideo()))) {
              onPlaystateUpdate(currentVideo, 0.0);
            }
            break;
          default:
            break;
        }
      } catch (Exception e) {
        // Any exception thrown while decoding or applying the intent is logged here instead of
        // leaving onReceive.
        Log.e(LOG_TAG, "Error receiving intent: " + intent, e);
      }
    }
  }
}
