/*
 * Tracks the current play state for local playback and mirrors it to a connected screen.
 * Navigation and play calls change playState under the object's lock and announce it with an
 * ordered broadcast; next, previous and playVideo then push the video and position to the remote
 * player after leaving the lock. next and previous walk the shared playlist, skipping videos that
 * cannot play locally while no screen is connected, and auto-played next steps also limit how many
 * moderated videos play until the count is cleared.
 */
package com.google.android.ytremote.backend;

import static com.google.android.ytremote.util.Preconditions.checkNotNull;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.ytremote.backend.logic.PlayerController;
import com.google.android.ytremote.backend.logic.ScreenStatusService;
import com.google.android.ytremote.intent.Intents;
import com.google.android.ytremote.logic.VideoPlayService;
import com.google.android.ytremote.model.PlayState;
import com.google.android.ytremote.model.Video;

public class RealVideoPlayService implements VideoPlayService {

  private static final String LOG_TAG = RealVideoPlayService.class.getCanonicalName();

  /**
   * canBeAutoPlayed passes while the count is at most 3, so counts 0 to 3 allow four moderated
   * auto-plays and the fifth is refused.
   */
  private static final int AUTOPLAY_MODERATED_LIMIT = 3;

  private final Context applicationContext;
  private final PlayerController remotePlayerController;
  private final ScreenStatusService screenService;
  private final SharedPlaylistContentService sharedPlaylistContentService;

  private PlayState playState;
  /**
   * Raised only by switchToVideo for AUTO plays of moderated videos; reset by
   * clearAutoPlayModeratedCount.
   */
  private int autoPlayModeratedCount;

  public RealVideoPlayService(Context applicationContext,
                              ScreenStatusService screenService,
                              PlayerController remoteYouTubePlayer,
                              SharedPlaylistContentService sharedPlaylistContentService) {
    this.screenService = screenService;
    this.sharedPlaylistContentService = sharedPlaylistContentService;
    this.applicationContext = checkNotNull(applicationContext);
    this.remotePlayerController = remoteYouTubePlayer;

    playState = PlayState.NONE;
    autoPlayModeratedCount = 0;
  }

  @Override
  public void clearAutoPlayModeratedCount() {
    autoPlayModeratedCount = 0;
  }

  @Override
  public PlayState getPlayState() {
    return playState;
  }

  @Override
  public synchronized boolean isValidPlayState(PlayState playstate) {
    // Depends only on the stored playState, not the argument: true when a state is set and it
    // names a video.
    return notEmptyPlayState();
  }

  @Override
  public synchronized boolean isValidPlayStateVideo(PlayState playstate) {
    return isValidPlayState(playstate) && sharedPlaylistContentService.has(playstate.getVideo());
  }

  @Override
  public boolean next(PlayType playType) {
    synchronized (this) {
      // Without a current playlist video, a connected screen is asked to advance by itself; either
      // way the caller gets false.
      if (!isValidPlayStateVideo(playState)) {
        if (screenService.isConnected()) {
          remotePlayerController.next();
        } else {
          Log.e(LOG_TAG, "Moving to the next video before having a playstate");
        }
        return false;
      }

      if (sharedPlaylistContentService.has(playState.getVideo()) &&
          sharedPlaylistContentService.hasNext(playState.getVideo())) {
        Video currentVideo = sharedPlaylistContentService.get(playState.getVideo());

        // Skip ahead to the first video that can be played here, or stop at the last one.
        do {
          // Starting after the current video, stop at the first one a connected screen can take,
          // or that plays locally and is user-requested or within the moderated limit; otherwise
          // the loop ends on the last video.
          currentVideo = sharedPlaylistContentService.getNext(currentVideo.getId());
          if (screenService.isConnected() || (currentVideo.isPlayableLocally()
              && (playType == PlayType.USER || canBeAutoPlayed(currentVideo)))) {
            break;
          }
        } while (sharedPlaylistContentService.hasNext(currentVideo.getId()));

        // The loop can end on a video that failed its test, so it is checked again; for USER plays
        // only local playability matters.
        if (screenService.isConnected() || !canNotBePlayedLocally(currentVideo, playType)) {
          switchToVideo(currentVideo, playType);
        } else {
          return false;
        }
      } else {
        return false;
      }
    }
    // Sent after the synchronized block has been left, using the state switchToVideo just stored.
    syncPlayState();
    return true;
  }

