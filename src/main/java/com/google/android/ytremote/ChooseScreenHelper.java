/*
 * Builds the screen-picker dialog and keeps its list current: a ListView backed by ScreenAdapter
 * shows the screens. When the dialog is shown, a background task loads the known screens and works
 * out which are reachable. A timer then repeats the availability check every two seconds and posts
 * the results to the UI thread, until dismissal cancels it. Availability is decided by looking up
 * lounge tokens for screens, kept in a shared cache filled from several threads, and asking which
 * tokens are live. A separate SSDP routine turns discovered devices into list entries.
 */
package com.google.android.ytremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.ListView;

import com.google.android.ytremote.adapter.ScreenAdapter;
import com.google.android.ytremote.backend.AuthenticatedScreenRetriever;
import com.google.android.ytremote.backend.logic.LauncherService;
import com.google.android.ytremote.backend.logic.LoadService;
import com.google.android.ytremote.backend.logic.ScreenAvailabilityRetriever;
import com.google.android.ytremote.backend.logic.ScreenInfoService;
import com.google.android.ytremote.backend.logic.ScreenStatusService;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.logic.Analytics;
import com.google.android.ytremote.logic.AuthenticatedUserService;
import com.google.android.ytremote.model.Screen;
import com.google.android.ytremote.model.ScreenId;
import com.google.android.ytremote.model.ScreenInfo;
import com.google.android.ytremote.presentationdevice.PresentationDevice;
import com.google.android.ytremote.presentationdevice.PresentationDeviceFinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers itself as both show and dismiss listener on the dialog it creates, so showing starts
 * the periodic refresh and dismissing stops it.
 */
