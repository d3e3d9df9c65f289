/*
 * Keeps the big screen's playlist and current video in step with the phone, and resends them when
 * the screen does not confirm within two seconds. syncPlayState sends either just the video or a
 * playlist taken with getSubList from the current video, then arms a play-state timer.
 * STATION_CONTENT_MODIFIED broadcasts call updateBigScreenPlaylist, which sends the playlist only
 * when it differs from the last one sent and arms a playlist timer. Confirmation broadcasts cancel
 * the matching timer and set screenPlaylistConfirmed. onReceive, syncPlayState and both timer
 * tasks lock this object, so the timer thread and broadcast delivery do not change the last-sent
 * state at the same time.
 */
package com.google.android.ytremote.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.google.android.ytremote.backend.logic.PartyStatusService;
import com.google.android.ytremote.backend.logic.PlayerController;
import com.google.android.ytremote.backend.logic.ScreenStatusService;
import com.google.android.ytremote.backend.logic.StationContentService;
import com.google.android.ytremote.backend.logic.StationService;
import com.google.android.ytremote.intent.Intents;
import com.google.android.ytremote.intent.Intents.IntentAction;
import com.google.android.ytremote.intent.Intents.IntentData;
import com.google.android.ytremote.model.PlayState;
import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Pushes the play state and playlist to the big screen and resends them until confirmed.
 *
 */
public class RealPlaystatePushService extends BroadcastReceiver {

  private static final String LOG_TAG = RealPlaystatePushService.class.getCanonicalName();
  /**
   * Both resend tasks are one-shot and fire once after this delay in milliseconds, so each
   * unconfirmed send is repeated at most once per arming.
   */
  private static final int WAIT_FOR_CONFIRMATION_MILISECONDS = 2000;

  /**
   * Shared by every instance. Priority 998 orders this receiver against other receivers of the
   * same ordered broadcasts.
   */
  private static IntentFilter intentFilter;

  /** Used to track whether the screen has confirmed the current playlist. */
  private AtomicBoolean screenPlaylistConfirmed = new AtomicBoolean();
  /**
   * Each wait flag is true while its timer task is scheduled, and is cleared when a confirmation
   * or a newer send cancels that task.
   */
  private AtomicBoolean waitingForPlaylistConfirmation = new AtomicBoolean();
  private AtomicBoolean waitingForPlayStateConfirmation = new AtomicBoolean();

