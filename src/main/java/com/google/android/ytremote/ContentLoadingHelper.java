/*
 * Loads the content of the watch screen: the saved play state and queue at startup, the search
 * promo and curated playlists, the user's subscriptions, recommendations and playlists, and any
 * station whose videos are fetched in the background. Startup begins in loadWatchHistoryAndQueue,
 * whose LoadPlayStateTask calls back onPlayStateLoaded. That callback hides the splash screen,
 * adds the search promo and starts the curated and queue loads, and the queue load then tries to
 * resume the saved play state. Station loads run through RetrieveStationContentTask and report to
 * onStationContentLoaded, which adds or removes tabs in the WorkspaceManager and trims extra
 * stations of the same type. All of these paths share one progress dialog, and the ids of stations
 * tied to the user are kept in a set so they can be removed together.
 */
package com.google.android.ytremote;

import static com.google.android.ytremote.util.Preconditions.checkNotNull;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.youtube.ui.Toasts;
import com.google.android.ytremote.backend.RemoteQueueManager;
import com.google.android.ytremote.backend.SharedPlaylistContentService;
import com.google.android.ytremote.backend.logic.AsyncLoadService;
import com.google.android.ytremote.backend.logic.LocalStorage;
import com.google.android.ytremote.backend.logic.ScreenStatusService;
import com.google.android.ytremote.backend.logic.StationService;
import com.google.android.ytremote.backend.logic.YouTubeService;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.backend.util.RcAsyncTask.Priority;
import com.google.android.ytremote.common.collect.ImmutableSet;
import com.google.android.ytremote.common.collect.Sets;
import com.google.android.ytremote.factory.OrientationLockFactory.OrientationLock;
import com.google.android.ytremote.intent.Intents;
import com.google.android.ytremote.logic.AuthenticatedUserService;
import com.google.android.ytremote.logic.VideoPlayService;
import com.google.android.ytremote.logic.exception.UnlinkedAccountException;
import com.google.android.ytremote.model.PlayState;
import com.google.android.ytremote.model.PlaylistDescription;
import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.model.UserProfile;
import com.google.android.ytremote.model.Username;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.task.LoadPlayStateTask;
import com.google.android.ytremote.task.RetrieveStationContentTask;
import com.google.android.ytremote.util.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Contains helper methods that load different types of content
 */
public class ContentLoadingHelper implements LoadPlayStateTask.Listener, RetrieveStationContentTask.Listener {

  private static final String LOG_TAG = ContentLoadingHelper.class.getCanonicalName();

  private final WatchActivity activity;
  private final WorkspaceManager workspaceManager;
  private final YouTubeService youtubeService;
  private final LocalStorage localStorage;
  /**
   * The station, play and screen-status services are taken from the application object in the
   * constructor, not passed in.
   */
  private StationService stationsService;
  private VideoPlayService videoPlayService;
  private ScreenStatusService screenStatusService;
  private final SharedPlaylistContentService sharedPlaylistContentService;
  private final Toasts toastWindow;
  private OrientationLock orientationLock;
  /**
   * One indeterminate dialog shared by loadStation, loadWatchHistoryAndQueue and the search paths;
   * each caller sets its own message and cancelability before showing it.
   */
  private final ProgressDialog progress;
  /**
   * Ids of stations tied to the current user (subscriptions, recommended and playlists), backed by
   * a ConcurrentHashMap so it can be iterated while entries are added without a
   * ConcurrentModificationException.
   */
  private final Set<StationId> personalizedContent;
  private AuthenticatedUserService authenticatedUserService;
  /**
   * Profile the personalized content was loaded for; null until loadPersonlizedContent runs with
   * credentials, and null again after removePersonlizedContent.
   */
  private UserProfile personalizedContentUserProfile;
  /**
   * Starts true; cleared by cancelPlayFirstVideo or once a saved play state has been resumed.
   */
  private AtomicBoolean playFirstVideo = new AtomicBoolean(true);
  /**
   * PlayState.NONE until onPlayStateLoaded stores the state read from local storage.
   */
  private PlayState savedPlayState = PlayState.NONE;

