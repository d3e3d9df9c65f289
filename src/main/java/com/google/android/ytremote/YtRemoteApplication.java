/*
 * Builds every long-lived service of the program in onCreate, passes each one into the ones
 * created after it, and keeps them in fields that screens read through the getters. The order of
 * construction matters: the local storage, the user service and the screen status service come
 * first, because the cloud service, the cached YouTube service, the shared playlist and the player
 * controllers take them as arguments. A single LoungeService object fills five of the fields. At
 * the end, onCreate registers broadcast receivers for the TV's play state, party mode, the shared
 * playlist and the connection status, and the connection receiver drives the status bar
 * notification. Nothing in this class unregisters those receivers.
 */
package com.google.android.ytremote;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.util.Log;

import com.google.android.youtube.auth.IcsUserAuthorizer;
import com.google.android.youtube.auth.UserAuthorizer;
import com.google.android.youtube.utils.RealClock;
import com.google.android.ytremote.backend.AuthenticatedScreenRetriever;
import com.google.android.ytremote.backend.CachedAsyncLoadService;
import com.google.android.ytremote.backend.CachedYouTubeService;
import com.google.android.ytremote.backend.CloudServerMessageListener;
import com.google.android.ytremote.backend.EstimatedEllapsedTimeService;
import com.google.android.ytremote.backend.GoogleAnalytics;
import com.google.android.ytremote.backend.LeanbackLauncher;
import com.google.android.ytremote.backend.LoungeService;
import com.google.android.ytremote.backend.RealCountryService;
import com.google.android.ytremote.backend.RealAuthenticatedUserService;
import com.google.android.ytremote.backend.RealPartyModeManager;
import com.google.android.ytremote.backend.RealStationService;
import com.google.android.ytremote.backend.RealVideoPlayService;
import com.google.android.ytremote.backend.RemotePlayerController;
import com.google.android.ytremote.backend.RemoteQueueManager;
import com.google.android.ytremote.backend.SettablePartyStatusService;
import com.google.android.ytremote.backend.SettableScreenStatusService;
import com.google.android.ytremote.backend.SharedPlaylistContentService;
import com.google.android.ytremote.backend.TopicService;
import com.google.android.ytremote.backend.TopicSnippetService;
import com.google.android.ytremote.backend.VideoService;
import com.google.android.ytremote.backend.browserchannel.RealCloudService;
import com.google.android.ytremote.backend.deviceauth.DeviceAuthenticator;
import com.google.android.ytremote.backend.localstore.SQLBlockedUserService;
import com.google.android.ytremote.backend.localstore.SQLScreenInfoService;
import com.google.android.ytremote.backend.localstore.SQLiteStorage;
import com.google.android.ytremote.backend.logic.AsyncLoadService;
import com.google.android.ytremote.backend.logic.CloudService;
import com.google.android.ytremote.backend.logic.CountryService;
import com.google.android.ytremote.backend.logic.DetoursService;
import com.google.android.ytremote.backend.logic.ElapsedTimeService;
import com.google.android.ytremote.backend.logic.LauncherService;
import com.google.android.ytremote.backend.logic.LoadService;
import com.google.android.ytremote.backend.logic.LocalStorage;
import com.google.android.ytremote.backend.logic.PairingCodeRetriever;
import com.google.android.ytremote.backend.logic.PartyModeManager;
import com.google.android.ytremote.backend.logic.PartyStatusService;
import com.google.android.ytremote.backend.logic.PlayerController;
import com.google.android.ytremote.backend.logic.ScreenAvailabilityRetriever;
import com.google.android.ytremote.backend.logic.ScreenInfoService;
import com.google.android.ytremote.backend.logic.ScreenStatusService;
import com.google.android.ytremote.backend.logic.StationService;
import com.google.android.ytremote.backend.logic.TwitterService;
import com.google.android.ytremote.backend.logic.YouTubeService;
import com.google.android.ytremote.backend.station.JsonDetoursService;
import com.google.android.ytremote.backend.station.JsonTwitterService;
import com.google.android.ytremote.backend.station.RealYouTubeService;
import com.google.android.ytremote.common.net.HttpUtil;
import com.google.android.ytremote.intent.Intents;
import com.google.android.ytremote.logic.Analytics;
import com.google.android.ytremote.logic.AuthenticatedUserService;
import com.google.android.ytremote.logic.BlockedUserService;
import com.google.android.ytremote.logic.VideoPlayService;
import com.google.android.ytremote.model.PairingCode;
import com.google.android.ytremote.model.Screen;
import com.google.android.ytremote.model.ScreenId;
import com.google.android.ytremote.model.ScreenInfo;
import com.google.android.ytremote.model.topic.Topic;
import com.google.android.ytremote.model.TopicRequest;
import com.google.android.ytremote.model.topic.TopicSnippet;
import com.google.android.ytremote.model.TopicSnippetsRequest;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.presentationdevice.PresentationDevice;
import com.google.android.ytremote.presentationdevice.PresentationDeviceFinder;
import com.google.android.ytremote.presentationdevice.PresentationDevicePlayerController;
import com.google.android.ytremote.presentationdevice.ScreenTypeAwareRemotePlayerController;
import com.google.android.ytremote.suggest.SuggestionProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The application: creates the program's services once, hands them out to its screens, and
 * registers the listeners that follow the TV.
 */
