package com.google.android.ytremote.backend.localstore;

import android.util.Log;

import com.google.android.ytremote.backend.logic.LocalStorage;
import com.google.android.ytremote.backend.logic.ScreenInfoService;
import com.google.android.ytremote.model.ScreenId;
import com.google.android.ytremote.model.ScreenInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A {@link ScreenInfoService} implementation that delegates to a
 * {@link LocalStorage}. Limits the number of screen infos to keep.
 */
public class SQLScreenInfoService implements ScreenInfoService {

  /**
   * Tag used for the duplicate and replacement log lines written by doAdd.
   */
  private static final String LOG_TAG = SQLScreenInfoService.class
      .getCanonicalName();

  /**
   * doAdd evicts the oldest entry once this many are held, so the list never grows past 5. For
   * example, adding a sixth screen first removes screens.get(0) from storage and both lookup sets.
   */
  private static final int MAX_SCREENS = 5;

  /*
   * Screen and temporary screen lists that exist in the SQL database.
   */
  private final List<ScreenInfo> screens;
  /**
   * Keyed by ScreenId for PERMANENT screens. It must always mirror the PERMANENT entries in
   * screens.
   */
  private final Set<ScreenId> permanentScreens;
  /**
   * Keyed by lounge token for all non-PERMANENT screens. It must always mirror those entries in
   * screens.
   */
  private final Set<String> temporaryScreens;
  private final LocalStorage localStorage;

  /**
   * Atomic so that isLoaded reads correctly from any thread. It is set only after every stored
   * screen has gone through doAdd.
   */
  private final AtomicBoolean loaded;

  public SQLScreenInfoService(LocalStorage localStorage) {
    this.localStorage = localStorage;

    // Fill the list and lookup items to keep them sync'ed with the
    // database.
    screens = new ArrayList<ScreenInfo>();
    permanentScreens = new HashSet<ScreenId>();
    temporaryScreens = new HashSet<String>();
    loaded = new AtomicBoolean(false);
  }

  @Override
  public boolean add(ScreenInfo screenInfo) {
    // doAdd runs first, so a replaced or evicted entry leaves storage before the new one is
    // written.
    if (!doAdd(screenInfo)) {
      return false;
    } else {
      localStorage.storeScreen(screenInfo);
      // The screen is appended at the end, so the oldest entry stays at index 0 for eviction.
      return screens.add(screenInfo);
    }
  }

  @Override
  public void blockingLoadScreens() {
    // These come from storage, so they are not stored again. doAdd can still remove extras or
    // duplicates from storage.
    Collection<ScreenInfo> apiScreens = localStorage.getScreens();
    for (ScreenInfo screenInfo : apiScreens) {
      if (doAdd(screenInfo)) {
        screens.add(screenInfo);
      }
    }
    loaded.set(true);
  }

  @Override
  public Set<ScreenId> getScreenIds() {
    // Returns the live set, not a copy. Changes made by callers desync it from screens and
    // storage.
    return permanentScreens;
  }

  @Override
  public List<ScreenInfo> getScreens() {
    return screens;
  }

  @Override
  public Set<String> getTemporaryScreens() {
    return temporaryScreens;
  }

  @Override
  public boolean isLoaded() {
    return loaded.get();
  }

  @Override
  public boolean remove(ScreenInfo screenInfo) {
    // Remove it from both the database and the internal lists.
    localStorage.removeScreen(screenInfo);

    // Update lookup items.
    if (screenInfo.getAccessType() == ScreenInfo.AccessType.PERMANENT) {
      // Storage and the lookup set are cleared even when screenInfo is not in the list. The return
      // value only reports the list.
      permanentScreens.remove(screenInfo.getScreenId());
    } else {
      temporaryScreens.remove(screenInfo.getLoungeToken());
    }

    return screens.remove(screenInfo);
  }

  /**
   * Actual addition using the provided list of screens.
   *
   * @param screenInfo the provided screen information.
   * @return true if the screen info was added.
   */
  private boolean doAdd(ScreenInfo screenInfo) {
    // Regular screens are stored in the list and also in the screen lists.
    if (screenInfo.getAccessType() == ScreenInfo.AccessType.PERMANENT) {
      // A duplicate with a generated name is dropped. A named one replaces the old entry, so
      // user-given names win.
      if (permanentScreens.contains(screenInfo.getScreenId())) {
        if (screenInfo.hasAutomaticallyGeneratedName()) {
          Log.i(LOG_TAG, "Screen " + screenInfo.getScreenName()
              + " is already part of the service");
          return false;
        }

        // Replace old screen with the new added one.
        ScreenInfo oldScreen = getScreen(screenInfo.getScreenId());
        Log.i(LOG_TAG, "Will replace " + oldScreen.getScreenName() + " with "
            + screenInfo.getScreenName());
        remove(oldScreen);
      }
      permanentScreens.add(screenInfo.getScreenId());
    } else {
      // Temporary screens are never replaced: a second screen with the same lounge token is
      // rejected.
      if (temporaryScreens.contains(screenInfo.getLoungeToken())) {
        Log.i(
            LOG_TAG,
            "Temporary screen " + screenInfo.getScreenName()
                + " is already part of the service");
        return false;
      }
      temporaryScreens.add(screenInfo.getLoungeToken());
    }

    // Check if we reached the maximum number of screens to manage.
    if (screens.size() >= MAX_SCREENS) {
      remove(screens.get(0));
    }
    return true;
  }

  /**
   * Linear scan. Returns the first screen with this id, or null.
   */
  private ScreenInfo getScreen(ScreenId screenId) {
    for (ScreenInfo screenInfo : screens) {
      if (screenId.equals(screenInfo.getScreenId())) {
        return screenInfo;
      }
    }
    return null;
  }

}