  public ContentLoadingHelper(WatchActivity activity, YouTubeService youTubeService,
      LocalStorage localStorage, AuthenticatedUserService authenticatedUserService,
      RemoteQueueManager remoteQueueManager, AsyncLoadService<VideoId, Video> asyncLoadService,
      SharedPlaylistContentService sharedPlaylistContentService,
      WorkspaceManager workspaceManager, Toasts toastWindow,
      OrientationLock orientationLock) {
    this.activity = checkNotNull(activity);
    this.authenticatedUserService = checkNotNull(authenticatedUserService);
    this.workspaceManager = checkNotNull(workspaceManager);
    this.toastWindow = checkNotNull(toastWindow);
    this.orientationLock = checkNotNull(orientationLock);
    this.youtubeService = checkNotNull(youTubeService);
    this.localStorage = checkNotNull(localStorage);
    this.sharedPlaylistContentService = sharedPlaylistContentService;

    // The activity's application must be a YtRemoteApplication, or this cast throws
    // ClassCastException.
    YtRemoteApplication application = (YtRemoteApplication) activity.getApplication();
    stationsService = application.getStationService();
    videoPlayService = application.getVideoPlayService();
    screenStatusService = application.getScreenStatusService();

    // Built once here; non-cancelable is the default, which loadStation switches to cancelable
    // when it shows a message.
    progress = new ProgressDialog(activity);
    progress.setIndeterminate(true);
    progress.setCancelable(false);
    personalizedContent = Sets.newSetFromMap(new ConcurrentHashMap<StationId, Boolean>());
  }

  public void cancelPlayFirstVideo() {
    playFirstVideo.set(false);
  }

  public void dismissProgressDialog() {
    if (progress.isShowing()) {
      progress.dismiss();
    }
  }

  @Nullable
  public Username getPersonalizedContentUser() {
    // Null when no personalized content has been loaded.
    return personalizedContentUserProfile == null ? null
        : personalizedContentUserProfile.getUsername();
  }

  /**
   * True when the loaded content belongs to a different user than the one now signed in. For
   * example, nothing is loaded but a user is signed in, or content is loaded for user A while the
   * profile now reports user B or no user. When both are null, or both are equal, the result is
   * false.
   */
  public boolean isContentOutdated() {
    return getPersonalizedContentUser() == null
        && authenticatedUserService.getUserProfile().getUsername() != null
        || getPersonalizedContentUser() != null
        && !getPersonalizedContentUser().equals(
            authenticatedUserService.getUserProfile().getUsername());
  }

  /**
   * Does nothing without credentials. The profile is recorded even for the lightweight account, so
   * isContentOutdated compares against it, but no stations are loaded for that account.
   * Subscriptions are skipped when the profile reports none.
   */
  public void loadPersonlizedContent() {
    if (authenticatedUserService.hasCredentials()) {
      personalizedContentUserProfile = authenticatedUserService.getUserProfile();

      if (personalizedContentUserProfile != UserProfile.LIGHTWEIGHT_ACCOUNT) {
        Username username = personalizedContentUserProfile.getUsername();

        if (personalizedContentUserProfile.getSubscriptionCount() > 0) {
          loadSubscriptions(username);
        }
        loadRecommended(username);
        loadPlaylists(username);
      }
    }
  }

  /**
   * A null dialogMessage loads silently; otherwise the shared dialog is shown, cancelable, with
   * that message. The task reports to onStationContentLoaded, which dismisses the dialog only for
   * search stations.
   */
  public void loadStation(StationDescription station, Priority priority, String dialogMessage) {
    if (dialogMessage != null) {
      progress.setMessage(dialogMessage);
      progress.setCancelable(true);
      activity.showDialog(1017);
    }
    new RetrieveStationContentTask(station, priority, stationsService, this).executeSerial();
  }

  /**
   * Startup entry point: shows a non-cancelable wait dialog and reads the saved play state from
   * local storage, and onPlayStateLoaded continues the chain.
   */
  public void loadWatchHistoryAndQueue() {
    progress.setMessage(activity.getResources().getString(R.string.please_wait));
    progress.setCancelable(false);
    activity.showDialog(1017);
    new LoadPlayStateTask(localStorage, this).executeSerial();
  }

  /**
   * Returns the same dialog instance on every call.
   */
  public Dialog onCreateDialog() {
    return progress;
  }

  @Override
  public void onPlayStateLoaded(PlayState playState) {
    // Stored before the queue loads, because the queue load's completion resumes from this state.
    savedPlayState = playState;
    loadSearchAndQueue();
  }

