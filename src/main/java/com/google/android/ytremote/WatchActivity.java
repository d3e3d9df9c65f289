/*
 * Hosts the phone-side player screen: a local YouTube player, overlays and a workspace of
 * stations, all kept in line with the shared play state held by videoPlayService. Lifecycle
 * callbacks wire up services, listeners and helpers, load content on start and reload the stream
 * on resume. Big-screen, playlist, call and intent callbacks all end in onPlaystateChanged, which
 * compares the new state with previousState and drives rating controls, the topic hint and
 * updateMediaPlayer. updateMediaPlayer chooses between pausing, resuming and loading a stream,
 * falling back to an asynchronous video load. updateLayout switches between a fullscreen landscape
 * player, a portrait 16:9 player, and a 1x1 player with remote controls while a big screen is
 * connected.
 */
package com.google.android.ytremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.auth.AuthenticationCallback;
import com.google.android.youtube.player.ControllerOverlay;
import com.google.android.youtube.player.StatusOverlay;
import com.google.android.youtube.player.Stream;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.ui.Toasts;
import com.google.android.youtube.utils.WatchUri;
import com.google.android.ytremote.adapter.PlayVideoHelper;
import com.google.android.ytremote.backend.logic.AsyncLoadService;
import com.google.android.ytremote.backend.logic.LocalStorage;
import com.google.android.ytremote.backend.logic.StationService;
import com.google.android.ytremote.backend.logic.YouTubeService;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.backend.util.VideoUtil;
import com.google.android.ytremote.common.net.NetworkStatus;
import com.google.android.ytremote.common.ui.ErrorDialog;
import com.google.android.ytremote.factory.OrientationLockFactory;
import com.google.android.ytremote.intent.AudioBecomingNoisyReceiver;
import com.google.android.ytremote.intent.Intents;
import com.google.android.ytremote.intent.WatchActivityIntentReceiver;
import com.google.android.ytremote.logic.Analytics;
import com.google.android.ytremote.logic.AuthenticatedUserService;
import com.google.android.ytremote.logic.VideoPlayService;
import com.google.android.ytremote.model.PlayState;
import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.model.TopicSnippetsRequest;
import com.google.android.ytremote.model.UserCredentials;
import com.google.android.ytremote.model.UserProfile;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.model.topic.TopicSnippet;

