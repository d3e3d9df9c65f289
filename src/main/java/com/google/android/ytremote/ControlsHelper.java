/*
 * Connects a remote-control screen to the app-wide playback services. It builds a Controls widget
 * wired to three things: a button listener, a feedback service and a scrubber listener. Backend
 * play states come in through setPlayState, which pauses or resumes the elapsed-time clock. When a
 * different video arrives, it also restarts that clock and sets the scrubber duration, then keeps
 * the state in currentState for the next comparison. Button presses go out to VideoPlayService and
 * PlayerController, most of them logged to Analytics. While the extra controls are shown, a timer
 * copies the elapsed time onto the scrubber once a second through the UI thread.
 */
package com.google.android.ytremote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.android.youtube.auth.UserAuthorizer;
import com.google.android.youtube.ui.Controls;
import com.google.android.youtube.ui.Toasts;
import com.google.android.ytremote.backend.SharedPlaylistContentService;
import com.google.android.ytremote.backend.logic.AsyncLoadService;
import com.google.android.ytremote.backend.logic.CloudService;
import com.google.android.ytremote.backend.logic.ElapsedTimeService;
import com.google.android.ytremote.backend.logic.PlayerController;
import com.google.android.ytremote.backend.logic.ScreenStatusService;
import com.google.android.ytremote.backend.logic.YouTubeService;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.logic.Analytics;
import com.google.android.ytremote.logic.AuthenticatedUserService;
import com.google.android.ytremote.logic.FeedbackService;
import com.google.android.ytremote.logic.PlayerControlsListener;
import com.google.android.ytremote.logic.VideoPlayService;
import com.google.android.ytremote.model.PlayState;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.util.Preconditions;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A helper class for managing video player controls and elapsed time.
 */
public class ControlsHelper {

  /**
   * Called by moveToNextVideo when next() does not advance and the state read before that call is
   * valid; lastState is that earlier state.
   */
  public static interface OnPlaylistEndedListener {
    public void onPlaylistEnded(PlayState lastState);
  }

  /**
   * Used as both the first delay and the period of the scrubber timer, so the displayed time
   * changes once a second.
   */
  private static final int SCRUBBER_UPDATE_INTERVAL_MS = 1000;

  /**
   * Fallback of 300000 ms, that is five minutes, used when there is no Video or when its async
   * load fails.
   */
  private static final int DEFAULT_VIDEO_DURATION_MS = 300000;

  private final Analytics analytics;

  private final Activity parentActivity;

  private final ElapsedTimeService elapsedTimeService;

  private final PlayerControlsListener playerControllerListener;

  private final Controls playerControls;

  private final ScreenStatusService screenStatusService;
  
  private final VideoPlayService videoPlayService;

  private final PlayerController playerController;

  private final CloudService cloudService;

  private final Toasts toastWindow;

  private final FeedbackService feedbackListener;

  private final AuthenticatedUserService authenticatedUserService;

  private final SharedPlaylistContentService sharedPlaylistContentService;

  private final UserAuthorizer userAuthorizer;

  private final OnPlaylistEndedListener onPlaylistEndedListener;

  private final YouTubeService youtubeService;

  private final AsyncLoadService<VideoId, Video> videoService;

  /**
   * Last state given to setPlayState, which newVideo compares against; null means no video has
   * been seen, so the next valid state counts as new.
   */
  private PlayState currentState;

  public ControlsHelper(BaseActivity activity, Toasts toasts,
      OnPlaylistEndedListener onPlaylistEndedListener) {
    this.parentActivity = Preconditions.checkNotNull(activity);
    this.toastWindow = Preconditions.checkNotNull(toasts);
    this.onPlaylistEndedListener = Preconditions.checkNotNull(onPlaylistEndedListener);
    // Assumes the activity's application is a YtRemoteApplication; any other application class
    // fails here with a ClassCastException.
    YtRemoteApplication application = (YtRemoteApplication) activity.getApplication();
    this.analytics = application.getAnalytics();
    this.cloudService = application.getCloudService();
    this.elapsedTimeService = application.getElapsedTimeService();
    this.playerController = application.getPlayerController();
    // The anonymous listener only reads fields when a button is pressed, so fields assigned after
    // this line are already set by then.
    this.playerControllerListener = createPlayerControllerListener();
    this.screenStatusService = application.getScreenStatusService();
    this.videoPlayService = application.getVideoPlayService();
    this.videoService = application.getVideoService();
    this.youtubeService = application.getCachedYouTubeService();
    this.sharedPlaylistContentService = application.getSharedPlaylistContentService();
    this.authenticatedUserService = application.getAuthenticatedUserService();
    this.userAuthorizer = application.getUserAuthorizer();
    this.feedbackListener = new AuthenticatingFeedbackService(activity, analytics,
        sharedPlaylistContentService, toasts, videoPlayService, youtubeService,
        authenticatedUserService, userAuthorizer);
    // Built last because it needs the button listener and feedback service created above.
    this.playerControls = new Controls(activity, playerControllerListener,
        feedbackListener, createScrubberToggleListner());
  }