  @Override
  public synchronized void onStationContentLoaded(List<Video> content, StationDescription station) {
    if (isValidContent(station, content) || StationId.STATIC_STATIONS.contains(station.getId())
        || isAlreadyLoaded(station)) {
      workspaceManager.addTopLevelStation(station);

      // A real search result, as opposed to the promo placeholder, replaces the promo and takes
      // focus.
      if (station.getType() == StationDescription.Type.SEARCH
          && !station.getId().equals(StationId.SEARCH_PROMO)) {
        // remove the search promo
        if (workspaceManager.has(StationId.SEARCH_PROMO)) {
          removeStation(StationId.SEARCH_PROMO);
        }

        // if in landscape, softly lock to portrait
        if (activity.getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE && !screenStatusService.isConnected()) {
          orientationLock.lockOrientationSoft(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        workspaceManager.focusTab(station.getId());
      }

      // Recommendations take focus only while nothing is playing.
      if (videoPlayService.getPlayState() == PlayState.NONE
          && station.getType() == StationDescription.Type.RECOMMENDED) {
        workspaceManager.focusTab(station.getId());
      }

      // let's leave only this station
      removeExtraStationsOfType(station.getType(), ImmutableSet.of(station.getId()));
    } else {
      // An empty search shows a long toast with the station name formatted into the
      // no_search_results string.
      if (station.getType() == StationDescription.Type.SEARCH) {
        toastWindow.showHighToast(String.format(
            activity.getResources().getString(R.string.no_search_results), station.getName()),
            R.drawable.ic_menu_search, Toast.LENGTH_LONG);
      }
      removeStation(station.getId());
    }
    // Search loads dismiss the dialog on both branches, whether results were found or not.
    if (station.getType() == StationDescription.Type.SEARCH) {
      if (progress.isShowing()) {
        progress.dismiss();
      }
    }
  }

  /**
   * Uses no exceptions, but the station on the current screen is still spared.
   */
  public void removeExtraStationsOfType(StationDescription.Type type) {
    removeExtraStationsOfType(type, Collections.<StationId>emptySet());
  }

  /**
   * Removes each tracked station, then every nested playlist tab, then forgets the ids and the
   * user, so getPersonalizedContentUser returns null afterwards.
   */
  public void removePersonlizedContent() {
    for (StationId station : personalizedContent) {
      removeStation(station);
    }
    workspaceManager.removeNestedType(StationDescription.Type.PLAYLIST);
    personalizedContent.clear();
    personalizedContentUserProfile = null;
  }

  public void removeTemporaryStations() {
    removeTemporaryStations(Collections.<StationId>emptySet());
  }

  /**
   * Trims extra stations of each type the station service reports as restricted, keeping the ids
   * in except.
   */
  public void removeTemporaryStations(Set<StationId> except) {
    for (StationDescription.Type currentType : stationsService.getRestrictedTypes()) {
      removeExtraStationsOfType(currentType, except);
    }
  }

  /**
   * The fake search station gets a tab, a footer promo whose click opens the activity's search,
   * and focus.
   */
  private void addAndFocusSearchPromoStation() {
    StationDescription searchPromo = stationsService.addFakeSearchStation();
    workspaceManager.addTopLevelStation(searchPromo);

    View.OnClickListener searchPromoClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        activity.onSearchRequested();
      }
    };

    workspaceManager.addFooterPromo(searchPromo.getId(), R.string.promo_search,
        R.drawable.ic_menu_search, searchPromoClickListener);
    workspaceManager.focusTab(searchPromo.getId());
  }

  /**
   * True when the station has a content service with a non-empty list, so a failed refresh keeps
   * videos loaded earlier.
   */
  private boolean isAlreadyLoaded(StationDescription station) {
    return stationsService.hasContentService(station.getId())
        && !stationsService.getContentService(station.getId()).list().isEmpty();
  }

  /**
   * Null or empty content is invalid, and so is content for a station that no longer has a content
   * service.
   */
  private boolean isValidContent(StationDescription station, List<Video> content) {
    return content != null && !content.isEmpty() && stationsService.hasContentService(
        station.getId());
  }

  /**
   * The empty curated tab is added before the background load, so onError has a tab to show its
   * message in.
   */
  private void loadCurated() {
    new RcAsyncTask<Void, Void, List<StationDescription>>("Curated Playlists") {
      @Override
      protected List<StationDescription> doInBackground(Void... params) {
        // A failure reaches onError, which shows the error message in the empty tab.
        return youtubeService.loadCuratedPlaylists();
      }

      @Override
      protected void onError(ResponseStatus responseStatus) {
        workspaceManager.showMessage(StationDescription.Type.CURATED_PLAYLIST,
            R.string.error_loading_curated_channels);
      }

      @Override
      protected void onPostExecute(List<StationDescription> result) {
        // A null or empty result leaves the empty tab in place; results are registered with the
        // station service before the list is added.
        if (result != null && !result.isEmpty()) {
          stationsService.addStations(result);
          workspaceManager.addStationList(StationDescription.Type.CURATED_PLAYLIST, result);
        }
      }

      @Override
      protected void onPreExecute() {
        workspaceManager.addEmptyTab(StationDescription.Type.CURATED_PLAYLIST);
      }
    }.executeSerial();
  }