public class ChooseScreenHelper implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
  /**
   * Used as the timer period; the first run has no delay.
   */
  private static final long REFRESH_SCREEN_AVAILABILITY_INTERVAL_MS = 2000;

  private static final String LOG_TAG = ChooseScreenHelper.class.getCanonicalName();

  private final ScreenAdapter screenAdapter;

  private final ListView screensView;

  private final AtomicBoolean loadingScreens;

  /**
   * Cache from screen id to lounge token, written from the timer thread, the load task's
   * background thread and SSDP callbacks, hence the synchronized wrapper; nothing here removes
   * entries, so each id's token is fetched only until one is cached.
   */
  private final Map<ScreenId, String> loungeTokens;

  private final Activity activity;

  private final ScreenInfoService screenService;

  private final LoadService<Collection<ScreenId>, Map<ScreenId, String>> loungeTokenRetriever;

  private final ScreenAvailabilityRetriever screenAvailabilityRetriever;

  private final AuthenticatedScreenRetriever authenticatedScreenRetriever;

  private final AuthenticatedUserService authenticatedUserService;

  private final PresentationDeviceFinder presentationDeviceFinder;

  /**
   * One timer kept for the helper's lifetime, so every showing of the dialog schedules its task on
   * the same thread.
   */
  private final Timer refreshScreenStatusTimer;

  /**
   * Non-null only between a show and the following dismiss.
   */
  private TimerTask refreshScreenStatusTask;

  /**
   * The SSDP search in progress, if any; it is cleared on the UI thread once the search reports
   * all devices.
   */
  private PresentationDeviceFinder.Search presentationDeviceSearch;

  private final ScreenStatusService screenStatusService;

  public ChooseScreenHelper(Activity baseActivity, ScreenInfoService screenService,
      LoadService<Collection<ScreenId>, Map<ScreenId, String>> loungeTokenRetriever,
      ScreenAvailabilityRetriever screenAvailabilityRetriever, ScreenStatusService screenStatusService,
      AuthenticatedScreenRetriever authenticatedScreenRetriever,
      AuthenticatedUserService authenticatedUserService,
      ScreenAdapter.Listener listener, PresentationDeviceFinder presentationDeviceFinder,
      LauncherService launcherService, Analytics analytics) {

    activity = baseActivity;
    this.screenService = screenService;
    this.loungeTokenRetriever = loungeTokenRetriever;
    this.screenAvailabilityRetriever = screenAvailabilityRetriever;
    this.screenStatusService = screenStatusService;
    this.authenticatedScreenRetriever = authenticatedScreenRetriever;
    this.authenticatedUserService = authenticatedUserService;
    this.presentationDeviceFinder = presentationDeviceFinder;

    screenAdapter =
        new ScreenAdapter(activity, listener, launcherService, analytics);

    // The list view and adapter are created once and reused by every dialog built here; the
    // adapter also handles item clicks and long clicks.
    screensView = new ListView(activity);
    screensView.setAdapter(screenAdapter);
    screensView.setOnItemClickListener(screenAdapter);
    screensView.setOnItemLongClickListener(screenAdapter);

    loadingScreens = new AtomicBoolean(false);
    loungeTokens = Collections.synchronizedMap(new HashMap<ScreenId, String>());

    refreshScreenStatusTimer = new Timer("Refresh screen status");
  }

  public Dialog onCreateDialog() {
    final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.select_screen)
        .setView(screensView)
        .create();

    dialog.setOnShowListener(this);
    dialog.setOnDismissListener(this);

    return dialog;
  }

  /**
   * Cancelling stops later runs but keeps the timer, so a later show can schedule a fresh task; a
   * run already under way may still post one last update.
   */
  public void onDismiss(DialogInterface dialog) {
    if (refreshScreenStatusTask != null) {
      refreshScreenStatusTask.cancel();
      refreshScreenStatusTask = null;
    }
  }

  /**
   * update() does the one-off full load, including the account screen; the timer task then only
   * re-checks availability.
   */
  public void onShow(DialogInterface dialog) {
    // Loads the Leanback cloud screens
    update();

    // Periodically retrieve the available screens and update the UI accordingly.
    refreshScreenStatusTask = new TimerTask() {
      public void run() {
        // Runs on the timer thread, so the blocking network calls are allowed here; adapter
        // changes are posted to the UI thread.
        final Set<ScreenInfo> availableScreens = blockingLoadAvailableScreens();
        activity.runOnUiThread(new Runnable() {
          public void run() {
            updateLeanbackCloudScreens(availableScreens);
          }
        });
      }
    };

    refreshScreenStatusTimer.schedule(refreshScreenStatusTask, 0l,
        REFRESH_SCREEN_AVAILABILITY_INTERVAL_MS);
  }

  /**
   * Marks the connected screen as selected, or clears the selection when not connected, then
   * starts a background load unless one is already running.
   */
  public void update() {
    if (screenStatusService.isConnected()) {
      screenAdapter.setSelected(screenStatusService.getScreenInfo());
    } else {
      screenAdapter.setSelected(null);
    }
    screenAdapter.notifyDataSetChanged();

    if (!loadingScreens.get()) {
      asyncLoadAndUpdateAvailableLeanbackCloudScreens();
    }
  }

  /**
   * The flag is set before the task starts, and both onError and onPostExecute clear it, so a
   * failed load does not block later calls to update().
   */
  private void asyncLoadAndUpdateAvailableLeanbackCloudScreens() {
    loadingScreens.set(true);

    new RcAsyncTask<Void, Void,Set<ScreenInfo>>("Loading screens") {
      @Override
      protected Set<ScreenInfo> doInBackground(Void... params) {
        // Screens are loaded first so that the availability check below sees the account-bound
        // screen.
        blockingLoadScreens();
        return blockingLoadAvailableScreens();
      }

      @Override
      protected void onError(RcAsyncTask.ResponseStatus error) {
        loadingScreens.set(false);
      }

      @Override
      protected void onPostExecute(Set<ScreenInfo> availableScreens) {
        loadingScreens.set(false);
        updateLeanbackCloudScreens(availableScreens);
      }

      @Override
      protected void onPreExecute() {
        screenAdapter.notifyDataSetChanged();
      }
    }.executeSerial();
  }

  /**
   * Stops any earlier search, drops the old DLNA_SSDP entries and re-adds the connected DLNA
   * screen so it stays listed while a new search runs with an empty target list.
   */
  private void asyncLoadAndUpdateSddpScreens() {
    if (presentationDeviceSearch != null) {
      presentationDeviceSearch.stop();
      presentationDeviceSearch = null;
    }

    screenAdapter.resetItems(Screen.Type.DLNA_SSDP);
    final ScreenInfo connectedScreen = screenStatusService.getScreenInfo();
    if (screenStatusService.isConnected() && connectedScreen != null
        && connectedScreen.getType() == Screen.Type.DLNA_SSDP) {
      screenAdapter.addItemIfNotThere(connectedScreen);
      screenAdapter.notifyDataSetChanged();
    }

    List<String> targets = new ArrayList<String>();
    presentationDeviceSearch =
        presentationDeviceFinder.findDevices(new PresentationDeviceFinder.Callback() {
          public void onDeviceFound(final PresentationDevice device) {
            Log.i(LOG_TAG, "found ssdp device: " + device.name());
            ScreenInfo.Builder screenBuilder = new ScreenInfo.Builder();

            ScreenId screenId = new ScreenId(device.uid());
            // The device name is only a first lounge token; the cached token set further down
            // replaces it, and that value is null when the retriever returned none for this id.
            screenBuilder.setAccessType(ScreenInfo.AccessType.PERMANENT)
                .setScreenId(screenId)
                .setScreenName(device.name())
                .setLoungeToken(device.name())
                .setType(device.getScreenType());

            // DLNA devices keep the device itself for playback, LEANBACK_SSDP devices get a launch
            // URL, and any other type gets neither.
            switch (device.getScreenType()) {
              case DLNA_SSDP:
                screenBuilder.setPresentationDevice(device);
                break;
              case LEANBACK_SSDP:
                screenBuilder.setLaunchUrl(device.getLaunchUrl());
            }

            // An uncached token is fetched for this single device before the entry is built.
            if (!loungeTokens.containsKey(screenId)) {
              List<ScreenId> screenRequest = new ArrayList<ScreenId>();
              screenRequest.add(screenId);
              loungeTokens.putAll(loungeTokenRetriever.load(screenRequest));
            }
            screenBuilder.setLoungeToken(loungeTokens.get(screenId));
            final ScreenInfo newScreenInfo = screenBuilder.build();

            // The adapter is only changed on the UI thread.
            activity.runOnUiThread(new Runnable() {
              public void run() {
                screenAdapter.addItemIfNotThere(newScreenInfo);
                screenAdapter.notifyDataSetChanged();
              }
            });
          }

          public void onAllDevicesFound(final List<PresentationDevice> allDevices) {
            Log.i(LOG_TAG, String.format("found %d presentation devices", allDevices.size()));
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                presentationDeviceSearch = null;
              }
            });
          }

          public void onDeviceSearchError(String reason) {
            Log.e(LOG_TAG, "Error while performing an SSDP M-SEARCH operation" + reason);
          }
        }, targets);
  }

  /**
   * Example: A is permanent with cached token tA, B is permanent and the retriever returns nothing
   * for it, and C is temporary with token tC. The request is [B], tokens holds tA plus the
   * temporary tokens, and a status of {tA: true, tC: false} yields {A with token tA}.
   */
  private Set<ScreenInfo> blockingLoadAvailableScreens() {
    // Load lounge tokens for permanent screens that don't have one yet.
    List<ScreenInfo> screens = screenService.getScreens();

    List<ScreenId> loadTokenRequests = new ArrayList<ScreenId>();
    for (ScreenInfo screenInfo : screens) {
      if (screenInfo.getAccessType() == ScreenInfo.AccessType.PERMANENT
          && !loungeTokens.containsKey(screenInfo.getScreenId())) {
        loadTokenRequests.add(screenInfo.getScreenId());
      }
    }
    // The retriever is called even when the request list is empty.
    loungeTokens.putAll(loungeTokenRetriever.load(loadTokenRequests));

    // The availability of temporary screens is queried as well.
    List<String> tokens = new ArrayList<String>();
    // All cached tokens are queried, including ones cached for SSDP devices that are absent from
    // screens.
    tokens.addAll(loungeTokens.values());
    tokens.addAll(screenService.getTemporaryScreens());
    Map<String, Boolean> screenAvailability = screenAvailabilityRetriever.loadStatus(tokens);

    // Keeps the order of getScreens().
    Set<ScreenInfo> result = new LinkedHashSet<ScreenInfo>();
    for (ScreenInfo screenInfo : screens) {
      String key;
      if (screenInfo.getAccessType() == ScreenInfo.AccessType.PERMANENT) {
        if (!loungeTokens.containsKey(screenInfo.getScreenId())) {
          continue;
        }
        key = loungeTokens.get(screenInfo.getScreenId());
      } else {
        // Temporary screens must carry a lounge token, because it is used directly as the lookup
        // key.
        key = screenInfo.getLoungeToken().toString();
      }

      // A token missing from the status map counts as unavailable.
      if (screenAvailability.containsKey(key) && screenAvailability.get(key)) {
        // The copy carries the token that was actually queried.
        result.add(new ScreenInfo.Builder(screenInfo).setLoungeToken(key).build());
      }
    }

    return result;
  }

  /**
   * The screen list is loaded only once, but while a user is signed in, each call retrieves the
   * account's screen again and adds it.
   */
  private void blockingLoadScreens() {
    if (!screenService.isLoaded()) {
      screenService.blockingLoadScreens();
    }
    // If a user is signed in, the screen bound to the account is added as a permanent screen.
    if (authenticatedUserService.hasCredentials()) {
      ScreenId userScreenId = authenticatedScreenRetriever.retrieveForUser();
      if (userScreenId != null) {
        // The screen is named after the account, flagged as an automatically generated name.
        ScreenInfo newScreen =
            new ScreenInfo.Builder().setAccessType(ScreenInfo.AccessType.PERMANENT)
                .setScreenId(userScreenId)
                .setScreenName(authenticatedUserService.getCredentials().googleAccountName.toString())
                .setDateCreated(System.currentTimeMillis())
                .setHasAutomaticallyGeneratedName(true).build();
        screenService.add(newScreen);
      }
    }
  }

  /**
   * Available screens come first in their set order; known screens that are not in the set follow
   * in getScreens() order. Example: available {A}, known [A, B] gives [A, B], with only A in the
   * available set.
   */
  private void updateLeanbackCloudScreens(final Set<ScreenInfo> availableScreens) {
    // Also, retrieve all known screens and add the ones which are no more available.
    List<ScreenInfo> result = new ArrayList<ScreenInfo>();
    result.addAll(availableScreens);
    List<ScreenInfo> allScreends = screenService.getScreens();
    for (ScreenInfo screenInfo : allScreends) {
      if (!availableScreens.contains(screenInfo)) {
        result.add(screenInfo);
      }
    }

    // Only LEANBACK_CLOUD items are replaced, so SSDP entries stay in the list.
    screenAdapter.setAvailableScreens(availableScreens);
    screenAdapter.setItems(result, Screen.Type.LEANBACK_CLOUD);
    screenAdapter.notifyDataSetChanged();
  }
}