  @Override
  public synchronized void pause() {
    // Local state changes only when a video is set, but a connected screen is told to pause either
    // way.
    if (notEmptyPlayState()) {
      playState = new PlayState.Builder(playState)
          .setPlaying(false)
          .build();
      announcePlaystate();
    }
    if (screenService.isConnected()) {
      remotePlayerController.pause();
    }
  }

  @Override
  public synchronized void play() {
    if (notEmptyPlayState()) {
      playState = new PlayState.Builder(playState)
          .setPlaying(true)
          .build();
      announcePlaystate();
    }
    if (screenService.isConnected()) {
      remotePlayerController.play();
    }
  }

  @Override
  public void playVideo(Video video) {
    synchronized (this) {
      checkNotNull(video);
      switchToVideo(video, PlayType.USER);
    }
    syncPlayState();
  }

  @Override
  public boolean previous() {
    synchronized (this) {
      if (!isValidPlayStateVideo(playState)) {
        if (screenService.isConnected()) {
          remotePlayerController.previous();
        } else {
          Log.e(LOG_TAG, "Moving to the next video before having a playstate");
        }
        return false;
      }

      if (sharedPlaylistContentService.hasPrevious(playState.getVideo())) {
        Video prev = sharedPlaylistContentService.get(playState.getVideo());
        // Steps back over videos that cannot play locally while disconnected, stopping at the
        // first playable one or the start of the playlist; moderation limits do not apply here.
        do {
          prev = sharedPlaylistContentService.getPrevious(prev.getId());
        } while (!screenService.isConnected() && !prev.isPlayableLocally() &&
                 sharedPlaylistContentService.hasPrevious(prev.getId()));

        if (screenService.isConnected() || prev.isPlayableLocally()) {
          switchToVideo(prev, PlayType.USER);
        } else {
          return false;
        }
      } else {
        return false;
      }
    }
    syncPlayState();
    return true;
  }

  @Override
  public void setPlayState(PlayState playstate, boolean notifyBigScreen) {
    synchronized (this) {
      // A null state resets to NONE and a state without a video is stored as given; neither is
      // sent to the screen.
      if (playstate == null) {
        playState = PlayState.NONE;
        return;
      }
      playState = playstate;
      if (playstate.getVideo() == null) {
        return;
      }
    }
    if (notifyBigScreen) {
      syncPlayState();
    }
  }

  @Override
  public synchronized void stop() {
    // Only a set state is cleared, announced and stopped remotely; repeated stops do nothing.
    if (playState  != PlayState.NONE) {
      playState = PlayState.NONE;
      announcePlaystate();
      remotePlayerController.stop();
    }
  }

  private void announcePlaystate() {
    Intent intent = new Intent(Intents.IntentAction.PLAYSTATE_CHANGED.toString());
    // The ordered broadcast carries only the action and requires no receiver permission.
    applicationContext.sendOrderedBroadcast(intent, null);
  }

  private boolean canBeAutoPlayed(Video video) {
    return !video.isAutoPlayModerated() ||
        autoPlayModeratedCount <= AUTOPLAY_MODERATED_LIMIT;
  }

  private boolean canNotBePlayedLocally(Video currentVideo, PlayType playType) {
    // True when the video cannot play here at all, or when an auto-play would exceed the moderated
    // limit.
    return (!currentVideo.isPlayableLocally()) ||
           (playType == PlayType.AUTO &&
            !canBeAutoPlayed(currentVideo));
  }

  private boolean notEmptyPlayState() {
    return playState != PlayState.NONE && playState.getVideo() != null;
  }

  private void switchToVideo(Video video, PlayType playType) {
    if (playType == PlayType.AUTO && video.isAutoPlayModerated()) {
      autoPlayModeratedCount += 1;
    }
    // Each switch starts from position 0; playing is true only when the video has an id.
    playState = new PlayState.Builder()
        .setVideo(video.getId())
        .setPlaybackPosition(0)
        .setPlaying(video.getId() != null)
        .build();
    announcePlaystate();
  }

  private void syncPlayState() {
    // Only a state naming a video is pushed; its playback position is cast to int for the remote
    // call.
    if (isValidPlayState(playState)) {
      remotePlayerController.setPlayingVideo(playState.getVideo(),
                                             (int) playState.getPlaybackPosition());
    }
  }

}
