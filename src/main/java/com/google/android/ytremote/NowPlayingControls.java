/*
 * Keeps a screen's player controls in step with the remote player by listening for broadcasts
 * about play state, player state and connection. The constructor builds a ControlsHelper and a
 * NowPlayingHelper. Each broadcast goes to onPlayStateChanged, onVideoStopped or
 * onConnectionChanged. onPlayStateChanged records the shown state in displayedState, so a repeat
 * of the same video only refreshes the buttons, while a new video resets the rating buttons and
 * may start an async load whose result is applied only if that video is still playing.
 * registerIntentReceiver and unregisterIntentReceiver also register and unregister the
 * NowPlayingHelper's own receiver, so they must be called in pairs.
 */
package com.google.android.ytremote;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.google.android.youtube.ui.Toasts;
import com.google.android.ytremote.backend.SharedPlaylistContentService;
import com.google.android.ytremote.backend.logic.AsyncLoadService;
import com.google.android.ytremote.backend.logic.ScreenStatusService;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.intent.Intents;
import com.google.android.ytremote.logic.VideoPlayService;
import com.google.android.ytremote.model.PlayState;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;

public class NowPlayingControls {

  /** Tag for {@code Log}. */
  protected static final String LOG_TAG = NowPlayingControls.class.getCanonicalName();

  /**
   * Intent filter for special handling.
   */
  private static IntentFilter intentFilter;

  static {
    // Create the intent filter.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Intents.IntentAction.BIG_SCREEN_PLAYLIST_UPDATE.toString());
    intentFilter.addAction(Intents.IntentAction.BIG_SCREEN_PLAY_STATE_UPDATE.toString());
    intentFilter.addAction(Intents.IntentAction.BIG_SCREEN_PLAYER_STATE_CHANGED.toString());
    intentFilter.addAction(Intents.IntentAction.PLAYSTATE_CHANGED.toString());
    intentFilter.addAction(Intents.IntentAction.BIG_SCREEN_CONNECTED.toString());
    intentFilter.addAction(Intents.IntentAction.BIG_SCREEN_DISCONNECTED.toString());
    intentFilter.addAction(Intents.IntentAction.LOUNGE_STATUS.toString());
    // The filter is built once for the class and shared by every instance, and the same object is
    // passed on each registerReceiver call.
    NowPlayingControls.intentFilter = intentFilter;
    // Priority only affects ordered broadcasts; NowPlayingHelper sets the same value on its own
    // filter.
    NowPlayingControls.intentFilter.setPriority(997);
  }

