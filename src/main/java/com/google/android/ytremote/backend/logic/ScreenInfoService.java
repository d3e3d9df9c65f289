package com.google.android.ytremote.backend.logic;

import com.google.android.ytremote.model.ScreenId;
import com.google.android.ytremote.model.ScreenInfo;

import java.util.List;
import java.util.Set;

/**
 * Manages a list of screens that are known to the phone.
 */
public interface ScreenInfoService {

  /**
   * Returns false when the screen is rejected as a duplicate.
   */
  public boolean add(ScreenInfo screenInfo);

  public boolean remove(ScreenInfo screenInfo);

  public Set<ScreenId> getScreenIds();

  public Set<String> getTemporaryScreens();

  public List<ScreenInfo> getScreens();

  /**
   * Blocks while stored screens are read. isLoaded turns true only afterwards.
   */
  public void blockingLoadScreens();

  public boolean isLoaded();
}
