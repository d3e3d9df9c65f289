/*
 * Base activity for the remote-control screens. In onCreate it takes its shared services from the
 * application object. While resumed, it registers a receiver that passes connection, play-state,
 * authorization and remote-error broadcasts to the private handlers below. While a screen is
 * connected it takes over the volume keys, moving a local volume in steps of 10 and sending it to
 * the player controller when the key is released. connectToScreen either marks a DLNA screen
 * connected locally or opens a cloud session. gracefullyDisconnectFromScreen asks the screen for
 * its play state, and then either the play-state broadcast or a one-second timer calls disconnect.
 */
package com.google.android.ytremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.youtube.auth.AuthenticationCallback;
import com.google.android.youtube.auth.UserAuthorizer;
import com.google.android.youtube.ui.Toasts;
import com.google.android.ytremote.adapter.ScreenAdapter;
import com.google.android.ytremote.backend.SettableScreenStatusService;
import com.google.android.ytremote.backend.SharedPlaylistContentService;
import com.google.android.ytremote.backend.deviceauth.DeviceAuthenticator;
import com.google.android.ytremote.backend.logic.CloudService;
import com.google.android.ytremote.backend.logic.LoadService;
import com.google.android.ytremote.backend.logic.LocalStorage;
import com.google.android.ytremote.backend.logic.PlayerController;
import com.google.android.ytremote.backend.logic.ScreenInfoService;
import com.google.android.ytremote.backend.model.ConnectionProperties;
import com.google.android.ytremote.backend.model.Method;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.common.collect.Lists;
import com.google.android.ytremote.common.net.NetworkStatus;
import com.google.android.ytremote.common.ui.ErrorDialog;
import com.google.android.ytremote.factory.MenuSetupFactory;
import com.google.android.ytremote.intent.Intents;
import com.google.android.ytremote.logic.Analytics;
import com.google.android.ytremote.logic.AuthenticatedUserService;
import com.google.android.ytremote.logic.VideoPlayService;
import com.google.android.ytremote.model.PlayState;
import com.google.android.ytremote.model.Screen;
import com.google.android.ytremote.model.ScreenId;
import com.google.android.ytremote.model.ScreenInfo;
import com.google.android.ytremote.model.Username;
import com.google.android.ytremote.pref.PreferencesActivity;
import com.google.android.ytremote.util.Join;
import com.google.android.ytremote.util.Nullable;
import com.google.android.ytremote.util.PlatformChooser;

import java.util.Collection;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base Activity that holds common members and handles shared events.
 */
public class BaseActivity extends Activity {

  private static final String LOG_TAG = BaseActivity.class.getCanonicalName();

  /**
   * These service fields are assigned from YtRemoteApplication in onCreate and stay null until
   * then, so every handler that uses them relies on onCreate having run.
   */
  protected CloudService cloudService;

  protected SettableScreenStatusService screenStatusService;

  protected VideoPlayService videoPlayService;

  protected boolean hasNfcSupport;

  protected UserAuthorizer authorizer;

  protected Analytics analytics;

  protected MenuSetupFactory.MenuSetup menuSetup;

  /**
   * Options menu kept from onCreateOptionsMenu; it stays null until the menu is first built, and
   * updateMenuBar and onBigScreenConnectionChanged check for that.
   */
  protected Menu menu;

  protected SharedPlaylistContentService sharedPlaylistContentService;

  protected Toasts toasts;

  protected LoadService<Collection<ScreenId>, Map<ScreenId, String>> sessionTokenRetriever;

  private ScreenInfoService screenService;

  private BroadcastReceiver intentReceiver;

  private ChooseScreenHelper chooseScreenHelper;

  private SettableApplicationStatusService applicationStatusService;

  private PlayerController playerController;

  /**
   * Local volume in percent, starting at 100; the bounds checks in onKeyDown and the steps of 10
   * keep it to multiples of 10 from 0 to 100, which fits in a byte.
   */
  private byte volume = 100;

  /**
   * Set when a key press actually moved the volume, so onKeyUp sends a value only after a real
   * change.
   */
  private boolean volumeChanged;