  /**
   * Any failure is logged and yields null, so onPostExecute adds nothing. The favorites count of
   * the recorded profile, or 0 once it has been cleared, is passed as the number to load.
   */
  private void loadPlaylists(final Username username) {
    new RcAsyncTask<Void, Void, List<PlaylistDescription>>(username + "'s playlists") {
      @Override
      protected List<PlaylistDescription> doInBackground(Void... params) {
        List<PlaylistDescription> result = null;

        try {
          int count = personalizedContentUserProfile == null ? 0
              : personalizedContentUserProfile.getFavoritesCount();
          result = youtubeService.loadUserPlaylists(username, count);
        } catch (UnlinkedAccountException e) {
          Log.e(LOG_TAG, "Account: " + username
              + " is not linked. This code shouldn't have been executed", e);
        } catch (Exception e) {
          Log.e(LOG_TAG, "Error downloading playlist for: " + username, e);
        }
        return result;
      }

      @Override
      protected void onPostExecute(List<PlaylistDescription> result) {
        if (result != null && !result.isEmpty()) {
          stationsService.addStations(result);
          workspaceManager.addPlaylists(result);
          // Each playlist id is tracked so removePersonlizedContent removes it later.
          for (PlaylistDescription playlist : result) {
            personalizedContent.add(playlist.getId());
          }
        }
      }
    }.executeSerial();
  }

  /**
   * Only a non-empty stored queue sends the QUEUE_MODIFIED ordered broadcast and tries to resume
   * the saved play state.
   */
  private void loadQueue() {
    new RcAsyncTask<Void, Void, List<Video>>("Load now playing from local storage") {
      @Override
      protected List<Video> doInBackground(Void... params) {
        return sharedPlaylistContentService.loadFromLocalStorage();
      }

      @Override
      protected void onPostExecute(List<Video> result) {
        if (result != null && !result.isEmpty()) {
          Intent intent = Intents.IntentAction.QUEUE_MODIFIED.asIntent();
          activity.sendOrderedBroadcast(intent, null);
          resumeVideoFromSavedPlaystate();
        }
      }
    }.executeSerial();
  }

  /**
   * The id is tracked before the fetch starts, so the station is removed with the rest of the
   * user's content.
   */
  private void loadRecommended(Username username) {
    StationDescription station = stationsService.addRecommended(username);
    personalizedContent.add(station.getId());
    new RetrieveStationContentTask(station, Priority.NORMAL, stationsService, this)
        .executeSerial();
  }

  /**
   * Runs after the play state is loaded, so that loadQueue can resume from savedPlayState.
   */
  private void loadSearchAndQueue() {
    // Order matters: hide the splash screen, add and focus the promo, dismiss the wait dialog,
    // then load the curated playlists and the queue.
    activity.findViewById(R.id.splash_screen).setVisibility(View.GONE);
    addAndFocusSearchPromoStation();
    if (progress.isShowing()) {
      progress.dismiss();
    }
    loadCurated();
    loadQueue();
  }

  /**
   * Tracked the same way as the recommended station; the result returns through
   * onStationContentLoaded.
   */
  private void loadSubscriptions(Username username) {
    StationDescription station = stationsService.addSubscriptions(username);
    personalizedContent.add(station.getId());
    new RetrieveStationContentTask(station, Priority.NORMAL, stationsService, this)
        .executeSerial();
  }

  /**
   * Removes up to getExtraStationCount(type) stations of the type, skipping those in except and
   * the one on the current screen; a negative screen index means there is no current station.
   * Example: with an extra count of 2 and stations A, B and C where B is current, A is removed (1
   * left), B is skipped, C is removed (0 left), and the loop stops.
   */
  private void removeExtraStationsOfType(StationDescription.Type type, Set<StationId> except) {

    int extra = stationsService.getExtraStationCount(type);
    if (extra <= 0) {
      return;
    }

    // remove the rest of the stations of the same type
    int currentStationScreenIndex = workspaceManager.getCurrentScreen();
    StationId currentStation = currentStationScreenIndex >= 0 ? workspaceManager
        .getStationForScreen(currentStationScreenIndex) : null;

    for (StationDescription station : stationsService.stations()) {
      if (station.getType() != type || except.contains(station.getId())
          || (currentStation != null && station.getId().equals(currentStation))) {
        continue;
      }

      removeStation(station.getId());

      if (--extra == 0) {
        break;
      }
    }
  }

  /**
   * The tab is always removed; the content service is removed only when one is registered.
   */
  private void removeStation(StationId stationId) {
    workspaceManager.removeStation(stationId);
    if (stationsService.hasContentService(stationId)) {
      stationsService.remove(stationId);
    }
  }

  /**
   * Resumes only when a state was saved, nothing is playing now, and the saved video is still in
   * the loaded queue. The state is applied, playback starts only if it was playing, and
   * playFirstVideo is cleared as cancelPlayFirstVideo would do.
   */
  private void resumeVideoFromSavedPlaystate() {
    if (savedPlayState != null && videoPlayService.getPlayState() == PlayState.NONE
        && savedPlayState.getVideo() != null
        && sharedPlaylistContentService.has(savedPlayState.getVideo())) {
      videoPlayService.setPlayState(savedPlayState, true);

      if (savedPlayState.isPlaying()) {
        videoPlayService.play();
      }

      playFirstVideo.set(false);
    }
  }

}