  /**
   * See {@link Intents.IntentAction}
   * Also contains the stopped player state constant.
   */
  private final class IntentReceiver extends BroadcastReceiver {
    /**
     * Player states above this value count as active, and values below it are ignored by
     * onReceive.
     */
    private static final int STOPPED = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        // Any exception from here on, including a missing extras bundle, is caught and logged so
        // one bad broadcast does not escape onReceive.
        Intents.IntentAction intentAction = Intents.IntentAction.fromIntent(intent);
        switch (intentAction) {
          case PLAYSTATE_CHANGED:
          case BIG_SCREEN_PLAYLIST_UPDATE:
          case BIG_SCREEN_PLAY_STATE_UPDATE:
            onPlayStateChanged();
            break;
          case BIG_SCREEN_PLAYER_STATE_CHANGED:
            // Example: a state of 0 stops the video, 1 refreshes the play state, and -1 matches
            // neither branch and changes nothing.
            int state = intent.getExtras().getInt(Intents.IntentData.PLAYER_STATE_DATA.name());
            if (state == STOPPED) {
              onVideoStopped();
            }
            if (state > STOPPED) {
              onPlayStateChanged();
            }
            break;
          case BIG_SCREEN_CONNECTED:
          case BIG_SCREEN_DISCONNECTED:
          case LOUNGE_STATUS:
            // Connection changes only toggle whether the player controls are shown.
            onConnectionChanged();
            break;
          default:
        }
      } catch (Exception e) {
        Log.e(NowPlayingControls.LOG_TAG, "Error receiving intent: " + intent, e);
      }
    }
  }

  private Toasts toastWindow;
  private final ControlsHelper playerControlsHelper;
  private final ScreenStatusService screenStatusService;
  private final SharedPlaylistContentService sharedPlaylistContentService;
  private final AsyncLoadService<VideoId, Video> videoService;
  private VideoPlayService videoPlayService;
  private final IntentReceiver intentReceiver;

  /** The currently displayed playing state. */
  private PlayState displayedState;

  /** Displays now playing information like feedback. */
  private NowPlayingHelper nowPlayingHelper;

  public NowPlayingControls(BaseActivity activity, VideoPlayService videoPlayService,
      SharedPlaylistContentService sharedPlaylistContentService, 
      ScreenStatusService screenStatusService, AsyncLoadService<VideoId, Video> videoService, 
      ProgressDialog screenProgressDialog, boolean hasTopicHintOrFeedback) {
    this.sharedPlaylistContentService = sharedPlaylistContentService;
    this.screenStatusService = screenStatusService;
    this.videoPlayService = videoPlayService;
    this.videoService = videoService;
    toastWindow = new Toasts(activity);
    playerControlsHelper =
        new ControlsHelper(activity, toastWindow, createOnPlaylistEndedListner());
    // Controls start shown or hidden by the connection at construction time; init applies it again
    // after showing the play state.
    playerControlsHelper.showPlayerControls(screenStatusService.isConnected());
    intentReceiver = new IntentReceiver();
    // The options are bit flags: HAS_HOME_ICON is always set and HAS_TOPIC_HINT_OR_FEEDBACK is
    // ORed in, giving 0x03 when the boolean is true.
    int nowPlayingOptions = NowPlayingHelper.HAS_HOME_ICON;
    if (hasTopicHintOrFeedback) {
      nowPlayingOptions |= NowPlayingHelper.HAS_TOPIC_HINT_OR_FEEDBACK;
    }
    nowPlayingHelper = new NowPlayingHelper(activity, nowPlayingOptions);
  }

  public void init() {
    onPlayStateChanged();
    onConnectionChanged();
  }

  /**
   * ControlsHelper decides whether the back press was handled, and its answer is returned
   * unchanged.
   */
  public boolean onBackPressed() {
    return playerControlsHelper.onBackPressed();
  }

  public void onResume() {
    nowPlayingHelper.onResume();
  }

  public void registerIntentReceiver(Context context) {
    // Both receivers must later be removed from the same context, since Android throws when
    // unregistering a receiver that is not registered.
    context.registerReceiver(intentReceiver, intentFilter);
    nowPlayingHelper.registerIntentReceiver(context);
  }

  public void unregisterIntentReceiver(Context context) {
    context.unregisterReceiver(intentReceiver);
    nowPlayingHelper.unregisterIntentReceiver(context);
  }

  /**
   * Creates an OnPlaylistEndedListener.
   *
   * @return the listener
   */
  private ControlsHelper.OnPlaylistEndedListener createOnPlaylistEndedListner() {
    return new ControlsHelper.OnPlaylistEndedListener() {
      @Override
      public void onPlaylistEnded(PlayState previousPlaystate) {
        // Every end of the playlist shows the same short toast in the middle of the screen.
        toastWindow.showMiddleToast(R.string.end_of_playlist, Toast.LENGTH_SHORT);
      }
    };
  }

  private boolean isSameVideo(PlayState oldState, PlayState newState) {
    // True only when both states exist, the old one has a video and the videos are equal; a null
    // old state, as before the first display, always counts as a different video.
    return (oldState != null && newState != null && oldState.getVideo() != null
        && oldState.getVideo().equals(newState.getVideo()));
  }

  private void loadVideoAndUpdate(VideoId videoId) {
    // Loads at high priority; errors are ignored, so the controls keep whatever video data they
    // were given.
    videoService.asyncLoad(videoId, RcAsyncTask.Priority.HIGH,
        new AsyncLoadService.Listener<VideoId, Video>() {
           @Override
          public void onError(VideoId toLoad) {
            // no-op
          }

          @Override
          public void onSuccess(Video loaded) {
            // The play state is read again on completion because the load is asynchronous: if the
            // player moved to another video meanwhile, the loaded data is dropped instead of
            // overwriting the controls.
            PlayState currentState = videoPlayService.getPlayState();
            if (currentState != null && loaded.getId().equals(currentState.getVideo())) {
              playerControlsHelper.setPlayState(currentState, loaded);
              if (videoPlayService.isValidPlayStateVideo(currentState)) {
                sharedPlaylistContentService.updateVideo(loaded);
              }
            }
          }});
  }

  /**
   * Shows or hides the player controls depending on the connection.
   */
  private void onConnectionChanged() {
    playerControlsHelper.showPlayerControls(screenStatusService.isConnected());
  }

  /**
   * Play state changed. Displays the correct video and updates the play state buttons.
   */
  private void onPlayStateChanged() {
    PlayState newPlayState = videoPlayService.getPlayState();
    // Invalid states and repeats of the shown video only refresh the play buttons with no Video,
    // and a null state is skipped. Example: displayedState holds video A and a new state for A
    // arrives, so only the buttons change and no load starts.
    if (!videoPlayService.isValidPlayStateVideo(newPlayState)
        || isSameVideo(displayedState, newPlayState)) {
      if (newPlayState != null) {
        playerControlsHelper.setPlayState(newPlayState, null);
      }
      return;
    }
    // A new video starts with neither rating selected, and displayedState is set before the lookup
    // so the next broadcast for it takes the short path above.
    playerControlsHelper.setLikeSelected(false);
    playerControlsHelper.setDislikeSelected(false);
    displayedState = newPlayState;

    Video video = sharedPlaylistContentService.get(newPlayState.getVideo());
    // An EMPTY video has not been fetched yet: the controls get it at once, and loadVideoAndUpdate
    // later replaces it with the loaded data if it is still the current video.
    if (video.getLoadingState() == Video.LoadingState.EMPTY) {
      loadVideoAndUpdate(video.getId());
    }
    playerControlsHelper.setPlayState(newPlayState, video);
  }

  private void onVideoStopped() {
    playerControlsHelper.onVideoStopped();
  }
}