public class YtRemoteApplication extends Application {

  private static final String LOG_TAG = YtRemoteApplication.class.getCanonicalName();

  private Analytics analytics;
  private SettableApplicationStatusService applicationStatusService;
  private AuthenticatedScreenRetriever authenticatedScreenRetriever;
  private AuthenticatedUserService authenticatedUserService;
  private BlockedUserService blockedUserService;
  private LocalStorage localStorage;
  /**
   * Holds the CachedYouTubeService wrapper around RealYouTubeService, so every caller goes through
   * the local store.
   */
  private YouTubeService cachedYouTubeService;
  private CloudService cloudService;
  private CountryService countryService;
  private DeviceAuthenticator deviceAuthenticator;
  private ElapsedTimeService elapsedTimeService;
  private LauncherService launcherService;
  private PairingCodeRetriever pairingCodeRetriever;
  private PartyModeManager partyModeManager;
  /**
   * One RemoteQueueManager is shared by the shared playlist and the party mode manager, so both
   * act on the same object.
   */
  private RemoteQueueManager partyQueueManager;
  private SettablePartyStatusService partyStatusService;
  private PlayerController playerController;
  private PresentationDeviceFinder presentationDeviceFinder;
  private SearchRecentSuggestions recentSuggestions;
  private ScreenAvailabilityRetriever screenAvailabilityRetriever;
  /**
   * This field and screenTokenRetriever are both load services handed out by the one
   * LoungeService.
   */
  private LoadService<PairingCode, ScreenInfo> screenInfoRetriever;
  private ScreenInfoService screenService;
  private SettableScreenStatusService screenStatusService;
  private LoadService<Collection<ScreenId>, Map<ScreenId, String>> screenTokenRetriever;
  private SharedPlaylistContentService sharedPlaylistContentService;
  private StationService stationService;
  private AsyncLoadService<TopicRequest, Topic> topicService;
  private AsyncLoadService<TopicSnippetsRequest, List<TopicSnippet>> topicSnippetService;
  private TwitterService twitterService;
  private UserAuthorizer userAuthorizer;
  private VideoPlayService videoPlayService;
  /**
   * The in-memory video cache, given to the shared playlist, the stations, party mode and the
   * screens that ask for it.
   */
  private AsyncLoadService<VideoId, Video> videoService;
  private StatusBarNotifier statusBarNotifier;