  static {
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intents.IntentAction.BIG_SCREEN_CONNECTED.toString());
    filter.addAction(Intents.IntentAction.BIG_SCREEN_DISCONNECTED.toString());
    filter.addAction(Intents.IntentAction.BIG_SCREEN_PLAY_STATE_UPDATE.toString());
    filter.addAction(Intents.IntentAction.BIG_SCREEN_PLAYLIST_CONFIRMED.toString());
    filter.addAction(Intents.IntentAction.STATION_CONTENT_MODIFIED.toString());
    filter.addAction(Intents.IntentAction.QUEUE_MODIFIED.toString());
    intentFilter = filter;
    intentFilter.setPriority(998);
  }

  /**
   * A single Timer thread runs both kinds of task, so their run methods lock this object before
   * touching shared fields.
   */
  private final Timer confirmationTimer;
  private TimerTask playlistConfirmationTask;
  private TimerTask playStateConfirmationTask;
  private final ScreenStatusService screenService;
  private PartyStatusService partyStateService;
  private final StationService stationService;

  // For resending video and playlist.
  private PlayState bigScreenPlayState;
  /**
   * The list last sent to the screen. It is searched for the selected video and compared against
   * new sublists.
   */
  private List<Video> bigScreenPlaylist;
  private PlayerController playerController;

  public RealPlaystatePushService(ScreenStatusService screenService,
      PartyStatusService partyStateService, PlayerController playerController,
      StationService stationService) {
    this.screenService = screenService;
    this.stationService = stationService;
    this.playerController = playerController;
    this.partyStateService = partyStateService;
    this.confirmationTimer = new Timer("Timer - Playlist/Playstate Confirmation");
  }

  public IntentFilter getIntentFilter() {
    return intentFilter;
  }

  /**
   * Any exception, such as a missing extras bundle, is logged and swallowed. A disconnect first
   * handles its extras as a play-state update, then drops the playlist confirmation.
   */
  public synchronized void onReceive(Context context, Intent intent) {
    try {
      IntentAction intentAction = IntentAction.fromString(intent.getAction());
      switch (intentAction) {
        case BIG_SCREEN_CONNECTED:
          onBigScreenConnectionChanged(true);
          break;
        case BIG_SCREEN_DISCONNECTED:
          onBigScreenPlayStateUpdate(intent);
          onBigScreenConnectionChanged(false);
          break;
        case BIG_SCREEN_PLAY_STATE_UPDATE:
          onBigScreenPlayStateUpdate(intent);
          break;
        case BIG_SCREEN_PLAYLIST_CONFIRMED:
          onBigScreenPlaylistConfirmed(
              intent.getExtras().getBoolean(Intents.IntentData.UPDATED.name()));
          break;
        case STATION_CONTENT_MODIFIED:
          PlayState playState = (PlayState)intent.getExtras().get(
              Intents.IntentData.PLAYSTATE_DATA.name());
          // Only a play state that names both a station and a video selects a playlist to push.
          if (playState != null && playState.getStation() != null && playState.getVideo() != null) {
            updateBigScreenPlaylist(playState);
          }
          break;
      }
    } catch (Exception ex) {
      Log.e(LOG_TAG, "Error receiving intent: " + intent, ex);
    }
  }

  /**
   * Acts only when a screen is connected or party mode is on. In party mode, or when the screen
   * has confirmed a playlist containing the video, only the video is sent; otherwise the playlist
   * is sent. The resend timer is armed only for a connected screen.
   */
  public synchronized void syncPlayState(final PlayState playState) {
    if (screenService.isConnected() || partyStateService.isInPartyMode()) {
      // Cancels any pending play-state resend so that an older state is not pushed after this one.
      if (waitingForPlayStateConfirmation.get()) {
        if (playStateConfirmationTask != null) {
          playStateConfirmationTask.cancel();
        }
        waitingForPlayStateConfirmation.set(false);
      }
      if (partyStateService.isInPartyMode() ||
          (screenPlaylistConfirmed.get() && bigScreenHasVideo(playState.getVideo()))) {
        sendVideo(playState);
      } else {
        sendPlaylist(playState);
      }
      if (screenService.isConnected()) {
        setUpConfirmationTimer(playState);
      }
    }
  }

  private boolean bigScreenHasVideo(VideoId selectedVideo) {
    if (bigScreenPlaylist != null) {
      for (int i = 0; i < bigScreenPlaylist.size(); i++) {
        if (bigScreenPlaylist.get(i).getId().equals(selectedVideo)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Compares the new sublist, which starts at the current video, with the last-sent list from that
   * video onward. Example: sent [a,b,c,d] with current c and new [c,d] gives index 2, and size 4
   * equals 2+2; c and d then match, so the result is false. New [c,d,e] fails the size check and
   * returns true. A null last list, or a current video not found in it, counts as changed.
   */
  private boolean bigScreenPlaylistHasChanged(List<Video> newPlaylist, PlayState playState) {
    if (bigScreenPlaylist != null) {
      int indexInBigScreenList = -1;
      for (int i = 0; i < bigScreenPlaylist.size(); i++) {
        if (bigScreenPlaylist.get(i).getId().equals(playState.getVideo())) {
          indexInBigScreenList = i;
          break;
        }
      }

      if (indexInBigScreenList < 0
          || bigScreenPlaylist.size() != newPlaylist.size() + indexInBigScreenList) {
        return true;
      } else if (indexInBigScreenList >= 0) {
        for (int j = indexInBigScreenList; j < bigScreenPlaylist.size(); j++) {
          if (!bigScreenPlaylist.get(j).equals(newPlaylist.get(j - indexInBigScreenList))) {
            return true;
          }
        }
      }
    } else {
      return true;
    }
    return false;
  }

  /**
   * The screen's report confirms the last sent state only when its video matches and its name and
   * type resolve to the same station, and that station still holds the video. A failed lookup by
   * the given type retries with type SCREEN. This relies on bigScreenPlayState being set, which
   * holds whenever the play-state wait flag is on.
   */
  private boolean isBigScreenPlaystateConfirmed(
      String stationName, String stationType, VideoId videoId) {
    if (videoId == null || !videoId.equals(bigScreenPlayState.getVideo())) {
      return false;
    }

    if (stationName == null) {
      return false;
    }

    StationId confirmedStationId =
        stationService.getByNameAndType(stationName, stationType);

    if (confirmedStationId == null) {
      confirmedStationId =
          stationService.getByNameAndType(stationName, StationDescription.Type.SCREEN.toString());
    }

    if (confirmedStationId == null) {
      return false;
    }

    if (!confirmedStationId.equals(bigScreenPlayState.getStation())) {
      return false;
    }

    StationContentService stationContentService = stationService.getContentService(
        confirmedStationId);

    return stationContentService.has(videoId);
  }

  /**
   * Only a disconnect changes anything: after it, the next sync sends the full playlist again.
   */
  private void onBigScreenConnectionChanged(boolean isConnected) {
    if (!isConnected) {
      screenPlaylistConfirmed.set(false);
    }
  }

  /**
   * A confirmation with patched false still stops the resend but leaves the playlist unconfirmed,
   * so the next syncPlayState sends a playlist rather than just the video.
   */
  private void onBigScreenPlaylistConfirmed(boolean patched) {
    if (waitingForPlaylistConfirmation.get()) {
      if (patched) {
        screenPlaylistConfirmed.set(true);
      }
      // The task is non-null here because the wait flag is set only after the task is created.
      playlistConfirmationTask.cancel();
      waitingForPlaylistConfirmation.set(false);
    }
  }

  /**
   * Missing extras become null, and a missing video id yields null rather than a VideoId.
   */
  private void onBigScreenPlayStateUpdate(Intent intent) {
    onBigScreenPlayStateUpdate(parseExtraString(intent, IntentData.STATION_NAME.name()),
        parseExtraString(intent, IntentData.STATION_TYPE.name()),
        intent.hasExtra(IntentData.VIDEO_ID.name())
            ? new VideoId(parseExtraString(intent, IntentData.VIDEO_ID.name())) : null);
  }

  private void onBigScreenPlayStateUpdate(
      String confirmedStationName, String confirmedStationType, VideoId confirmedVideoId) {

    // Reports that arrive with no pending play state, or that do not match it, are ignored.
    if (waitingForPlayStateConfirmation.get()
        && isBigScreenPlaystateConfirmed(confirmedStationName,
        confirmedStationType, confirmedVideoId)) {
      // A matching play state also counts as playlist confirmation, so later syncs of videos in
      // that list send only the video.
      screenPlaylistConfirmed.set(true);
      playStateConfirmationTask.cancel();
      waitingForPlayStateConfirmation.set(false);
    }
  }

  private String parseExtraString(Intent intent, String index) {
    return intent.hasExtra(index) ? intent.getExtras().getString(index) : null;
  }

  /**
   * Sends the sublist from getSubList with count 10 together with the current video and position,
   * then records both as what the screen has. Nothing happens if the station has no content
   * service.
   */
  private void sendPlaylist(final PlayState bigScreenPlayState) {
    if (stationService.hasContentService(bigScreenPlayState.getStation())) {
      StationContentService contentService =
          stationService.getContentService(bigScreenPlayState.getStation());
      if (contentService != null) {
        List<Video> playlist =
            contentService.getSubList(bigScreenPlayState.getVideo(), 10);
        playerController.setPlaylist(stationService.get(bigScreenPlayState.getStation()), playlist,
            bigScreenPlayState.getVideo(), bigScreenPlayState.getPlaybackPosition());
        this.bigScreenPlaylist = playlist;
        this.bigScreenPlayState = bigScreenPlayState;
      }
    }
  }

  private void sendVideo(final PlayState playState) {
    // The playback position is truncated to an int, so 12.9 becomes 12.
    playerController.setPlayingVideo(stationService.get(playState.getStation()),
        playState.getVideo(),
        (int) playState.getPlaybackPosition());
  }

  /**
   * Records the state as last sent and marks the playlist unconfirmed, even after sendVideo. It
   * then schedules one full-playlist resend if no matching play-state report arrives within the
   * delay.
   */
  private void setUpConfirmationTimer(final PlayState bigScreenPlayState) {
    this.bigScreenPlayState = bigScreenPlayState;
    this.screenPlaylistConfirmed.set(false);
    if (playStateConfirmationTask != null) {
      playStateConfirmationTask.cancel();
    }
    playStateConfirmationTask = new TimerTask() {
      @Override
      public void run() {
        // Runs on the timer thread, so it locks this object to avoid interleaving with onReceive
        // and syncPlayState.
        synchronized (RealPlaystatePushService.this) {
          if (!screenPlaylistConfirmed.get()) {
            sendPlaylist(bigScreenPlayState);
          }
        }
      }
    };
    confirmationTimer.schedule(playStateConfirmationTask, WAIT_FOR_CONFIRMATION_MILISECONDS);
    waitingForPlayStateConfirmation.set(true);
  }

  /**
   * Acts only for a connected screen outside party mode. A pending playlist resend is cancelled
   * first. The list is sent if the screen has not confirmed one or if the new sublist differs from
   * the last one sent, and a single resend is then scheduled after the delay.
   */
  private void updateBigScreenPlaylist(PlayState playState) {
    if (screenService.isConnected() && !partyStateService.isInPartyMode()) {
      if (waitingForPlaylistConfirmation.get()) {
        if (playlistConfirmationTask != null) {
          playlistConfirmationTask.cancel();
        }
        waitingForPlaylistConfirmation.set(false);
      }
      final StationId stationId = playState.getStation();
      StationContentService contentService = stationService.getContentService(stationId);
      final List<Video> playlistToSend = contentService.getSubList(playState.getVideo(),
          10);
      if (!screenPlaylistConfirmed.get() || bigScreenPlaylistHasChanged(playlistToSend, playState)) {
        if (updatePlaylist(stationId, playlistToSend)) {
          screenPlaylistConfirmed.set(false);
          if (playlistConfirmationTask != null) {
            playlistConfirmationTask.cancel();
          }
          playlistConfirmationTask = new TimerTask() {
            @Override
            public void run() {
              synchronized (RealPlaystatePushService.this) {
                if (!screenPlaylistConfirmed.get()) {
                  updatePlaylist(stationId, playlistToSend);
                }
              }
            }
          };
          confirmationTimer.schedule(playlistConfirmationTask, WAIT_FOR_CONFIRMATION_MILISECONDS);
          waitingForPlaylistConfirmation.set(true);
        }
      }
    }
  }

  /**
   * Always returns true after sending, and records the list as the screen's current playlist.
   */
  private boolean updatePlaylist(StationId stationId, List<Video> playlist) {
    playerController.updatePlaylist(stationService.get(stationId), playlist);
    bigScreenPlaylist = playlist;
    return true;
  }
}
