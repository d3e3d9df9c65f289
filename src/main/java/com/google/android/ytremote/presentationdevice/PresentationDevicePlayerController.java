/*
 * Drives playback on whichever presentation device the screen status service currently reports,
 * turning controller calls into asynchronous device commands whose results are mostly only logged.
 * A Timer asks the device for its playing state every 5 seconds once a video has been set.
 * updateIsPlaying turns changes of the cached flag into broadcasts: a change to not playing sends
 * a player-state broadcast, and a change to playing triggers a position query that broadcasts the
 * video id and position. next and previous only log, and stop is a pause. The device is looked up
 * again on each call, so a screen change takes effect without rebuilding this controller.
 */
package com.google.android.ytremote.presentationdevice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.ytremote.YtRemoteApplication;
import com.google.android.ytremote.backend.SharedPlaylistContentService;
import com.google.android.ytremote.backend.logic.PlayerController;
import com.google.android.ytremote.backend.logic.ScreenStatusService;
import com.google.android.ytremote.backend.util.VideoUtil;
import com.google.android.ytremote.intent.Intents;
import com.google.android.ytremote.logic.VideoPlayService;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An implementation of the {@link PlayerController} interface that controls video playback using a PresentationDevice.
 */
public class PresentationDevicePlayerController implements PlayerController {
  /**
   * Used as both the initial delay and the period of the polling task.
   */
  private final static int QUERY_IS_PLAYING_INTERVAL_MS = 5000;
  private final static String LOG_TAG =
      PresentationDevicePlayerController.class.getCanonicalName();
  private final YtRemoteApplication app;
  private final Timer timer;
  /**
   * Assigned only in setPlayingVideo; while it is null, polling and requestPlayState send nothing.
   */
  private Video currentVideo;
  /**
   * Last known playing state, starting false. getAndSet lets the timer thread and callers compare
   * and update it in one step.
   */
  private AtomicBoolean isPlaying;