  @Override
  public void onCreate() {
    super.onCreate();
    // Called before any C value below is read, so whatever it sets up is ready for them.
    C.init(this);
    // Two preference files: the auth file goes to the device authenticator, and the general file
    // goes to the user authorizer.
    SharedPreferences authPreferences = getSharedPreferences(C.auth.pref_key, MODE_PRIVATE);
    SharedPreferences preferences = getSharedPreferences(C.pref.name, MODE_PRIVATE);

    // One SQLite store backs the cached stations, playlists, contacts, screens and blocked users.
    // The two C times set how long station descriptions and station contents are kept.
    localStorage = new SQLiteStorage(this, new RealClock(),
        C.cache.station_description_cache_expiry_ms, C.cache.station_content_cache_expiry_ms);
    applicationStatusService = new SettableApplicationStatusService();
    authenticatedUserService = new RealAuthenticatedUserService();
    AccountManager accountManager = AccountManager.get(this);
    // On Android 4.0 and later the ICS authorizer is used; both variants get the same account
    // manager and preferences.
    userAuthorizer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
        ? new IcsUserAuthorizer(accountManager, preferences)
        : new UserAuthorizer(accountManager, preferences);
    // The device is identified by its Android ID, together with the client name, developer key and
    // developer secret from C.
    deviceAuthenticator = new DeviceAuthenticator(authPreferences, C.gdata.client,
        Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID),
        C.gdata.developer_key, C.gdata.developer_secret);
    analytics = new GoogleAnalytics(this);
    analytics.init();

    // Created before the cloud service, which receives it. It is later shared with the player
    // controllers, the video play service and party mode.
    screenStatusService = new SettableScreenStatusService();
    RealCloudService realCloudService = new RealCloudService(this, screenStatusService);
    // Server messages go to a listener that holds the application. The listener is set before the
    // service is stored in cloudService.
    realCloudService.setServerMessageListener(new CloudServerMessageListener(this));
    cloudService = realCloudService;
    // The same LoungeService object becomes the screen token and screen info load services, as
    // well as the pairing code, availability and authenticated screen retrievers.
    LoungeService loungeService =
        new LoungeService(HttpUtil.getThreadSafeClient(), authenticatedUserService);
    screenTokenRetriever = loungeService.getScreenTokenRetriever();
    screenInfoRetriever = loungeService.getScreenInfoRetriever();
    pairingCodeRetriever = loungeService;
    screenAvailabilityRetriever = loungeService;
    authenticatedScreenRetriever = loungeService;

    countryService = new RealCountryService(this);
    // The real backend is wrapped so that pages, playlists and contacts go through localStorage
    // first.
    cachedYouTubeService = new CachedYouTubeService(
        new RealYouTubeService(this, countryService, authenticatedUserService), localStorage,
        authenticatedUserService);
    twitterService = new JsonTwitterService();

    // The video cache sits in front of VideoService, which reads through the cached YouTube
    // service; its size comes from C.
    videoService = new CachedAsyncLoadService<VideoId, Video>(
        new VideoService(cachedYouTubeService), C.cache.video_in_memory_cache_size);
    // Built on the cloud service. The shared playlist and party mode get this same instance.
    partyQueueManager = new RemoteQueueManager(cloudService);
    sharedPlaylistContentService =
        new SharedPlaylistContentService(partyQueueManager, videoService, localStorage);
    stationService = new RealStationService(
        cachedYouTubeService, videoService, sharedPlaylistContentService, getResources());

    // Maps three screen types to controllers. Both leanback types share one RemotePlayerController
    // over the cloud service, and DLNA gets the presentation device controller;
    // ScreenTypeAwareRemotePlayerController receives the map together with the screen status
    // service.
    Map<Screen.Type, PlayerController> playerControllers =
        new EnumMap<Screen.Type, PlayerController>(Screen.Type.class);
    PlayerController remotePlayerController =
        new RemotePlayerController(cloudService, screenStatusService);
    playerControllers.put(Screen.Type.LEANBACK_CLOUD, remotePlayerController);
    playerControllers.put(Screen.Type.LEANBACK_SSDP, remotePlayerController);
    playerControllers.put(Screen.Type.DLNA_SSDP, new PresentationDevicePlayerController(this));
    playerController =
        new ScreenTypeAwareRemotePlayerController(screenStatusService, playerControllers);
    // Plays videos through the screen-type-aware controller rather than through any single
    // controller, and works with the shared playlist.
    videoPlayService = new RealVideoPlayService(
        this, screenStatusService, playerController, sharedPlaylistContentService);
    elapsedTimeService = new EstimatedEllapsedTimeService();

