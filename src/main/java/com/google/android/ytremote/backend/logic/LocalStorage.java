package com.google.android.ytremote.backend.logic;

import com.google.android.ytremote.model.Contact;
import com.google.android.ytremote.model.Contacts;
import com.google.android.ytremote.model.GoogleAccountName;
import com.google.android.ytremote.model.PlayState;
import com.google.android.ytremote.model.PlaylistDescription;
import com.google.android.ytremote.model.ScreenId;
import com.google.android.ytremote.model.ScreenInfo;
import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.model.Username;
import com.google.android.ytremote.model.Video;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Local storage for screens, stations, playlists, play state, contacts and blocked users.
 */
public interface LocalStorage {
  /**
   * @return a list of the screens that are known.
   */
  public Collection<ScreenInfo> getScreens();

  /**
   * Should be run asynchronously. Clears last even if currentScreenInfo contains
   * different information. Use with caution.
   */
  public Future<?> clearLastScreenInfo();

  /**
   * Should be run asynchronously. Clears current screen info (and last screen
   * info) for the device if it is the same as screenInfo. Uses only
   * screenId.screenId and screenId.loungeScreenId.
   */
  public Future<?> removeScreen(ScreenInfo screenInfo);

  /**
   * Should be run asynchronously. Clears all the cached the cache contents
   * (temporary). Does not change lounge tokens and screenids.
   */
  public void clearExpirable();

  /**
   * Clears all the data in the sqlite store (tokens, screenids etc.).
   */
  public void clearAll();

  /**
   * Should be run asynchronously. Retrieves the last screen info. Must be
   * called from a background thread.
   */
  public ScreenInfo getLastScreenInfo();

  /**
   * Should be run asynchronously. Replaces existing information. If the same
   * information exists, does nothing. Must be called from a background thread.
   */
  public Future<?> storeLastScreenInfo(ScreenInfo screenInfo);

  /**
   * Store the provided screen identifier and name information.
   */
  public Future<?> storeScreen(ScreenInfo screenInfo);

  /*
   * Adds a screen identifier for a given lounge token.
   */
  public void addScreen(ScreenId screenId, String loungeToken);

  /**
   * Returns a Future, so the write may still be pending after the call. Wait on it when a later
   * read depends on it.
   */
  public Future<?> storeStation(StationId stationId, List<Video> videos,
      boolean expirable);


  /**
   * Should be run asynchronously. Adds a video to the station. Must be called
   * from a background thread.
   */
  public Future<?> addStationVideo(StationId stationId, Video item);

  /**
   * Should be run asynchronously. Replaces a video in the station.
   */
  public Future<?> updateStationVideo(StationId stationId, Video updatedVideo);

  /**
   * Gets a list of the loaded videos for the station. Must not be called from
   * the UI thread.
   */
  public List<Video> getStation(StationId stationId);

  /**
   * Should be run asynchronously. Stores the given play state in the database.
   */
  public Future<?> storePlayState(PlayState playState);

  /**
   * Takes a playlist (presumably existing in the list) and updates the
   * corresponding information of that playlist in the list.
   */
  public Future<?> updateUserPlaylist(Username username, PlaylistDescription update);

  /**
   * Replaces the stored playlists for this user. updateUserPlaylist later changes single entries
   * of this list.
   */
  public Future<?> storeUserPlaylists(Username username, List<PlaylistDescription> playlists);

  /**
   * Returns the playlists last stored for this user by storeUserPlaylists.
   */
  public List<PlaylistDescription> getUserPlaylists(Username username);

  /**
   * Returns the list last written by storeCuratedPlaylists.
   */
  public List<StationDescription> getCuratedPlaylists();

  /**
   * Writes the curated list. The returned Future completes when the write does.
   */
  public Future<?> storeCuratedPlaylists(List<StationDescription> all);

  /**
   * Reads directly, unlike the Future-returning writes. It returns the state stored by
   * storePlayState.
   */
  public PlayState getPlayState();

  /**
   * Reads directly. Returns the stored contacts of every account.
   */
  public Contacts getContacts();

  /**
   * Stores the contact for the account, replacing a stored one with the same username.
   */
  public Future<?> addContact(GoogleAccountName account, Contact contact);

  /**
   * Removes the account's contact with the same username.
   */
  public Future<?> removeContact(GoogleAccountName account, Contact contact);

  /**
   * Must not be called from the UI thread. Never null.
   */
  public Set<Username> getBlockedUsers();

  /**
   * Must not be called from the UI thread.
   */
  public void addBlockedUser(Username username);

  /**
   * Must not be called from the UI thread.
   */
  public void removeBlockedUser(Username username);
}