  /**
   * Raised by gracefullyDisconnectFromScreen while it waits for the play-state reply; a play-state
   * broadcast leads to a disconnect only while this is set.
   */
  private final AtomicBoolean disconnectRequested = new AtomicBoolean(false);

  // Prevents more than one disconnect task being scheduled at any one time
  private final AtomicBoolean disconnectTaskScheduled = new AtomicBoolean(false);

  // Timer that executes the disconnect action; a new one is created per scheduled task
  private Timer disconnectTimer;

  private LocalStorage localStorage;

  private YtRemoteApplication app;

  /**
   * Last seen connected state of the big screen, taken in onStart and compared in
   * onBigScreenConnectionChanged to tell real changes from repeated broadcasts.
   */
  private boolean isRemoteControl;

  /**
   * Dialog built by showAuthenticationError or showUnlinkedAccountMessage and handed out by
   * onCreateDialog for id 1008.
   */
  protected AlertDialog errorDialog;

  /**
   * When set and a big-screen broadcast finds the screen still not connected, a not-found toast is
   * shown; every such broadcast clears it.
   */
  private final AtomicBoolean reconnectRequested = new AtomicBoolean(false);

  /**
   * One filter shared by all instances, filled once in the static block below.
   */
  private static final IntentFilter intentFilter = new IntentFilter();

  private AuthenticatedUserService authenticatedUserService;

  private DeviceAuthenticator deviceAuthenticator;

  private UserAuthorizer userAuthorizer;

  /**
   * When true, updateMenuBar disables every menu item instead of enabling them.
   */
  private boolean isMenuDisabled;

  public boolean isMenuDisabled() {
    return isMenuDisabled;
  }