    // One detours service feeds both the topic cache and the topic snippet cache, and each cache
    // takes its size from C.
    DetoursService detoursService = new JsonDetoursService();
    topicService = new CachedAsyncLoadService<TopicRequest, Topic>(
        new TopicService(detoursService), C.cache.topic_in_memory_cache_size);
    topicSnippetService = new CachedAsyncLoadService<TopicSnippetsRequest, List<TopicSnippet>>(
        new TopicSnippetService(detoursService), C.cache.topic_snippet_in_memory_cache_size);

    screenService = new SQLScreenInfoService(localStorage);
    launcherService = new LeanbackLauncher();
    // Screen discovery on the local network is off (C.ssdp, C.dlna), so a search finds nothing.
    presentationDeviceFinder = new PresentationDeviceFinder() {
      // Calls back with an empty list at once, on the caller's thread, before it returns the
      // search handle.
      @Override
      public Search findDevices(Callback callback, List<String> include) {
        callback.onAllDevicesFound(Collections.<PresentationDevice>emptyList());
        // This search has no work running, so stop has nothing to do.
        return new Search() {
          @Override
          public void stop() {
          }
        };
      }
    };
    partyStatusService = new SettablePartyStatusService();
    // Party mode takes nearly every service built above, so it can only be created this late in
    // the method.
    partyModeManager = new RealPartyModeManager(this, authenticatedUserService, videoService,
        cloudService, partyQueueManager, partyStatusService, stationService, localStorage);
    blockedUserService = new SQLBlockedUserService(localStorage);
    // Recent searches are saved through the SuggestionProvider's authority and mode.
    recentSuggestions =
        new SearchRecentSuggestions(this, SuggestionProvider.AUTHORITY, SuggestionProvider.MODE);