  public FeedbackService getFeedbackListner() {
    return feedbackListener;
  }

  public PlayerControlsListener getListener() {
    return playerControllerListener;
  }

  /**
   * Called by Activity when the back button is pressed.
   * 
   * @return true iff we consumed the back button
   */
  public boolean onBackPressed() {
    // The back press is consumed only when the extra controls are expanded and not pinned open;
    // otherwise the activity handles it.
    if (playerControls.isExpanded() && !playerControls.isAlwaysShowExtra()) {
      playerControls.collapse();
      return true;
    }
    return false;
  }

  /**
   * Called by Activity when the video has stopped.
   */
  public void onVideoStopped() {
    elapsedTimeService.stop();
  }

  /**
   * @see Controls#setVisibility(int)
   */
  public void setControlsVisibility(int visibility) {
    playerControls.setVisibility(visibility);
  }

  /**
   * @see Controls#setDislikeSelected(boolean)
   */
  public void setDislikeSelected(boolean value) {
    playerControls.setDislikeSelected(value);
  }

  /**
   * @see Controls#setLikeSelected(boolean)
   */
  public void setLikeSelected(boolean value) {
    playerControls.setLikeSelected(value);
  }

  /**
   * Sets the playing state of the player as reported by the backend. If the
   * playState indicates a new video, the necessary initialisations are done as
   * well, e.g. setting design values for the scrubber.
   * 
   * @param playState the {@link PlayState} to used to update the player
   * @param video the {@link Video} corresponding to the {@link PlayState}
   */
  public void setPlayState(PlayState playState, Video video) {
    // A null state clears currentState without touching the controls or the clock, so the next
    // valid state is treated as a new video.
    if (playState == null) {
      currentState = playState;
      return;
    }

    playerControls.setPlayingState(playState.isPlaying());
    // Runs before the new-video check, so the clock follows play/pause even for repeated states of
    // the same video.
    if (playState.isPlaying()) {
      elapsedTimeService.play();
    } else {
      elapsedTimeService.pause();
    }

    if (newVideo(playState)) {
      // Restarts the clock at the backend's position and in its current playing mode.
      elapsedTimeService.start(playState.getPlaybackPosition(), playState.isPlaying());

      // When a new video is played, and the video is empty, this requires a
      // load from the youtube service.
      if (video != null && video.getLoadingState() == Video.LoadingState.EMPTY) {
        // An EMPTY Video has no duration yet, so it is loaded by the play state's video id. Its
        // duration in seconds becomes milliseconds, e.g. 212.5 s gives 212500.
        videoService.asyncLoad(playState.getVideo(), RcAsyncTask.Priority.HIGH,
            new AsyncLoadService.Listener<VideoId, Video>() {

              public void onError(VideoId toLoad) {
                playerControls.setVideoDuration(DEFAULT_VIDEO_DURATION_MS);
              }

              public void onSuccess(Video result) {
                playerControls.setVideoDuration((int) (result.getDuration() * 1000));
              }
            });
      } else {
        // Converts seconds to milliseconds and truncates to int, e.g. 240 s gives 240000; a null
        // video falls back to the default.
        playerControls.setVideoDuration((int) ((video != null) ? video.getDuration() * 1000 :
            DEFAULT_VIDEO_DURATION_MS));
      }
    }

    // Stored only after the newVideo check, so that check always compares against the previous
    // state.
    currentState = playState;
  }

  /**
   * @see Controls#showPlayerControls(boolean)
   */
  public void showPlayerControls(boolean backButtonPressed) {
    playerControls.showPlayerControls(backButtonPressed);
  }

  /**
   * Updates the current play time in the play state.
   */
  public void updateCurentTime() {
    // The local shadows the field: this is the service's current state, not the one last passed to
    // setPlayState.
    PlayState currentState = videoPlayService.getPlayState();
    // Only a connected screen with a valid state is updated; the clock's milliseconds become
    // seconds, e.g. 95300 gives 95.3.
    if (screenStatusService.isConnected() && videoPlayService != null
        && videoPlayService.isValidPlayState(currentState)) {
      videoPlayService.setPlayState(
          new PlayState.Builder(currentState)
              .setPlaybackPosition(elapsedTimeService.getCurrentTime() / 1000.0).build(), false);
    }
  }