  static {
    // The receiver only gets the actions listed here, so a new case in IntentReceiver also needs
    // its action added here.
    intentFilter.addAction(Intents.IntentAction.AUTHORIZATION_LIGHTWEIGHT_ACCOUNT.toString());
    intentFilter.addAction(Intents.IntentAction.BIG_SCREEN_CONNECTED.toString());
    intentFilter.addAction(Intents.IntentAction.BIG_SCREEN_DISCONNECTED.toString());
    intentFilter.addAction(Intents.IntentAction.BIG_SCREEN_PLAY_STATE_UPDATE.toString());
    intentFilter.addAction(Intents.IntentAction.CONNECTION_STATUS_CONNECTED.toString());
    intentFilter.addAction(Intents.IntentAction.CONNECTION_STATUS_DISCONNECTED.toString());
    intentFilter.addAction(Intents.IntentAction.CONNECTION_STATUS_STARTED_CONNECTING.toString());
    intentFilter.addAction(Intents.IntentAction.CONNECTION_STATUS_STOPPED_CONNECTING.toString());
    intentFilter.addAction(Intents.IntentAction.LOUNGE_STATUS.toString());
    intentFilter.addAction(Intents.IntentAction.REMOTE_CALL_ERROR.toString());
    // Priority only affects ordered broadcasts, where higher values receive first.
    intentFilter.setPriority(997);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // let the user authorizer handle its own results first
    if (!app.getUserAuthorizer().onActivityResult(this, requestCode, resultCode, data)) {
      if (requestCode == C.request.PREFERENCES.ordinal()) {
        if (resultCode > 0) {
          // Trigger refresh watch activity by intent
          Intent watchActivityIntent = new Intent(Intents.IntentAction.REFRESH.toString());
          startActivity(watchActivityIntent);
        }
      } else if (requestCode == C.request.PAIR_WITH_SCREEN.ordinal() && resultCode > 0) {
        // After pairing, the chooser's screen list is refreshed so the new screen shows up.
        chooseScreenHelper.update();
      }

    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // A new MenuSetup is built on every call, and the menu is kept so later state changes can
    // enable items and swap the connect icon.
    menuSetup = MenuSetupFactory.createInstance(this);
    menuSetup.populateMenu(menu);
    this.menu = menu;
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = true;
    // Volume keys are taken over only while a screen is connected; otherwise they go to the
    // platform default. Example: at 100, volume-up changes nothing but still logs analytics and
    // shows the toast; at 30, volume-down gives 20 and sets volumeChanged.
    if (screenStatusService.isConnected() && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
        || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
      if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
        if (volume > 0) {
          // The arithmetic yields an int, so the result is cast back to byte.
          volume = (byte) (volume - 10);
          volumeChanged = true;
        }
        analytics.trackEvent(Analytics.Event.VOLUME_DOWN);
      } else {
        if (volume < 100) {
          volume = (byte) (volume + 10);
          volumeChanged = true;
        }
        analytics.trackEvent(Analytics.Event.VOLUME_UP);
      }
      toasts.showVolumeToast(volume);
    } else {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    boolean result = false;
    // The volume is sent once, on release, so a held key that repeats onKeyDown several times
    // leads to a single setVolume call with the final value.
    if (screenStatusService.isConnected() && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
        keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
      result = true;
      if (volumeChanged) {
        playerController.setVolume(volume);
        volumeChanged = false;
      }
    } else {
      result = super.onKeyUp(keyCode, event);
    }
    return result;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_search) {
      analytics.trackEvent(Analytics.Event.MENU_SEARCH);
      onSearchRequested();
    } else if (item.getItemId() == R.id.menu_connect) {
      analytics.trackEvent(Analytics.Event.MENU_CONNECTION_STATUS);
      // Dialog 1002 is the screen chooser built by ChooseScreenHelper; update refreshes its list
      // of screens.
      showDialog(1002);
      chooseScreenHelper.update();
    } else if (item.getItemId() == R.id.menu_setting) {
      analytics.trackEvent(Analytics.Event.MENU_SETTINGS);
      startActivityForResult(new Intent(getBaseContext(), PreferencesActivity.class),
          C.request.PREFERENCES.ordinal());
    } else if (item.getItemId() == android.R.id.home) {
      // Home returns to the watch screen through WatchActivityProxy and clears the activities
      // above it; on the watch activities themselves it does nothing.
      if (!getClass().equals(WatchActivity.class) && !getClass().equals(TabletWatchActivity.class)) {
        Intent intent = new Intent(this, WatchActivityProxy.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      }
    }
    // True is returned even for unmatched items, so the platform does no further handling of any
    // item.
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // The result of updateMenuBar decides whether the menu is shown.
    return updateMenuBar(menu);
  }

  public void setMenuDisabled(boolean isDisabled) {
    this.isMenuDisabled = isDisabled;
  }

  /**
   * The dialog is built first; removing and then showing id 1008 makes onCreateDialog run again
   * and return this new errorDialog instead of a cached one. The first button retries
   * authentication with the same callback, and the second does nothing.
   */
  public void showAuthenticationError(final AuthenticationCallback callback) {
    errorDialog = ErrorDialog.createDialog(
        this,
        R.string.authorization_failed_title,
        R.string.authorization_failed_message,
        R.string.ok,
        R.string.no,
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON1:
                authorizer.authenticate(BaseActivity.this, callback);
                break;
              case DialogInterface.BUTTON2:
              default:
                break;
            }
          }
        });
    removeDialog(1008);
    showDialog(1008);
  }

  /**
   * Loads the last stored screen and fetches a fresh lounge token for it off the main thread. The
   * screen is connected only when the returned map has an entry for its id; otherwise dialog 1014
   * is shown when there is no network, and dialog 1010 when there is.
   */
  protected void connectToLastScreen() {
    new RcAsyncTask<Void, Void, ScreenInfo>("Connect to last screen") {

      @Override
      protected ScreenInfo doInBackground(Void... params) {
        ScreenInfo storedScreenInfo = localStorage.getLastScreenInfo();
        ScreenId screenId = storedScreenInfo.getScreenId();
        Map<ScreenId, String> tokens =
            sessionTokenRetriever.load(Lists.newArrayList(screenId));
        return tokens.containsKey(screenId) ? new ScreenInfo.Builder(storedScreenInfo).setLoungeToken(
            tokens.get(screenId)).build() : null;
      }

      @Override
      protected void onPostExecute(ScreenInfo result) {
        if (result != null) {
          connectToScreen(result);
        } else if (!NetworkStatus.isNetworkAvailable(getApplicationContext())) {
          showDialog(1014);
        } else {
          showDialog(1010);
        }
      }
    }.executeSerial();
  }

  /**
   * DLNA screens are marked connected locally, with no cloud session. For other screens, an open
   * cloud connection is kept if it is to the same screen; otherwise it is dropped before the new
   * connect starts.
   */
  protected void connectToScreen(ScreenInfo screenInfo) {
    if (screenInfo.getType() == Screen.Type.DLNA_SSDP) {
      screenStatusService.setScreenInfo(screenInfo);
      screenStatusService.setConnected(true);
    } else {
      analytics.trackEvent(Analytics.Event.CONNECT_TO_SCREEN);
      if (cloudService.isConnected()) {
        if (screenInfo.equals(screenStatusService.getScreenInfo())) {
          Log.i(LOG_TAG, "Already connected to screen " + screenInfo.getScreenName()
              + ". Will not reconnect.");

          return;
        }

        cloudService.disconnect();
      }

      // The screen is stored as the last screen before connecting, so connectToLastScreen can
      // retry it even if this attempt fails.
      screenStatusService.setScreenInfo(screenInfo);
      localStorage.storeLastScreenInfo(screenInfo);
      ConnectionProperties.Builder properties = new ConnectionProperties.Builder();
      com.google.android.ytremote.backend.model.Params playlistParams = getPlaylistParams();
      // With stored credentials, the auth token is encrypted by the device authenticator and sent
      // in the authorization header after the YouTubeRemoteLogin prefix.
      if (authenticatedUserService.hasCredentials()) {
        properties.setAuthorizationHeader("YouTubeRemoteLogin " + deviceAuthenticator.encryptToken(
            authenticatedUserService.getCredentials().authToken));
      }
      // When a video is playing on this device, the connect carries a SET_PLAYLIST call, so the
      // screen takes over the current queue and position.
      if (playlistParams != null) {
        properties.setMethod(Method.SET_PLAYLIST).setParams(playlistParams);
      }
      cloudService.asyncConnect(properties.setScreenIdToken(screenInfo.getLoungeToken()).build());
    }
  }

  /**
   * Initializes service components and intent receiver.
   *
   * @param icicle Saved instance state bundle.
   */
  @Override
  protected void onCreate(Bundle icicle) {
    // set up services
    super.onCreate(icicle);
    if (PlatformChooser.isHoneycombOrHigher()) {
      // With this target the action bar's home icon takes taps only once enabled.
      getActionBar().setHomeButtonEnabled(true);
    }
    // Every service comes from the application object, so all activities share the same instances
    // and their state.
    app = (YtRemoteApplication) getApplication();
    cloudService = app.getCloudService();
    // this provides the status of the remote screen
    screenStatusService = (SettableScreenStatusService) app.getScreenStatusService();
    screenService = app.getScreenService();
    // this provides player related functionalities
    playerController = app.getPlayerController();
    applicationStatusService = app.getApplicationStatusService();
    // this gets the screen tokens
    sessionTokenRetriever = app.getScreenTokenRetriever();
    videoPlayService = app.getVideoPlayService();
    localStorage = app.getLocalStorage();
    sharedPlaylistContentService = app.getSharedPlaylistContentService();

    authenticatedUserService = app.getAuthenticatedUserService();
    toasts = new Toasts(this);
    // create intent receiver
    intentReceiver = new IntentReceiver();

    // setup credentials
    authenticatedUserService = app.getAuthenticatedUserService();
    deviceAuthenticator = app.getDeviceAuthenticator();
    // One authorizer goes into both fields: authorizer for subclasses and dialog callbacks,
    // userAuthorizer for creating dialog 1000.
    authorizer = userAuthorizer = app.getUserAuthorizer();
    analytics = app.getAnalytics();
    hasNfcSupport = app.hasNfc();

    // Built last because it takes screenStatusService and authenticatedUserService, which are
    // assigned above.
    chooseScreenHelper = new ChooseScreenHelper(this, app.getScreenService(),
        app.getScreenTokenRetriever(), app.getScreenAvailabilityRetriever(), screenStatusService,
        app.getAuthenticatedScreenRetriever(), authenticatedUserService,
        createChooseScreenListener(), app.getPresentationDeviceFinder(), app.getLauncherService(),
        app.getAnalytics());
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog result = null;
    // No dialog is created for an activity that is finishing, so null is returned for every id.
    if (!isFinishing()) {
      switch (id) {
        case 1000:
          result = userAuthorizer.onCreateDialog(this);
          break;
        case 1002:
          result = chooseScreenHelper.onCreateDialog();
          break;
        case 1005:
          result = createProgressDialog(R.string.connecting);
          break;
        case 1010:
          result = ErrorDialog.createDialog(this, R.string.error, R.string.error_connecting_to_screen, null);
          break;
        case 1008:
          // errorDialog is handed out only when it is not already showing; when errorDialog is
          // null the result is null either way.
          if (errorDialog == null || !errorDialog.isShowing()) {
            result = errorDialog;
          }
          break;
        case 1018:
          // Indeterminate progress shown while the TV app starts; it cannot be cancelled by the
          // user.
          ProgressDialog dialog = new ProgressDialog(this);
          dialog.setIndeterminate(true);
          // TODO: Use string resource instead.
          dialog.setCancelable(false);
          dialog.setMessage("Starting YouTube app on your TV...");
          result = dialog;
          break;
        case 1017:
          // Loading dialog; unlike 1005 and 1018 it keeps the default cancelable setting.
          result = new ProgressDialog(this);
          ((ProgressDialog)result).setIndeterminate(true);
          ((ProgressDialog)result).setMessage(getString(R.string.loading));
          break;
        case 1014:
          result = ErrorDialog.createDialog(this, R.string.error, R.string.network_error, null);
          break;
        case 1013:
          result = ErrorDialog.createDialog(this, R.string.error,
              R.string.error_failed_to_pair_with_screen, null);
          break;
        default:
          result = super.onCreateDialog(id);
     }
    }
    return result;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The receiver is registered on the application context in onResume and removed here, so
    // broadcasts are handled only while this activity is in the foreground.
    getApplicationContext().unregisterReceiver(intentReceiver);
    applicationStatusService.setHasForegroundActivity(false);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    switch (id) {
      case 1002:
        // The chooser's screen list is refreshed each time dialog 1002 is about to be shown, not
        // only when it is first created.
        chooseScreenHelper.update();
        break;
      default:
        break;
    }
    super.onPrepareDialog(id, dialog);
  }

  @Override
  protected void onResume() {
    super.onResume();
    getApplicationContext().registerReceiver(intentReceiver, intentFilter);
    applicationStatusService.setHasForegroundActivity(true);
    // The menu is refreshed on resume because the connection may have changed while paused; a null
    // menu is ignored.
    updateMenuBar(menu);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Baseline for onBigScreenConnectionChanged, so a later broadcast can tell whether the state
    // really changed.
    isRemoteControl = screenStatusService.isConnected();
    analytics.trackPage(getClass().getSimpleName());
  }

  protected void showUnlinkedAccountMessage() {
    String title = getResources().getString(R.string.authorization_unlinked_title);
    // The message is HTML from a string resource, with the favorites and subscriptions labels
    // filled in.
    Spanned message = Html.fromHtml(getResources().getString(R.string.lightweight_account,
        getResources().getString(R.string.favorites),
        getResources().getString(R.string.subscriptions)));
    errorDialog = ErrorDialog.createDialog(this, title, message, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Do nothing.
      }
    });
    // As in showAuthenticationError, dialog 1008 is removed and shown again so the new errorDialog
    // is used.
    removeDialog(1008);
    showDialog(1008);
  }

  /**
   * Returns true after disabling every item. Otherwise it enables every item, picks the connect
   * icon from the connection state and returns the superclass result. It returns false when menu
   * is null.
   */
  protected boolean updateMenuBar(Menu menu) {
    boolean result = false;
    if (menu != null) {
      if (isMenuDisabled) {
        for (int i = 0; i < menu.size(); i++) {
          menu.getItem(i).setEnabled(false);
        }
        result = true;
      } else {
        for (int i = 0; i < menu.size(); i++) {
          menu.getItem(i).setEnabled(true);
        }
        MenuItem connectionMenu = menu.findItem(R.id.menu_connect);
        if (screenStatusService.isConnected()) {
          connectionMenu.setIcon(R.drawable.screen_icon_connected);
        } else {
          connectionMenu.setIcon(R.drawable.screen_icon_available);
        }
        result = super.onPrepareOptionsMenu(menu);
      }
    }
    return result;
  }

  private ScreenAdapter.Listener createChooseScreenListener() {
    // The preferences file named lounge, under key connect_to_screen, records whether the user
    // last picked a screen or this device.
    final SharedPreferences preferences = getSharedPreferences("lounge", MODE_PRIVATE);
    return new ScreenAdapter.Listener() {

      @Override
      public void onRemoveScreen(ScreenInfo selectedScreen) {
        screenService.remove(selectedScreen);
        // will be connected to this device if the current screen's removed.
        if (selectedScreen.equals(screenStatusService.getScreenInfo())
            && screenStatusService.isConnected()) {
          // Removing the screen that is currently connected falls back to this device, which
          // starts a disconnect.
          onSelectThisDevice();
        }
        chooseScreenHelper.update();
      }

      @Override
      public void onSelectScreen(ScreenInfo selectedScreen) {
        RcAsyncTask.commitPreferences(preferences.edit().putBoolean("connect_to_screen", true));
        connectToScreen(selectedScreen);
      }

      @Override
      public void onSelectThisDevice() {
        // Both the current and the stored last screen are cleared before the disconnect starts.
        screenStatusService.setScreenInfo(null);
        RcAsyncTask.commitPreferences(preferences.edit().putBoolean("connect_to_screen", false));
        localStorage.clearLastScreenInfo();
        gracefullyDisconnectFromScreen();
      }
    };
  }

  @Nullable
  private Dialog createProgressDialog(int stringId) {
    Dialog result = null;
    String message = getResources().getString(stringId);
    if (!message.equals(null) && !message.equals("")) {
      result = new ProgressDialog(this);
      ((ProgressDialog)result).setIndeterminate(true);
      ((ProgressDialog)result).setMessage(message);
      result.setCancelable(false);
    }
    return result;
  }


  /**
   * Returns null unless the play state is valid and playing. Otherwise the params hold the
   * comma-joined shared playlist ids (ids a and b give "a,b"), the current video id and the
   * playback position cast to int, which drops any fractional part.
   */
  private com.google.android.ytremote.backend.model.Params getPlaylistParams() {
    com.google.android.ytremote.backend.model.Params result = null;
    PlayState state = videoPlayService.getPlayState();
    if (videoPlayService.isValidPlayState(state) && state.isPlaying()) {
      result = new com.google.android.ytremote.backend.model.Params();
      result.put("videoIds", Join.join(",", sharedPlaylistContentService.getVideoIds()));
      result.put("videoId", state.getVideo().toString());
      result.put("currentTime", Integer.toString((int) state.getPlaybackPosition()));
    }
    return result;
  }

  /**
   * Asks the screen for its play state and raises disconnectRequested, so the reply broadcast can
   * trigger the disconnect; the one-second timer disconnects anyway if no reply comes.
   * disconnectTaskScheduled stops a second schedule until one of these paths clears it.
   */
  private void gracefullyDisconnectFromScreen() {
    if (!disconnectTaskScheduled.get()) {
      disconnectTaskScheduled.set(true);
      // Request play state
      playerController.requestPlayState();
      // Set the flag in order to handle the play state broadcast
      disconnectRequested.set(true);

      // Start a timer to disconnect after one second
      disconnectTimer = new Timer("Timer - Disconnect from screen");
      disconnectTimer.schedule(new TimerTask() {

        @Override
        public void run() {
          disconnectTaskScheduled.set(false);

          cloudService.disconnect();
          disconnectRequested.set(false);

          // Cancelling ends this Timer's thread; the next disconnect creates a new Timer.
          disconnectTimer.cancel();
        }
      }, 1000L);
    }
  }

  private void onBigScreenConnectionChanged() {
    // Acts only when the connected state differs from the last seen value: it updates the menu if
    // it has visible items and refreshes the chooser. Repeated broadcasts with the same state only
    // run the toast check.
    if (screenStatusService.isConnected() != isRemoteControl) {
      isRemoteControl = screenStatusService.isConnected();
      if (menu != null && menu.hasVisibleItems()) {
        updateMenuBar(menu);
      }
      reconnectRequested.set(false);
      chooseScreenHelper.update();
    } else {
      if (reconnectRequested.get() && !isRemoteControl) {
        toasts.showHighToast(
            getResources().getString(R.string.big_screen_not_found_promo_message),
            R.drawable.ic_menu_disconnected, Toast.LENGTH_LONG);
      }
      reconnectRequested.set(false);
    }
  }

  private void onBigScreenPlayStateUpdate() {
    // While a disconnect is pending, the play-state reply disconnects on a new thread rather than
    // the broadcast thread, cancels the fallback timer and clears both flags.
    if (disconnectRequested.get()) {
      new Thread("Disconnect") {

        @Override
        public void run() {
          cloudService.disconnect();
          disconnectRequested.set(false);
          if (disconnectTimer != null) {
            disconnectTimer.cancel();
          }

          disconnectTaskScheduled.set(false);
        }
      }.start();
    }
  }

  private void onConnectionStatusChanged() {
    // Progress dialog 1005 is shown while connecting and dismissed otherwise; dismissDialog throws
    // when 1005 was never shown, so that exception is caught and logged.
    if (cloudService.isConnecting()) {
      showDialog(1005);
    } else {
      try {
        dismissDialog(1005);
      } catch (Exception e) {
        Log.e(LOG_TAG, "Error dismissing dialog", e);
      }
    }
    updateMenuBar(menu);
    chooseScreenHelper.update();
  }

  private void onRemoteCallError(com.google.android.ytremote.backend.model.Params.Error error,
      Username userName, Method originalMethod) {
    // The username is filled into the promo message and becomes an empty string when null; other
    // errors are ignored or only logged.
    if (error != null) {
      switch (error) {
        case LOUNGE_NOT_FOUND:
          String message =
            getResources().getString(R.string.promo_invitation_not_online,
                userName != null ? userName.toString() : "");
            toasts.showHighToast(message, -1, Toast.LENGTH_LONG);
          break;
        case NO_REMOTE_CONTROL:
          message =
            getResources().getString(R.string.promo_invitation_no_remotes,
                userName != null ? userName.toString() : "");
            toasts.showHighToast(message, -1, Toast.LENGTH_LONG);
          break;
        case BAD_REQUEST:
          Log.e(LOG_TAG, "Error on remote call");
          break;
        default:
          break;
      }
    }
  }

  /**
   * Receives broadcast intents and dispatches them to this activity.
   */
  private final class IntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Any exception while mapping the action or handling it, such as an unknown action or
      // missing extras, is logged and not passed on.
      try {
        Intents.IntentAction action = Intents.IntentAction.fromString(intent.getAction());
        switch (action) {
          case AUTHORIZATION_LIGHTWEIGHT_ACCOUNT:
            showUnlinkedAccountMessage();
            break;
          case CONNECTION_STATUS_CONNECTED:
          case CONNECTION_STATUS_DISCONNECTED:
          case CONNECTION_STATUS_STARTED_CONNECTING:
          case CONNECTION_STATUS_STOPPED_CONNECTING:
            onConnectionStatusChanged();
            break;
          case BIG_SCREEN_CONNECTED:
          case BIG_SCREEN_DISCONNECTED:
          case LOUNGE_STATUS:
            onBigScreenConnectionChanged();
            break;
          case BIG_SCREEN_PLAY_STATE_UPDATE:
            onBigScreenPlayStateUpdate();
            break;
          case REMOTE_CALL_ERROR:
            // The extras carry ERROR_CODE as a Params.Error object, and USERNAME and
            // ORIGINAL_METHOD as strings.
            onRemoteCallError(
                (com.google.android.ytremote.backend.model.Params.Error) intent.getExtras().get(
                    Intents.IntentData.ERROR_CODE.name()),
                new Username(
                    intent.getExtras().getString(Intents.IntentData.USERNAME.name())),
                Method.fromString(intent.getExtras().getString(
                    Intents.IntentData.ORIGINAL_METHOD.name())));
            break;
          default:
            break;
        }
      } catch (Exception e) {
        Log.e(LOG_TAG, "Error receiving intent: " + intent, e);
      }
    }
  }
}