    BigScreenPlaystateListener bigScreenPlaystateListener =
        new BigScreenPlaystateListener(videoPlayService);
    registerReceiver(bigScreenPlaystateListener.getIntentReceiver(),
        bigScreenPlaystateListener.getIntentFilter());
    // The shared queue's display name is read from string resources and passed in; the listener
    // registers itself on the application.
    new PartyModeListener(this, authenticatedUserService, cloudService, localStorage,
        partyStatusService, partyModeManager, getString(R.string.shared_queue), videoPlayService,
        screenStatusService).register(this);
    // The local queue follows the playlist the TV sends.
    registerReceiver(sharedPlaylistContentService.getBroadcastReceiver(),
        sharedPlaylistContentService.getIntentFilter());
    // Created before its receiver is registered, because that receiver calls it on every
    // connection broadcast.
    statusBarNotifier = new StatusBarNotifier(this);
    IntentFilter connectionFilter = new IntentFilter();
    connectionFilter.addAction(Intents.IntentAction.LOUNGE_STATUS.toString());
    connectionFilter.addAction(Intents.IntentAction.BIG_SCREEN_CONNECTED.toString());
    connectionFilter.addAction(Intents.IntentAction.BIG_SCREEN_DISCONNECTED.toString());
    connectionFilter.addAction(Intents.IntentAction.CONNECTION_STATUS_DISCONNECTED.toString());
    connectionFilter.addAction(Intents.IntentAction.LOUNGE_SERVER_CONNECTION_ERROR.toString());
    // The status bar tells the state of the connection to the TV.
    registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Maps the intent's action to the enum. The five actions in connectionFilter either have a
        // case here or fall through to default.
        switch (Intents.IntentAction.fromIntent(intent)) {
          case LOUNGE_STATUS:
          case BIG_SCREEN_CONNECTED:
            // The broadcast does not decide the state on its own; the screen status service is
            // asked whether the TV is connected. A LOUNGE_STATUS broadcast can therefore still
            // show the disconnected state.
            statusBarNotifier.showConnectionStatus(screenStatusService.isConnected());
            break;
          case LOUNGE_SERVER_CONNECTION_ERROR:
            statusBarNotifier.showConnectionError();
            break;
          default:
            // BIG_SCREEN_DISCONNECTED and CONNECTION_STATUS_DISCONNECTED both end up here.
            statusBarNotifier.showDisconnectedNotification();
        }
      }
    }, connectionFilter);
  }

  public Analytics getAnalytics() {
    return analytics;
  }

  public SettableApplicationStatusService getApplicationStatusService() {
    return applicationStatusService;
  }

  /**
   * Looks up this app's own package; on NameNotFoundException it logs the error and returns an
   * empty string.
   */
  public String getApplicationVersion() {
    try {
      return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(LOG_TAG, "Error retrieving app version", e);
      return "";
    }
  }

  public AuthenticatedScreenRetriever getAuthenticatedScreenRetriever() {
    return authenticatedScreenRetriever;
  }

  public AuthenticatedUserService getAuthenticatedUserService() {
    return authenticatedUserService;
  }

  public BlockedUserService getBlockedUserService() {
    return blockedUserService;
  }

  /**
   * getCache and getLocalStorage return the same SQLiteStorage object.
   */
  public LocalStorage getCache() {
    return localStorage;
  }

  public YouTubeService getCachedYouTubeService() {
    return cachedYouTubeService;
  }

  public CloudService getCloudService() {
    return cloudService;
  }

  public CountryService getCountryService() {
    return countryService;
  }

  public DeviceAuthenticator getDeviceAuthenticator() {
    return deviceAuthenticator;
  }

  public ElapsedTimeService getElapsedTimeService() {
    return elapsedTimeService;
  }

  public LauncherService getLauncherService() {
    return launcherService;
  }

  public LocalStorage getLocalStorage() {
    return localStorage;
  }

  public PairingCodeRetriever getPairingCodeRetriever() {
    return pairingCodeRetriever;
  }

  public PartyModeManager getPartyModeManager() {
    return partyModeManager;
  }

  public RemoteQueueManager getPartyQueueManager() {
    return partyQueueManager;
  }

  /**
   * The field has the settable type, but callers get it as the plain PartyStatusService type.
   * getScreenStatusService works the same way.
   */
  public PartyStatusService getPartyStatusService() {
    return partyStatusService;
  }

  public PlayerController getPlayerController() {
    return playerController;
  }

  /**
   * Returns the finder built in onCreate, which always reports an empty list of devices.
   */
  public PresentationDeviceFinder getPresentationDeviceFinder() {
    return presentationDeviceFinder;
  }

  public SearchRecentSuggestions getRecentSuggestions() {
    return recentSuggestions;
  }

  /**
   * This getter, getPairingCodeRetriever and getAuthenticatedScreenRetriever all return the same
   * LoungeService.
   */
  public ScreenAvailabilityRetriever getScreenAvailabilityRetriever() {
    return screenAvailabilityRetriever;
  }

  public LoadService<PairingCode, ScreenInfo> getScreenInfoRetriever() {
    return screenInfoRetriever;
  }

  public ScreenInfoService getScreenService() {
    return screenService;
  }

  /**
   * Returned as ScreenStatusService, while the field keeps the settable type used internally.
   */
  public ScreenStatusService getScreenStatusService() {
    return screenStatusService;
  }

  public LoadService<Collection<ScreenId>, Map<ScreenId, String>> getScreenTokenRetriever() {
    return screenTokenRetriever;
  }

  public SharedPlaylistContentService getSharedPlaylistContentService() {
    return sharedPlaylistContentService;
  }

  public StationService getStationService() {
    return stationService;
  }

  public AsyncLoadService<TopicRequest, Topic> getTopicService() {
    return topicService;
  }

  public AsyncLoadService<TopicSnippetsRequest, List<TopicSnippet>> getTopicSnippetService() {
    return topicSnippetService;
  }

  public TwitterService getTwitterService() {
    return twitterService;
  }

  public UserAuthorizer getUserAuthorizer() {
    return userAuthorizer;
  }

  public VideoPlayService getVideoPlayService() {
    return videoPlayService;
  }

  public AsyncLoadService<VideoId, Video> getVideoService() {
    return videoService;
  }

  /**
   * True when the device declares the NFC system feature.
   */
  public boolean hasNfc() {
    return getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
  }
}