  /**
   * Creates the listener that reacts to the player control buttons.
   */
  private PlayerControlsListener createPlayerControllerListener() {
    return new PlayerControlsListener() {
      public void onNext() {
        ControlsHelper.this.analytics.trackEvent(Analytics.Event.CONTROL_NEXT);
        moveToNextVideo();
      }

      public void onPrevious() {
        ControlsHelper.this.analytics.trackEvent(Analytics.Event.CONTROL_PREVIOUS);
        // previous() returns false when there is nothing before the current video, and the user
        // then sees a short toast.
        if (!ControlsHelper.this.videoPlayService.previous()) {
          toastWindow.showMiddleToast(R.string.beginning_of_playlist, Toast.LENGTH_SHORT);
        }
      }

      public void onSeekTo(long pos) {
        ControlsHelper.this.analytics.trackEvent(Analytics.Event.CONTROL_SEEK_TO);
        // pos is in milliseconds and is truncated to whole seconds, e.g. 125750 gives 125. The
        // service state gets the whole seconds, while the clock below keeps the exact
        // milliseconds.
        int seekTime = (int) (pos / 1000);
        ControlsHelper.this.playerController.seekTo(seekTime);
        PlayState playState = ControlsHelper.this.videoPlayService.getPlayState();
        if (ControlsHelper.this.videoPlayService.isValidPlayState(playState)) {
          ControlsHelper.this.videoPlayService.setPlayState(
              new PlayState.Builder(playState).setPlaybackPosition(seekTime).build(), false);
        }
        elapsedTimeService.setCurrentTime(pos);
      }

      public void onSendVideo() {
        // This event is counted only while the cloud service is not connected; otherwise the press
        // does nothing here.
        if (!cloudService.isConnected()) {
          ControlsHelper.this.analytics.trackEvent(Analytics.Event.CONTROL_FLING);
        }
      }

      public void onTogglePlayPause() {
        ControlsHelper.this.analytics.trackEvent(Analytics.Event.CONTROL_PLAY_PAUSE);
        PlayState currentState = videoPlayService.getPlayState();
        // With no play state, the toggle is ignored.
        if (currentState != null) {
          if (currentState.isPlaying()) {
            videoPlayService.pause();
          } else {
            videoPlayService.play();
          }
        }
      }
    };
  }

  private Controls.ScrubberToggleListener createScrubberToggleListner() {
    return new Controls.ScrubberToggleListener() {

      // Created in onShow and cancelled in onHide; it belongs to this one listener instance.
      private Timer timer;

      public void onHide() {
        analytics.trackEvent(Analytics.Event.EXTRA_CONTROLS_HIDE);
        if (timer != null) {
          timer.cancel();
        }
      }

      public void onShow() {
        analytics.trackEvent(Analytics.Event.EXTRA_CONTROLS_SHOW);
        SharedPreferences prefs = parentActivity.getSharedPreferences(
            "lounge", Context.MODE_PRIVATE);
        // The volume promo shows once: the flag is written to the "lounge" preferences right after
        // the toast.
        if (!prefs.getBoolean(C.pref.dont_show_volume_promo, false)) {
          toastWindow.showMiddleToast(R.string.promo_volume, -1);
          RcAsyncTask.commitPreferences(prefs.edit()
              .putBoolean(C.pref.dont_show_volume_promo, true));
        }

        // reset the current time on the scrubber and start updating it
        playerControls.setCurrentTime((int) elapsedTimeService.getCurrentTime());
        // TimerTask runs on the timer's own thread, so the view update is posted to the UI thread
        // below.
        timer = new Timer("Timer - Update scrubber");
        // The first tick waits one interval, because the line above has already set the current
        // time.
        timer.scheduleAtFixedRate(new TimerTask() {
          public void run() {
            parentActivity.runOnUiThread(new Runnable() {
              public void run() {
                playerControls.setCurrentTime((int) elapsedTimeService.getCurrentTime());
              }
            });
          }
        }, SCRUBBER_UPDATE_INTERVAL_MS, SCRUBBER_UPDATE_INTERVAL_MS);
      }
    };
  }

  private void moveToNextVideo() {
    // Read before next() so the ended listener receives the state of the video that was playing.
    PlayState currentState = videoPlayService.getPlayState();
    // Thanks to short-circuit evaluation, the validity check runs only when next() refused to
    // advance.
    if (!videoPlayService.next(VideoPlayService.PlayType.USER)
        && videoPlayService.isValidPlayState(currentState)) {
      onPlaylistEndedListener.onPlaylistEnded(currentState);
    }
  }

  /**
   * True only for a valid video that differs from the stored one. Repeated states of the same
   * video, such as pause or play updates, return false, so the clock is not restarted.
   */
  private boolean newVideo(PlayState playState) {
    return videoPlayService.isValidPlayStateVideo(playState)
        && (currentState == null || 
          !playState.getVideo().equals(currentState.getVideo()));
  }
}