import java.text.ParseException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class WatchActivity extends BaseActivity implements
    WatchActivityIntentReceiver.WatchActivityIntentListener {

  /**
   * @see WatchActivity#updateMediaPlayer(int, VideoNotAvailableOnMobileListener)
   */
  private static final int NONE = 0;

  /**
   * Value of the state passed to onBigScreenPlayerStateChanged that makes the controls helper
   * treat the big-screen video as stopped.
   */
  private static final int STOPPED = 0;

  private final static String LOG_TAG = WatchActivity.class.getCanonicalName();

  /**
   * Pauses local playback when a call rings and resumes it when the call ends, but only if this
   * listener did the pausing. The off-hook state falls through to default, so the flag survives an
   * answered call until the idle state arrives.
   */
  private class YtRemoteCallListener extends PhoneStateListener {
    /**
     * True only between a ringing call that paused local playback and the next idle state, so a
     * call never starts a video that was already paused.
     */
    private boolean wasPlayingWhenCalled = false;

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      switch (state) {
        case TelephonyManager.CALL_STATE_IDLE:
          if (wasPlayingWhenCalled) {
            videoPlayService.play();
            wasPlayingWhenCalled = false;
          }
          break;
        case TelephonyManager.CALL_STATE_RINGING:
          // While a big screen is connected the video plays there, so nothing is paused locally
          // and the flag is cleared.
          if (!screenStatusService.isConnected() && player.isPlaying()) {
            videoPlayService.pause();
            wasPlayingWhenCalled = true;
          } else {
            wasPlayingWhenCalled = false;
          }
          break;
        default:
          break;
      }
      super.onCallStateChanged(state, incomingNumber);
    }
  }

  /**
   * Passed to the authorizer from onStart and refreshStations when a user is signed in but has no
   * credentials yet; success loads personalised content, failure shows the authentication error,
   * and cancelling leaves the screen as it is.
   */
  private class WatchAuthenticationCallback extends AuthenticationCallback {

    public WatchAuthenticationCallback() {
      super(WatchActivity.this);
    }

    @Override
    public void onAuthenticationCancelled() {
      // Nothing to do
    }

    @Override
    public void onAuthenticationFailed(Exception exception) {
      Log.w(LOG_TAG, "Authentication failed: " + exception);
      showAuthenticationError(this);
    }

    @Override
    public void onAuthenticationSucceeded(UserCredentials credentials,
        UserProfile userProfile) {
      contentLoadingManager.loadPersonlizedContent();
    }
  }

  /**
   * Listens for errors coming from the player and performs needed actions.
   */
  public interface VideoNotAvailableOnMobileListener {
    /**
     * Callback in case we could not stream the provided video on mobile
     * device.
     *
     * @param video the video the player could not stream
     */
    public void onVideoNotAvailableOnMobile(Video video);
  }

  /**
   * @see WatchActivity#updateMediaPlayer(int, VideoNotAvailableOnMobileListener)
   */
  private static final int RELOAD_VIDEO_STREAM = 1;

  private AuthenticatedUserService authenticatedUserService;

  private WorkspaceManager workspaceManager;

  private LocalStorage localStorage;

  private Toasts toastWindow;

  private YtRemoteApplication app;

  private OrientationLockFactory.OrientationLock orientationLock;

  protected ControlsHelper playerControlsHelper;

  /**
   * Loads the full Video for an id in the background; used when the shared playlist content lacks
   * a stream or full details.
   */
  private AsyncLoadService<VideoId, Video> videoService;

  /**
   * Service for getting hold of stations.
   */
  private StationService stationsService;

  /**
   * Service for accessing the YouTube server.
   */
  private YouTubeService youtubeService;

  /**
   * Whether the player is shown fullscreen; updated by setFullscreen.
   */
  private boolean isFullscreen;

  private WatchActivityIntentReceiver intentReceiver;

  /**
   * Fetches topic snippets for the current video, but only in layouts without a topic section.
   */
  private AsyncLoadService<TopicSnippetsRequest, List<TopicSnippet>> topicSnippetsService;

  /**
   * Default listener for updateMediaPlayer; it only shows a short toast.
   */
  private VideoNotAvailableOnMobileListener showToastListener;

  /**
   * Last play state handled by onPlaystateChanged, starting as NONE. updateMediaPlayer reads it
   * before it is replaced to decide between resuming and reloading.
   */
  private PlayState previousState;

  /**
   * Plays videos opened from external view links through an ad hoc station.
   */
  private PlayVideoHelper externalLinkPlayVideoHelper;

  protected YouTubePlayer player;

  private StatusOverlay statusOverlay;

  /**
   * Set when a search is started from here, so the following onPause neither stops local playback
   * nor schedules a disconnect, and the next onResume does not reload the stream; onResume clears
   * it again.
   */
  private boolean searchRequested;

  protected ControllerOverlay controllerOverlay;

  protected NowPlayingHelper nowPlayingHelper;

  /**
   * Null when the current layout has no topic section view.
   */
  private TopicSectionHelper topicHelper;

  private AudioBecomingNoisyReceiver audioBecomingNoisyReceiver;

  /**
   * High-quality stream flag, read from the "lounge" preferences (default true) and toggled from
   * the controller overlay.
   */
  private boolean hq;

  private ContentLoadingHelper contentLoadingManager;

  private SearchRecentSuggestions recentSuggestions;

  private WatchAuthenticationCallback watchAuthenticationCallback;

  private YtRemoteCallListener callListener;

  /**
   * Keeps track whether there's a task loading content running.
   */
  private final AtomicBoolean loadingContent = new AtomicBoolean(false);

  /**
   * Indeterminate, non-cancellable dialog handed out by onCreateDialog for the progress id.
   */
  private ProgressDialog progress;

  public boolean isFullscreen() {
    return isFullscreen;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only positive result codes trigger a refresh; RESULT_OK (-1) and RESULT_CANCELED (0) leave
    // the stations as they are.
    if (requestCode == C.request.PREFERENCES.ordinal() && resultCode > 0) {
      // The preferences changed, so we have to clean up all
      // data and refresh our views
      refreshStations();
    }
  }

  @Override
  public void onBackPressed() {
    // Back is offered in order to the portrait soft lock (landscape only), the controls helper and
    // the workspace; the activity's default back handling runs only if none of them takes it.
    boolean backPressed = true;
    // In landscape the first back press switches back to portrait; only
    // then the controls and the workspace get a chance to handle it.
    if (getResources().getConfiguration().orientation ==
        Configuration.ORIENTATION_LANDSCAPE
        && orientationLock.lockOrientationSoft(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)) {
      backPressed = false;
    } else {
      if (playerControlsHelper.onBackPressed()) {
        backPressed = false;
      } else if (workspaceManager.onBackPressed()) {
        backPressed = false;
      }
    }
    if (backPressed) {
      super.onBackPressed();
    }
  }

  @Override
  public void onBigScreenConnectionChanged() {    
    // Connected: local playback stops, any pending first-video autoplay is cancelled, and the
    // orientation is released because updateLayout keeps the workspace visible in any orientation
    // while connected.
    if (screenStatusService.isConnected()) {
      player.stopVideo();
      contentLoadingManager.cancelPlayFirstVideo();
      if (!NetworkStatus.isFastNetwork(getApplicationContext())) {
        final SharedPreferences prefs = getSharedPreferences("lounge", 0);
        // The slow-network warning is shown only until the user ticks "don't show again" in that
        // dialog.
        if (!prefs.getBoolean(C.pref.dont_show_slow_network_warning, false)) {
          showTurnOnWifiDialog();
        }
      }
      // Unlock the orientation
      orientationLock.unlock();
    } else {
      // Disconnected: the stream is reloaded locally. If the video cannot play on the phone, the
      // play state is cleared and the screen is locked to portrait, with the title in the message
      // when it is known.
      updateMediaPlayer(RELOAD_VIDEO_STREAM, new VideoNotAvailableOnMobileListener() {
        @Override
        public void onVideoNotAvailableOnMobile(Video video) {
          if (video != null && video.getTitle() != null) {
            statusOverlay.showMessage(getResources().getString(
                R.string.promo_cant_play_video_with_title, video.getTitle()));
          } else {
            statusOverlay.showMessage(R.string.promo_cant_play_video);
          }
          videoPlayService.setPlayState(PlayState.NONE, false);
          orientationLock.lockOrientationHard(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
      });
      // With no playable video there is no fullscreen player to rotate into, so portrait is kept,
      // as onPlaystateChanged also does.
      if (!videoPlayService.isValidPlayStateVideo(videoPlayService.getPlayState())) {
        orientationLock.lockOrientationHard(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
    }
    // Switches between the 1x1 connected player and the local player layout.
    updateLayout();
  }

  @Override
  public void onBigScreenPlayerStateChanged(int state) {
    onPlaystateChanged();
    if (state == STOPPED) {
      playerControlsHelper.onVideoStopped();
    }
  }

  @Override
  public void onBigScreenPlaylistUpdate() {
    // Drops any loading dialog left open by the content loader once the playlist from the big
    // screen has arrived.
    contentLoadingManager.dismissProgressDialog();
    updateWorkspace();
    // Update the now playing box only if the video was changed
    onPlaystateChanged();
  }
  
  @Override
  public void onBigScreenPlayStateUpdate() {
    onPlaystateChanged();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    updateLayout();
  }

  /**
   * Listen to modifications of the party playlist. Based on the activity
   * state and the new playstate we need to take different actions.
   */
  @Override
  public void onPartyPlaylistModified(VideoId currentVideo) {
    // A change to the party playlist cancels any pending autoplay of the first video.
    contentLoadingManager.cancelPlayFirstVideo();
    // Update the menu bar in any case
    updateMenuBar(menu);
    // Update the now playing box only if the video was changed or added
    if (currentVideo != null) {
      onPlaystateChanged();
    }
  }

  @Override
  public void onPlaystateChanged() {
    // The orientation is adjusted on every call, even when the rest of the method returns early:
    // an invalid video locks portrait locally and unlocks when connected.
    PlayState newState = videoPlayService.getPlayState();
    if (!videoPlayService.isValidPlayStateVideo(newState)) {
      statusOverlay.showMessage(R.string.promo_play);
      if (!screenStatusService.isConnected()) {
        orientationLock.lockOrientationHard(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      } else {
        orientationLock.unlock();
      }
    } else {
      orientationLock.unlock();
    }
    // Nothing has changed from the empty state, so the topic hint and player are left alone.
    if (newState == PlayState.NONE && previousState == PlayState.NONE) {
      return;
    }

    ImageView topicHint = (ImageView) findViewById(R.id.topic_hint);

    // Reset the controls view if the player state was set to NONE
    if (newState == PlayState.NONE && previousState != PlayState.NONE) {
      // Entering NONE resets the topic hint to its unknown icon and stops local playback.
      previousState = newState;
      if (topicHint != null) {
        topicHint.setImageResource(R.drawable.topic_icon_unknown_number);
      }
      if (player.isPlaying()) {
        player.stopVideo();
      }
      return;
    }

    // A state without a video is only recorded; there is nothing to show or play for it.
    VideoId newVideoId = newState.getVideo();
    if (newVideoId == null) {
      previousState = newState;
      return;
    }
    // Return if current and new playstates are the same
    if (newState.equals(previousState)) {
      // An identical state needs no player or topic update.
      previousState = newState;
      return;
    }

    unselectRatingControls();
    // Temporary stations are removed, passing the topic section's stations or an empty set when
    // there is no topic section.
    contentLoadingManager.removeTemporaryStations(topicHelper != null
        ? topicHelper.getStations()
        : Collections.EMPTY_SET);

    // Must run before previousState is replaced at the end, because updateMediaPlayer compares the
    // new state with the old one to choose between pause, resume and reload.
    updateMediaPlayer(NONE, showToastListener);

    Video video = null;
    // A valid video is looked up synchronously; otherwise it is loaded in the background, and
    // loadVideoAndUpdate applies it only if it is still current, leaving video null for the
    // controls here.
    if (videoPlayService.isValidPlayStateVideo(newState)) {
      // Try to get the full video information from shared playlist
      // content service
      video = sharedPlaylistContentService.get(newState.getVideo());
    } else {
      loadVideoAndUpdate(newState, topicHint);
    }
    playerControlsHelper.setPlayState(newState, video);

    if (video != null) {
      VideoId toLoadFor = video.getId();
      // Topics are refreshed only when the video id changes; pausing and resuming the same video
      // does not refetch them.
      if (previousState == null || !toLoadFor.equals(previousState.getVideo())) {
        updateForCurrentVideo(video, newState, topicHint);
      }
    }
    previousState = newState;
    // We want to save the play state to have it available when the
    // app is started the next time.
    if (previousState != null && authenticatedUserService.hasCredentials()) {
      // Only users with credentials get their play state stored for the next launch.
      app.getLocalStorage().storePlayState(previousState);
    }
  }

  @Override
  public boolean onSearchRequested() {
    // If the menu setup handles the search, the flag stays false and the player lifecycle is
    // unaffected.
    if (menuSetup == null || !menuSetup.onSearchRequested()) {
      searchRequested = true;
      return super.onSearchRequested();
    } else {
      return true;
    }
  }

  @Override
  public void onShowError(int message) {
    // The new dialog is stored in errorDialog before the managed dialog is shown.
    errorDialog = ErrorDialog.createDialog(this,
        R.string.error,
        message,
        R.string.ok,
        R.string.empty,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Do nothing
          }
        });
    // Error dialog
    removeDialog(1008);
    // removeDialog discards any dialog Android cached for this id, so showDialog builds it anew
    // with the current message instead of reusing an earlier one.
    showDialog(1008);
  }

  public void setFullscreen(boolean fullscreen) {
    // Fullscreen is refused while a big screen is connected; for example, zooming in while
    // connected leaves isFullscreen false.
    isFullscreen = !screenStatusService.isConnected() && fullscreen;
    controllerOverlay.setFullscreen(isFullscreen);
    updateLayout();
  }

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    // Inflating the layout is retried once after an explicit GC and a 200 ms pause; a second
    // OutOfMemoryError propagates.
    try {
      setContentView(R.layout.watch_activity);
    } catch (OutOfMemoryError e) {
      // Force a garbage collection and try again
      Log.w(LOG_TAG, "Ran out of memory on restarting the app. Forcing a GC()...");
      System.gc();
      try {
        // Wait a moment...
        Thread.sleep(200);
      } catch (InterruptedException e1) {
      }
      // ...and try one more time
      setContentView(R.layout.watch_activity);
    }
    // Typing starts a local search
    this.setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

    app = (YtRemoteApplication) getApplication();
    authenticatedUserService = app.getAuthenticatedUserService();
    authorizer = app.getUserAuthorizer();
    intentReceiver = new WatchActivityIntentReceiver(this);
    // Registered here and unregistered in onDestroy.
    intentReceiver.register(this);

    localStorage = app.getLocalStorage();

    // The lock created here is shared with ContentLoadingHelper below, so both lock and unlock the
    // same orientation state.
    orientationLock = OrientationLockFactory.createInstance(this);
    stationsService = app.getStationService();
    toastWindow = new Toasts(this);
    topicSnippetsService = app.getTopicSnippetService();
    videoPlayService = app.getVideoPlayService();
    videoService = app.getVideoService();
    youtubeService = app.getCachedYouTubeService();
    sharedPlaylistContentService = app.getSharedPlaylistContentService();
    recentSuggestions = app.getRecentSuggestions();
    watchAuthenticationCallback = new WatchAuthenticationCallback();

    // Create Progress dialog
    progress = new ProgressDialog(this);
    progress.setIndeterminate(true);
    progress.setCancelable(false);

    // Initially we assume the play state to be empty
    previousState = PlayState.NONE;

    View topLayout = findViewById(R.id.top_layout);
    topLayout.setBackgroundColor(Color.BLACK);

    player = (YouTubePlayer) findViewById(R.id.player);

    workspaceManager = new WorkspaceManager(this, stationsService,
        videoPlayService, youtubeService,
        screenStatusService, videoService,
        sharedPlaylistContentService, analytics);
    // The playlist-ended callback passes the USER play type, so onPlaylistEnded only shows a toast
    // and keeps the play state.
    playerControlsHelper = new ControlsHelper(this, toastWindow,
        new ControlsHelper.OnPlaylistEndedListener() {
          @Override
          public void onPlaylistEnded(PlayState previousPlaystate) {
            WatchActivity.this.onPlaylistEnded(previousPlaystate,
                VideoPlayService.PlayType.USER);
          }
        });

    // Takes the workspace, orientation lock and toast window built above, so it must be created
    // after them.
    contentLoadingManager =
        new ContentLoadingHelper(this, youtubeService,
            localStorage, authenticatedUserService,
            app.getPartyQueueManager(), app.getVideoService(),
            sharedPlaylistContentService, workspaceManager,
            toastWindow, orientationLock);

    // Set call backs for player and prepare it for playing the video
    // if in local only mode
    player.addListener(createContinuousPlayHandler());
    // Registered in onResume and unregistered in onPause.
    audioBecomingNoisyReceiver = new AudioBecomingNoisyReceiver(
        this, player);

    // The overlay forwards HQ and zoom events to createOverlayListener and rating and feedback
    // events to the controls helper. It starts minimal for the portrait player, and updateLayout
    // expands it in local landscape.
    controllerOverlay = new ControllerOverlay(this, player,
        authenticatedUserService, createOverlayListener(),
        playerControlsHelper.getListener(),
        playerControlsHelper.getFeedbackListner());
    controllerOverlay.install();
    controllerOverlay.setMinimal(true);
    statusOverlay = new StatusOverlay(this, player);
    statusOverlay.install();

    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    // Try to keep the screen on
    Window window = getWindow();
    window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Controls stay hidden until updateLayout decides on the layout; initNowPlayingView creates
    // nowPlayingHelper, which onResume and onPause need.
    player.setVisibility(View.VISIBLE);
    playerControlsHelper.setControlsVisibility(View.GONE);
    initNowPlayingView();

    final SharedPreferences settings = getSharedPreferences(
        "lounge", Context.MODE_PRIVATE);
    hq = settings.getBoolean(C.pref.hq, true);
    controllerOverlay.setHQ(hq);

    // Listen to the media volume buttons
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Used on resume and from onPlaystateChanged; disconnecting uses its own listener that also
    // clears the play state.
    showToastListener = new VideoNotAvailableOnMobileListener() {
      @Override
      public void onVideoNotAvailableOnMobile(Video newVideo) {
        toastWindow.showMiddleToast(R.string.promo_cant_play_video,
            Toast.LENGTH_SHORT);
      }
    };

    // Only some layouts contain the topic section; without it, updateForCurrentVideo loads topic
    // snippets to set the hint icon instead.
    ListView topicSectionView =
        (ListView) findViewById(R.id.topic_section);
    if (topicSectionView != null) {
      topicHelper = new TopicSectionHelper(this,
          topicSectionView, true);
    } else {
      topicHelper = null;
    }

    // Videos from external links are played through an ad hoc EXTERNAL station.
    externalLinkPlayVideoHelper = new PlayVideoHelper(null, this,
        new StationDescription(StationId.EXTERNAL, "External Link",
            StationDescription.Type.ADHOC),
        videoPlayService, null,
        sharedPlaylistContentService, screenStatusService,
        videoService, analytics);

    TelephonyManager tm = (TelephonyManager) topLayout.getContext()
        .getSystemService(Context.TELEPHONY_SERVICE);

    // The listener is registered until onDestroy removes it.
    callListener = new YtRemoteCallListener();
    // The listener receives call state changes until onDestroy removes it with LISTEN_NONE.
    tm.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // No dialog is built for a finishing activity; returning null tells showDialog that none was
    // created.
    if (isFinishing()) {
      return null;
    }
    switch (id) {
      case 1017: // loading stations failed
        return contentLoadingManager.onCreateDialog();
      case 1021: // progress
        return progress;
    }

    return super.onCreateDialog(id);
  }

  @Override
  protected void onDestroy() {
    // The call listener is unregistered first, then the player is released and the intent receiver
    // removed, undoing what onCreate set up.
    if (callListener != null) {
      ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
          .listen(callListener, PhoneStateListener.LISTEN_NONE);
    }
    player.release();
    intentReceiver.unregister(this);
    super.onDestroy();
  }

  /**
   * Shows the requested station when it was started from the provided
   * intent.
   */
  @Override
  protected void onNewIntent(final Intent intent) {
    // The menu setup sees every new intent, even ones without an action.
    if (menuSetup != null) {
      menuSetup.onNewIntent(intent);
    }
    if (intent.getAction() == null) {
      return;
    }
    // A view intent for a watch link is played and nothing else is done with it.
    if (resolveExternalViewIntent(intent)) {
      return;
    }
    if (intent.getAction().equals(Intent.ACTION_SEARCH)) {
      // The query is trimmed once so the search station and the recent suggestions store the same
      // text; for example "  cats " becomes "cats".
      final String query = intent.getStringExtra(SearchManager.QUERY).trim();

      final StationDescription searchStation =
          stationsService.addSearchStation(query);

      contentLoadingManager.loadStation(searchStation,
          RcAsyncTask.Priority.HIGH,
          getResources().getString(R.string.searching_for, query));
      // Saving the suggestion runs at low priority so it never competes with the high-priority
      // station load.
      RcAsyncTask.execute(new Runnable() {
        public void run() {
          recentSuggestions.saveRecentQuery(query, null);
        }
      }, RcAsyncTask.Priority.LOW);
    } else if (intent.getAction().equals(Intents.IntentAction.REFRESH.toString())) {
      refreshStations();
    }
  }

  @Override
  protected void onPause() {
    // Undoes the registrations made in onResume, in the same places.
    audioBecomingNoisyReceiver.unregister();
    nowPlayingHelper.unregisterIntentReceiver(this);
    intentReceiver.setWatchActivityRunning(false);
    // Stop local playback unless the pause was caused by a search request
    if (!searchRequested) {
      // Only local playback is stopped; a connected big screen keeps playing.
      if (!screenStatusService.isConnected() &&
          videoPlayService != null && player != null) {
        player.stopVideo();
      }
      playerControlsHelper.updateCurentTime();
      // The disconnect scheduled here is cancelled again in onResume if the activity comes back.
      cloudService.scheduleDisconnect();
    }
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    nowPlayingHelper.registerIntentReceiver(this);
    audioBecomingNoisyReceiver.register();
    intentReceiver.setWatchActivityRunning(true);
    // onPause stopped the player, so the stream is reloaded with RELOAD_VIDEO_STREAM; after a
    // search the player was never stopped and is left as is.
    if (!searchRequested) {
      updateMediaPlayer(RELOAD_VIDEO_STREAM, showToastListener);
    }
    // Reset the flag
    searchRequested = false;
    updateLayout();
    if (cloudService != null) {
      cloudService.cancelScheduledDisconnect();
    }
    nowPlayingHelper.onResume();
    // This check is needed because the user may have selected to open the
    // external view intent with our application.
    if (resolveExternalViewIntent(getIntent())) {
      // The handled intent is replaced so the same link does not play again on the next onStart or
      // onResume.
      setIntent(new Intent());
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    
    // Without network the method stops before connecting, loading content or syncing the play
    // state; the dialog's button finishes the activity.
    final SharedPreferences prefs = getSharedPreferences("lounge", 0);

    if (!checkNetworkAvailable()) {
      // Without network there's nothing to connect to or load.
      return;
    }
    
    // Auto-connect to the last screen is on unless the "connect_to_screen" preference is false,
    // and is skipped while a connection is already in progress.
    if (prefs.getBoolean("connect_to_screen", true) &&
        !screenStatusService.isConnected() &&
        !cloudService.isConnecting()) {
      connectToLastScreen();
    }
    // While refreshStations is reloading, the whole loading block is skipped so the two loads do
    // not overlap.
    if (!loadingContent.get()) {
      // An empty workspace is filled from the watch history and queue; otherwise the existing
      // stations are only redrawn.
      if (workspaceManager.isEmpty()) {
        contentLoadingManager.loadWatchHistoryAndQueue();
      } else {
        updateWorkspace();
        nowPlayingHelper.onResume();
      }
      // Outdated personalised content is removed before it is loaded again below.
      if (contentLoadingManager.isContentOutdated()) {
        clearUserData();
      }
      if (authenticatedUserService.hasCredentials()) {
        contentLoadingManager.loadPersonlizedContent();
      } else if (authorizer.isSignedIn() && !authorizer.hasCallback()) {
        // Authentication starts only when the user is signed in but has no credentials and the
        // authorizer has no callback set.
        authorizer.authenticate(this, watchAuthenticationCallback);        
      }
    }
    // This check is needed because the user may have selected to open the
    // external view intent with our application.
    if (resolveExternalViewIntent(getIntent())) {
      setIntent(new Intent());
    }
    
    // Syncs the UI and player with the current play state, which may have been restored or changed
    // while stopped.
    onPlaystateChanged();
  }

  /**
   * Chooses one of three layouts: local landscape (fullscreen window and player, workspace and
   * controls hidden, full overlay), connected (player shrunk to 1x1, controls shown), or local
   * portrait (player across the full width at 16:9, minimal overlay).
   */
  protected void updateLayout() {
    Configuration newConfig = getResources().getConfiguration();

    Window window = getWindow();
    ViewGroup.LayoutParams playerParams = player.getLayoutParams();
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        && !screenStatusService.isConnected()) {
      workspaceManager.setVisibility(View.GONE);
      playerControlsHelper.setControlsVisibility(View.GONE);

      window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);

      playerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
      playerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
      controllerOverlay.setMinimal(false);
    } else {
      workspaceManager.setVisibility(View.VISIBLE);

      // Passing 0 as the value with FLAG_FULLSCREEN as the mask clears the fullscreen flag.
      window.setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);

      if (screenStatusService.isConnected()) {
        // A 1x1 player stays in the layout without taking visible space while the big screen
        // plays.
        playerParams.width = 1;
        playerParams.height = 1;
        playerControlsHelper.setControlsVisibility(View.VISIBLE);
      } else {
        playerControlsHelper.setControlsVisibility(View.GONE);

        int width = getWindowManager().getDefaultDisplay().getWidth();
        playerParams.width = width;
        // Height is width divided by 1.777, about 16:9; for example 720 px wide gives 720 / 1.777
        // = 405.18, truncated to 405 px.
        playerParams.height = (int) (width / (float) 1.777);
        controllerOverlay.setMinimal(true);
      }
    }
    // The changed params are set again so the player is laid out with the new size.
    player.setLayoutParams(playerParams);
    player.invalidate();
  }

  private boolean checkNetworkAvailable() {
    // Test if the network is available
    if (!NetworkStatus.isNetworkAvailable(getApplicationContext())) {
      // The dialog's only button finishes the activity.
      errorDialog = ErrorDialog.createDialog(this,
          R.string.empty,
          R.string.no_network,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              finish();
            }
          });
      // Error dialog
      removeDialog(1008);
      showDialog(1008);

      // Don't do anything
      return false;
    }
    return true;
  }

  private void clearDataAndViews() {
    // Resets the screen to an empty state: now-playing bar hidden, previousState and the service's
    // play state cleared, pending tasks cancelled, workspace and stations emptied.
    findViewById(R.id.now_playing).setVisibility(View.GONE);
    previousState = PlayState.NONE;
    // The service stores a null play state as NONE.
    videoPlayService.setPlayState(null, false);

    RcAsyncTask.cancelAllTasks();

    workspaceManager.clear();
    stationsService.clear();
  }

  private void clearUserData() {
    // Personalised content is removed in all cases, but the player is stopped and the state reset
    // only when the current play state has no valid video; a playable video keeps playing.
    contentLoadingManager.removePersonlizedContent();

    if (!videoPlayService.isValidPlayStateVideo(videoPlayService.getPlayState())) {
      videoPlayService.setPlayState(PlayState.NONE, false);
      player.stopVideo();
      nowPlayingHelper.clear();
    }
  }

  private Handler createContinuousPlayHandler() {
    return new Handler() {
      @Override
      public void handleMessage(Message msg) {
        // Handles the three player messages: finished advances with the AUTO play type, progress
        // updates the stored position, ready pauses the player if the play state is paused.
        if (msg.what == 8) {
          // Video finished
          moveToNextVideo(VideoPlayService.PlayType.AUTO);
        } else if (msg.what == 5) {
          // Playback progress; arg1 is in milliseconds
          PlayState playState = videoPlayService.getPlayState();
          // Progress is ignored when nothing is selected, so a late message cannot create a state
          // from NONE.
          if (playState != PlayState.NONE) {
            // The position is stored in whole seconds, e.g. arg1 = 83500 ms gives 83;
            // updateMediaPlayer multiplies it by 1000 again when loading.
            videoPlayService.setPlayState(
                new PlayState.Builder(playState)
                    .setPlaybackPosition(msg.arg1 / 1000)
                    .build(), false);
          }
        } else if (msg.what == 1) {
          // Player ready; keep it paused if the play state says so
          final PlayState playState = videoPlayService.getPlayState();
          // A newly loaded stream would otherwise play even though the shared state says paused.
          if (videoPlayService.isValidPlayState(playState) && !playState.isPlaying()) {
            player.pauseVideo();
          }
        }
      }
    };
  }

  private AsyncLoadService.Listener<TopicSnippetsRequest, List<TopicSnippet>>
      createLoadTopicSnippetsListener(final VideoId detourVideo) {
    // Results are applied only while the requested video is still the current one, so a slow load
    // for a skipped video does not overwrite the hint.
    return new AsyncLoadService.Listener<TopicSnippetsRequest, List<TopicSnippet>>() {
      @Override
      public void onError(TopicSnippetsRequest param) {
        // Show empty topic hint image if no topic snippet information
        // could be found
        PlayState currentState = videoPlayService.getPlayState();
        ImageView imageView = (ImageView) findViewById(R.id.topic_hint);
        // onError compares the failed request's video id, while onSuccess compares the captured
        // detourVideo.
        if (imageView != null && currentState != null &&
            param.getVideoId().equals(currentState.getVideo())) {
          imageView.setImageResource(R.drawable.topic_icon_0_item);
          imageView.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void onSuccess(List<TopicSnippet> result) {
        // Check whether we're still on the previously loaded video
        PlayState currentState = videoPlayService.getPlayState();
        if (currentState != null && detourVideo.equals(currentState.getVideo())) {
          ImageView imageView = (ImageView) findViewById(R.id.topic_hint);
          // Counts 0 to 3 get their own icon; 4 or more fall back to the unknown-number icon.
          switch (result.size()) {
            case 0:
              imageView.setImageResource(R.drawable.topic_icon_0_item);
              imageView.setVisibility(View.VISIBLE);
              break;
            case 1:
              imageView.setImageResource(R.drawable.topic_icon_1_item);
              imageView.setVisibility(View.VISIBLE);
              break;
            case 2:
              imageView.setImageResource(R.drawable.topic_icon_2_items);
              imageView.setVisibility(View.VISIBLE);
              break;
            case 3:
              imageView.setImageResource(R.drawable.topic_icon_3_items);
              imageView.setVisibility(View.VISIBLE);
              break;
            default:
              imageView.setImageResource(R.drawable.topic_icon_unknown_number);
              imageView.setVisibility(View.VISIBLE);
              break;
          }
        }
      }
    };
  }

  private ControllerOverlay.Listener createOverlayListener() {
    return new ControllerOverlay.Listener() {
      // Toggling HQ saves the preference in the background, restarts the current stream at the new
      // quality from the player's current position, and then updates the overlay button.
      @Override public void onHq() {
        hq = !hq;
        SharedPreferences prefs =
            getSharedPreferences("lounge", MODE_PRIVATE);
        RcAsyncTask.commitPreferences( prefs.edit()
            .putBoolean(C.pref.hq, hq));

        PlayState playState = videoPlayService.getPlayState();
        // The stream is restarted only for a valid video; otherwise only the flag and the overlay
        // change.
        if (videoPlayService.isValidPlayStateVideo(playState)) {
          Video video = sharedPlaylistContentService.get(playState.getVideo());
          final Uri streamUri =
              VideoUtil.getPlayVideoUri(WatchActivity.this, video, hq);
          if (streamUri != null) {
            player.loadVideo(new Stream(streamUri), player.getCurrentPosition());
          }
        }
        controllerOverlay.setHQ(hq);
      }
      @Override public void onZoomIn() {
        setFullscreen(true);
      }
      @Override public void onZoomOut() {
        setFullscreen(false);
      }
    };
  }

  private void initNowPlayingView() {
    final RelativeLayout nowPlayingView = (RelativeLayout)
        findViewById(R.id.now_playing);
    final View topicHintLayout = nowPlayingView.findViewById(R.id.topic_hint_layout);
    final View topicHint = nowPlayingView.findViewById(R.id.topic_hint);
    if (topicHintLayout != null && topicHint != null) {
      topicHintLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The now-playing screen opens only when something is selected, and the click is tracked
          // first.
          if (videoPlayService.getPlayState() != PlayState.NONE) {
            // Show the now playing activity
            app.getAnalytics().trackEvent(
                Analytics.Event.NAVIGATION_NOW_PLAYING_BAR_CLICK);
            Intent intent = new Intent(getApplicationContext(),
                NowPlayingActivity.class);
            startActivity(intent);
          }
        }
      });
    }
    // The now-playing bar starts hidden.
    nowPlayingHelper = new NowPlayingHelper(this, 2);
    nowPlayingView.setVisibility(View.GONE);
  }

  private void loadVideoAndPlay(final Video newVideo,
      final VideoNotAvailableOnMobileListener listener) {
    // Loads the full video at high priority and then either starts the stream or reports it as
    // unavailable through the listener.
    videoService.asyncLoad(newVideo.getId(),
        RcAsyncTask.Priority.HIGH,
        new AsyncLoadService.Listener<VideoId, Video>() {
          @Override
          public void onError(VideoId toLoad) {
            PlayState playState = videoPlayService.getPlayState();
            // Errors are reported only for the video still in the play state.
            if (playState != null && toLoad.equals(playState.getVideo())) {
              listener.onVideoNotAvailableOnMobile(newVideo);
            }
          }

          @Override
          public void onSuccess(Video loaded) {
            // Update data in shared playlist content service
            sharedPlaylistContentService.updateVideo(loaded);
            // The shared content is updated in any case, but the stream is loaded only if this
            // video is still current and no big screen is connected.
            PlayState playState = videoPlayService.getPlayState();
            if (playState != null &&
                loaded.getId().equals(playState.getVideo()) &&
                !screenStatusService.isConnected()) {
              final Uri streamUri = VideoUtil.
                  getPlayVideoUri(WatchActivity.this, loaded, hq);
              if (streamUri != null && !streamUri.equals(Uri.EMPTY)) {
                // The stored position is in seconds and the player takes milliseconds; for example
                // 42 s starts at 42000, and 0 or less starts at the beginning.
                player.loadVideo(new Stream(streamUri), playState.getPlaybackPosition() > 0 ?
                    (int) playState.getPlaybackPosition() * 1000 : 0);
              } else {
                listener.onVideoNotAvailableOnMobile(loaded);
              }
            }
          }
        });
  }

  private void loadVideoAndUpdate(final PlayState newState,
      final ImageView topicHint) {
    videoService.asyncLoad(newState.getVideo(), RcAsyncTask.Priority.HIGH,
        new AsyncLoadService.Listener<VideoId, Video>() {
          // The result is applied only if this video is still current; a failed load changes
          // nothing.
          @Override public void onSuccess(Video video) {
            // Only update if the loaded video is still the current one
            if (video.getId().equals(videoPlayService.getPlayState().getVideo())) {
              updateForCurrentVideo(video, newState, topicHint);
            }
          }

          @Override public void onError(VideoId argument) {
          }
        });
  }

  private void moveToNextVideo(VideoPlayService.PlayType playType) {
    // The state is read before next() changes it, so onPlaylistEnded gets the state that just
    // ended.
    PlayState playState = videoPlayService.getPlayState();
    if (!videoPlayService.next(playType)) {
      onPlaylistEnded(playState, playType);
    }
  }

  private void onPlaylistEnded(PlayState endedPlayState, VideoPlayService.PlayType playType) {
    // When connected or when the user asked for the next video, only a toast is shown and the
    // state is kept; an automatic advance past the last local video clears the state and stops the
    // player.
    if (screenStatusService.isConnected() || playType == VideoPlayService.PlayType.USER) {
      toastWindow.showMiddleToast(R.string.end_of_playlist,
          Toast.LENGTH_SHORT);
    } else {
      statusOverlay.showMessage(R.string.end_of_playlist);
      nowPlayingHelper.onPlaylistEnded();
      videoPlayService.setPlayState(PlayState.NONE, false);
      player.stopVideo();
    }
    // Runs in every branch so the orientation and controls follow the possibly cleared state.
    onPlaystateChanged();
  }

  /**
   * Clears all cached data and reloads the watch history.
   */
  private void refreshStations() {
    // Local playback stops and all data and views are cleared on the UI thread before the
    // background step starts.
    player.stopVideo();
    clearDataAndViews();

    // Clear expirable tables and reload watch history
    new RcAsyncTask<Void, Void, Void>("Refresh: clear expirable tables") {

      @Override
      protected Void doInBackground(Void... params) {
        // The flag is set from the background thread and cleared at the end of onPostExecute, so
        // onStart skips its own loading while the refresh runs.
        loadingContent.set(true);
        localStorage.clearExpirable();

        return null;
      }

      @Override
      protected void onPostExecute(Void params) {
        super.onPostExecute(params);

        // Reloading happens on the UI thread after the expirable tables are cleared, so it does
        // not read stale cached rows.
        contentLoadingManager.loadWatchHistoryAndQueue();

        if (authenticatedUserService.hasCredentials()) {
          contentLoadingManager.loadPersonlizedContent();
        } else if (authorizer.isSignedIn() && !authorizer.hasCallback()) {
          authorizer.authenticate(WatchActivity.this, watchAuthenticationCallback);
        }

        loadingContent.set(false);
      }
    }.executeSerial();
  }

  /**
   * Checks whether the provided intent contains a uri which we can display
   * in our application as external view. Plays the encoded video if we
   * support it.
   * 
   * @param intent the intent which should be checked
   * @return true if the intent was successfully resolved
   */
  private boolean resolveExternalViewIntent(Intent intent) {
    // Only ACTION_VIEW intents with data are considered; anything else returns false and is
    // handled elsewhere.
    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
      Uri uri = intent.getData();
      if (uri != null) {
        try {
          // An unparsable uri throws ParseException, which makes the method return false.
          WatchUri watchUri = WatchUri.fromUri(uri);
          VideoId videoId = new VideoId(watchUri.videoId);
          final Video video = new Video.Builder().setId(videoId).build();
          // The video is built from its id only and played from the start without a result
          // listener.
          externalLinkPlayVideoHelper
              .playVideo(video, 0, PlayVideoHelper.Listener.NOOP);
          return true;
        } catch (ParseException e) {
          return false;
        }
      }
    }
    return false;
  }

  private void showTurnOnWifiDialog() {
    LayoutInflater inflater =
        (LayoutInflater) getApplicationContext()
            .getSystemService(LAYOUT_INFLATER_SERVICE);
    // The content view is inflated from its own layout and used as the dialog's custom view.
    final View layout = inflater.inflate(R.layout.turn_on_wifi_dialog,
        (RelativeLayout) findViewById(R.id.turn_on_wifi_dialog_layout));
    final TextView text = (TextView) layout.findViewById(R.id.text);
    text.setText(
        getString(R.string.enable_wifi_invitation,
            getString(R.string.settings)) + '\n');
    final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkbox);
    checkBox.setText(R.string.dont_show_message_again);
    checkBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Ticking the box stores the preference in the background; unticking it does not clear an
        // already stored value.
        if (((CheckBox)v).isChecked()) {
          final SharedPreferences prefs =
              getSharedPreferences("lounge", 0);
          RcAsyncTask.commitPreferences(prefs.edit().putBoolean(
              C.pref.dont_show_slow_network_warning, true));
        }
      }
    });
    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
        .setTitle(R.string.enable_wifi)
        .setIcon(R.drawable.more_drawable)
        .setView(layout)
        .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The positive button opens the system Wi-Fi settings; cancelling just closes the
            // dialog.
            startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
          }
        })
        .setNegativeButton(getResources().getString(android.R.string.cancel),
            new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog,
              int which) {
            // Do nothing
          }
        })
        .setCancelable(true);
    dialogBuilder.create().show();
  }

  private void unselectRatingControls() {
    // Unselect selected like or dislike button
    controllerOverlay.setLikeSelected(false);
    // Rating state is cleared on the overlay, the controls and, once created, the now-playing bar,
    // so a new video starts unrated everywhere.
    controllerOverlay.setDislikeSelected(false);
    playerControlsHelper.setLikeSelected(false);
    playerControlsHelper.setDislikeSelected(false);
    if (nowPlayingHelper != null) {
      nowPlayingHelper.setLikeSelected(false);
      nowPlayingHelper.setDislikeSelected(false);
    }
  }

  private void updateForCurrentVideo(Video video,
      final PlayState newState, ImageView topicHint) {
    // The hint is hidden until the topic snippet listener shows the icon matching the new count.
    VideoId toLoadFor = video.getId();
    if (topicHint != null) {
      topicHint.setVisibility(View.GONE);
    }
    // We fetch the topics for the given video id only if there's
    // no topic section; otherwise the section is refreshed
    if (topicHelper == null) {
      // Without a topic section the snippets are requested in the device language (for example
      // "en") and only set the hint icon.
      topicSnippetsService.asyncLoad(
          new TopicSnippetsRequest(toLoadFor, Locale.getDefault().getLanguage()),
          RcAsyncTask.Priority.HIGH,
          createLoadTopicSnippetsListener(toLoadFor));
    } else {
      topicHelper.refreshSection();
    }
  }

  /**
   * Updates the media player (playing state, video) according to the
   * passed options parameter. If the activity is remote, it does nothing.
   *
   * <p>
   * This method is to be executed in the UI thread.
   *
   * @param options if the flag {@link WatchActivity#RELOAD_VIDEO_STREAM} is
   *        set, the video stream is always (re)loaded. If it's not set, the
   *        player is only paused or resumed as long as the video didn't change.
   */
  private void updateMediaPlayer(int options,
      final VideoNotAvailableOnMobileListener listener) {
    // A connected big screen does the playing, so the local player is left untouched.
    if (screenStatusService.isConnected()) {
      return;
    }
    PlayState newState = videoPlayService.getPlayState();
    if (!videoPlayService.isValidPlayStateVideo(newState)) {
      statusOverlay.showMessage(R.string.promo_play);
      return;
    }
    // If the video is not in the shared playlist content, the player is left as it is.
    final Video newVideo = sharedPlaylistContentService.get(newState.getVideo());
    if (newVideo == null) { // not found locally
      return;
    }
    // Without RELOAD_VIDEO_STREAM: a paused state pauses the player; the same video as
    // previousState only resumes if it was paused. For example, v1 playing after v1 paused calls
    // playVideo, v1 playing after v1 playing does nothing, and v2 playing after v1 falls through
    // to a full load.
    if ((options & RELOAD_VIDEO_STREAM) == 0) {
      if (!newState.isPlaying()) {
        player.pauseVideo();
        return;
      }
      // load video only if (a) we never played any, or (b) the video id changed.
      if (previousState != PlayState.NONE &&
          newState.getVideo().equals(previousState.getVideo())) {
        if (!previousState.isPlaying()) {
          player.playVideo();
        }
        return;
      }
    }

    // load the video for playing
    statusOverlay.showLoading();
    Uri streamUri;
    // The stream uri depends on the current HQ flag.
    streamUri = VideoUtil.getPlayVideoUri(this, newVideo, hq);
    if (streamUri == null || streamUri.equals(Uri.EMPTY)) {
      // A partly loaded video may still gain a stream once fully loaded, so it is fetched first; a
      // fully loaded video without a stream is reported at once.
      if (newVideo.getLoadingState() != Video.LoadingState.FULL) {
        loadVideoAndPlay(newVideo, listener);
      } else {
        listener.onVideoNotAvailableOnMobile(newVideo);
      }
    } else {
      // The position is converted from seconds to milliseconds, e.g. 30 s starts at 30000, and
      // values of 0 or less start at the beginning.
      player.loadVideo(new Stream(streamUri),
          newState.getPlaybackPosition() > 0
              ? (int) newState.getPlaybackPosition() * 1000 : 0);
    }
  }

  private void updateWorkspace() {
    // With a topic section its stations are passed along when temporary stations are removed;
    // without one the plain call is used.
    if (topicHelper != null) {
      contentLoadingManager.removeTemporaryStations(
          topicHelper.getStations());
    } else {
      contentLoadingManager.removeTemporaryStations();
    }
    // The workspace redraws after its stations have changed.
    workspaceManager.notifyDataSetChanged();
  }

}