  public PresentationDevicePlayerController(YtRemoteApplication app) {
    this.app = app;

    isPlaying = new AtomicBoolean();

    // Periodically polls the device for its playing state.
    timer = new Timer();
    // The task runs on the Timer's own background thread, first 5000 ms after construction and
    // then every 5000 ms.
    timer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        PresentationDevice currentDevice = getDevice();
        // Polling waits until there is both a device and a video.
        if (currentDevice != null && currentVideo != null) {
          currentDevice.queryIsPlaying(
              new PresentationDevice.CommandCallback<Boolean>() {
                @Override
                public void onCommandFailed(PresentationDevice.FailureType failureType, String reason) {
                  Log.e(LOG_TAG, "queryIsPlaying failed: " + reason);
                }

                @Override
                public void onCommandSucceeded(Boolean returnValue) {
                  Log.d(LOG_TAG, "queryIsPlaying succeeded: isPlaying=" + returnValue.toString());
                  // Passes the reported state on; a broadcast follows only if it differs from the
                  // cached flag.
                  updateIsPlaying(returnValue);
                }
              });
        }
      }
    }, QUERY_IS_PLAYING_INTERVAL_MS, QUERY_IS_PLAYING_INTERVAL_MS);
  }

  @Override
  public void next() {
    Log.d(LOG_TAG, "next called, doing nothing");
  }

  @Override
  public void pause() {
    if (getDevice() != null) {
      Log.d(LOG_TAG, "pause");
      // Pause does not change isPlaying; the next poll that reports false broadcasts the change.
      getDevice().pause(new VoidCommandCallback("pause"));
    }
  }

  @Override
  public void play() {
    if (getDevice() != null) {
      Log.d(LOG_TAG, "play");
      getDevice().play(new VoidCommandCallback("play"));

      // The flag is set before the device confirms; if it was false, this triggers
      // requestPlayState.
      updateIsPlaying(true);
    }
  }

  @Override
  public void previous() {
    Log.d(LOG_TAG, "previous called, doing nothing");
  }

  @Override
  public void requestPlayState() {
    if (getDevice() != null && currentVideo != null) {
      Log.d(LOG_TAG, "requestPlayState");
      getDevice().queryPositionInMs(
          new PresentationDevice.CommandCallback<Double>() {
            @Override
            public void onCommandFailed(PresentationDevice.FailureType failureType, String reason) {
              Log.e(LOG_TAG, "queryPositionMs failed");
            }

            @Override
            public void onCommandSucceeded(Double returnValue) {
              Log.d(LOG_TAG, "queryPositionMs succeeded");
              Intent intent =
                  Intents.IntentAction.BIG_SCREEN_PLAY_STATE_UPDATE.asIntent();
              // currentVideo is read when the answer arrives, so the broadcast carries whichever
              // video is current at that moment.
              intent.putExtra(Intents.IntentData.VIDEO_ID.name(), currentVideo.getId()
                  .toString());
              intent
                  .putExtra(Intents.IntentData.PLAYBACK_POSITION.name(), returnValue);
              getContext().sendBroadcast(intent);
            }
          });
    }
  }

  @Override
  public void seekTo(int playbackPositionMillis) {
    if (getDevice() != null) {
      Log.i(LOG_TAG, "seekTo");
      // The int milliseconds are widened to the double that the device interface takes.
      getDevice().seek(playbackPositionMillis,
          new VoidCommandCallback("seek"));
    }
  }

  @Override
  public void setPlayingVideo(VideoId videoId, final int playbackPositionMillis) {
    if (getDevice() != null) {
      Log.d(LOG_TAG, String.format("setPlayingVideo %s %d", videoId.toString(),
          playbackPositionMillis));
      // The video to load is resolved from the play service's current play state through the
      // shared playlist service. Storing it in currentVideo also turns on polling.
      VideoId currentVideoId = getVideoPlayService().getPlayState().getVideo();
      currentVideo = getSharedPlaylistContentService().get(currentVideoId);
      Uri videoUrl = VideoUtil.getPlayVideoUri(getContext(), currentVideo, true);

      Log.d(LOG_TAG, String.format("playing video, id=%s, url=%s",
          videoId.toString(),
          videoUrl.toString()));
      // Seek and play are sent only after setUrl succeeds, so the position applies to the newly
      // loaded video; on failure nothing further is sent.
      getDevice().setUrl(videoUrl.toString(),
          new PresentationDevice.CommandCallback<Void>() {
            @Override
            public void onCommandFailed(PresentationDevice.FailureType failureType, String reason) {
              Log.e(LOG_TAG, "setUrl failed: " + reason);
            }

            @Override
            public void onCommandSucceeded(Void returnValue) {
              Log.i(LOG_TAG, "setUrl succeeded");
              seekTo(playbackPositionMillis);
              getDevice().play(new VoidCommandCallback("play"));
            }
          });
      // Marked as playing at once, before setUrl has answered.
      updateIsPlaying(true);
    }
  }

  @Override
  public void setVolume(int newVolume) {
    if (getDevice() != null) {
      Log.d(LOG_TAG, String.format("setVolume: %d", newVolume));
      // Volume arrives on a 0 to 100 scale and is divided by 100.0 for the device's 0 to 1.0
      // range, so 40 becomes 0.4.
      getDevice().setVolume(newVolume/100.0,
          new VoidCommandCallback("setVolume"));
    }
  }

  @Override
  public void stop() {
    pause();
  }

  private Context getContext() {
    return app.getApplicationContext();
  }

  private PresentationDevice getDevice() {
    // Null when there is no screen info; otherwise the device attached to that screen info, which
    // may itself be null.
    return getScreenStatusService().getScreenInfo() == null ? null : getScreenStatusService().getScreenInfo().getPresentationDevice();
  }

  private ScreenStatusService getScreenStatusService() {
    return app.getScreenStatusService();
  }

  private SharedPlaylistContentService getSharedPlaylistContentService() {
    return app.getSharedPlaylistContentService();
  }

  private VideoPlayService getVideoPlayService() {
    return app.getVideoPlayService();
  }

  private void updateIsPlaying(boolean newValue) {
    // getAndSet returns the previous value, so only a transition acts. For example, true to false
    // broadcasts player state 2, false to true requests the play state, and the same value twice
    // does nothing.
    if (isPlaying.getAndSet(newValue) != newValue) {
      if (!newValue) {
        Intent intent = Intents.IntentAction.BIG_SCREEN_PLAYER_STATE_CHANGED.asIntent();
        intent.putExtra(Intents.IntentData.PLAYER_STATE_DATA.name(), 2);
        getContext().sendBroadcast(intent);
      } else {
        requestPlayState();
      }
    }
  }

  /**
   * Shared callback for commands with no return value; it only logs success or failure under the
   * given command name.
   */
  private class VoidCommandCallback
      implements PresentationDevice.CommandCallback<Void> {
    private final String commandName;

    public VoidCommandCallback(String commandName) {
      this.commandName = commandName;
    }

    @Override
    public void onCommandFailed(PresentationDevice.FailureType failureType, String reason) {
      Log.e(LOG_TAG, String.format("%s failed (%s): %s", commandName,
          failureType.name(), reason));
    }

    @Override
    public void onCommandSucceeded(Void returnValue) {
      Log.d(LOG_TAG, String.format("%s succeded", commandName));
    }
  }
}
