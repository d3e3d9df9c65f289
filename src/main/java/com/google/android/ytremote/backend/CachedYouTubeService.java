/*
 * Sits between callers and the backend YouTubeService. Each loader checks LocalStorage first and
 * writes the backend's answer back, while savePlaylist and the playlist-owner map tie later calls
 * to earlier ones. A saved playlist sets a flag that sends the next loadUserPlaylists call to the
 * backend once, and that call clears the flag. Only loadUserPlaylists records owners, so it must
 * have listed a playlist before loadMinimalPlaylistContent can write that playlist's update back.
 * Contacts are merged through the stored Contacts and returned in a new list.
 */
package com.google.android.ytremote.backend;

import android.net.Uri;

import com.google.android.ytremote.backend.logic.LocalStorage;
import com.google.android.ytremote.backend.logic.YouTubeService;
import com.google.android.ytremote.logic.AuthenticatedUserService;
import com.google.android.ytremote.logic.exception.AuthenticationException;
import com.google.android.ytremote.logic.exception.BackendUnavailableException;
import com.google.android.ytremote.logic.exception.DuplicatePlaylistException;
import com.google.android.ytremote.logic.exception.NotFoundException;
import com.google.android.ytremote.model.Contact;
import com.google.android.ytremote.model.ContactOnlineStatus;
import com.google.android.ytremote.model.Contacts;
import com.google.android.ytremote.model.GoogleAccountName;
import com.google.android.ytremote.model.Page;
import com.google.android.ytremote.model.PlaylistDescription;
import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.model.UserProfile;
import com.google.android.ytremote.model.Username;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A YouTubeService that keeps pages of videos, the user's playlists and the curated playlists in
 * the LocalStorage, which expires them after the C.cache times. Freshness.FRESH skips the stored
 * page. The signed-in account's contacts are the stored ones merged with the loaded ones. Other
 * calls go straight to the wrapped service.
 */
public class CachedYouTubeService implements YouTubeService {

  private final YouTubeService youtubeService;
  private final LocalStorage localStorage;
  private final AuthenticatedUserService authenticatedUserService;
  /** The owner of each playlist loaded, to store its additional info with the owner's list. */
  private final Map<StationId, Username> playlistOwners =
      new ConcurrentHashMap<StationId, Username>();
  /** Set by a saved playlist, so the next list of playlists comes from the backend. */
  private volatile boolean playlistSaved;

  public CachedYouTubeService(YouTubeService youtubeService, LocalStorage localStorage,
      AuthenticatedUserService authenticatedUserService) {
    this.youtubeService = youtubeService;
    this.localStorage = localStorage;
    this.authenticatedUserService = authenticatedUserService;
  }

  @Override
  public List<Video> loadVideos(StationId stationId, Uri authenticationToken,
      boolean hqThumbnails, Page page, Freshness freshness) throws NotFoundException,
      BackendUnavailableException, AuthenticationException {
    // Each page is stored as a station of its own.
    StationId pageId = new StationId(stationId + "_" + page.getStart() + "_" + page.size());
    // Only CACHED reads the store, and any other freshness goes to the backend. For example, a
    // page of a station that starts at 20 and holds 10 videos is stored under the station's string
    // form followed by _20_10.
    if (freshness == Freshness.CACHED) {
      List<Video> videos = localStorage.getStation(pageId);
      // A null result means no page is stored under that key; a stored empty list is still
      // returned.
      if (videos != null) {
        return videos;
      }
    }
    List<Video> videos = youtubeService.loadVideos(stationId, authenticationToken, hqThumbnails,
        page, freshness);
    // The backend's answer is always stored, so a FRESH load also replaces the page that the next
    // CACHED load will see.
    localStorage.storeStation(pageId, videos, true);
    return videos;
  }

  @Override
  public List<PlaylistDescription> loadUserPlaylists(Username username, int numStations)
      throws BackendUnavailableException, NotFoundException, AuthenticationException {
    // A null username, or a playlist saved since the last listing, skips the store.
    List<PlaylistDescription> playlists =
        username == null || playlistSaved ? null : localStorage.getUserPlaylists(username);
    if (playlists == null) {
      // Cleared before the backend call, so only the first listing after a save goes around the
      // store.
      playlistSaved = false;
      playlists = youtubeService.loadUserPlaylists(username, numStations);
      // Lists for a null username are never stored, because there is no key to store them under.
      if (username != null) {
        localStorage.storeUserPlaylists(username, playlists);
      }
    }
    if (username != null) {
      // Owners are recorded for stored lists as well as loaded ones, so loadMinimalPlaylistContent
      // can update either kind.
      for (PlaylistDescription playlist : playlists) {
        playlistOwners.put(playlist.getId(), username);
      }
    }
    return playlists;
  }

  @Override
  public PlaylistDescription loadMinimalPlaylistContent(PlaylistDescription restoreStation)
      throws BackendUnavailableException, NotFoundException, AuthenticationException {
    PlaylistDescription playlist = youtubeService.loadMinimalPlaylistContent(restoreStation);
    Username owner = playlistOwners.get(restoreStation.getId());
    // A playlist never listed through loadUserPlaylists has no owner, so it is returned without
    // being written back.
    if (owner != null) {
      localStorage.updateUserPlaylist(owner, playlist);
    }
    return playlist;
  }

  @Override
  public List<StationDescription> loadCuratedPlaylists() {
    List<StationDescription> playlists = localStorage.getCuratedPlaylists();
    if (playlists == null) {
      playlists = youtubeService.loadCuratedPlaylists();
      // An empty answer is not stored, so the next call asks the backend again.
      if (!playlists.isEmpty()) {
        localStorage.storeCuratedPlaylists(playlists);
      }
    }
    return playlists;
  }

  @Override
  public void savePlaylist(String name, List<Video> playlistVideos)
      throws IOException, DuplicatePlaylistException {
    youtubeService.savePlaylist(name, playlistVideos);
    // Set only after the backend save returns; if the save throws, the flag stays as it was.
    playlistSaved = true;
  }

  @Override
  public Video loadVideo(VideoId videoId) throws NotFoundException, BackendUnavailableException,
      AuthenticationException {
    // Single videos are not stored here. YtRemoteApplication places the in-memory video cache
    // above this class.
    return youtubeService.loadVideo(videoId);
  }

  @Override
  public Uri loadThumbnailUri(StationDescription station) throws BackendUnavailableException,
      NotFoundException, AuthenticationException {
    return youtubeService.loadThumbnailUri(station);
  }

  @Override
  public UserProfile loadCurrentUserProfile() throws BackendUnavailableException,
      NotFoundException, AuthenticationException {
    return youtubeService.loadCurrentUserProfile();
  }

  @Override
  public boolean rateVideo(VideoId videoId, boolean like) {
    return youtubeService.rateVideo(videoId, like);
  }

  @Override
  public List<Contact> loadContacts() throws BackendUnavailableException, NotFoundException,
      AuthenticationException {
    GoogleAccountName account = authenticatedUserService.getCredentials().googleAccountName;
    Contacts contacts = localStorage.getContacts().mergeContacts(account,
        youtubeService.loadContacts(), false);
    // A new list is returned, so changes made by the caller do not reach the merged Contacts.
    return new ArrayList<Contact>(contacts.getContacts(account));
  }

  @Override
  public Map<Username, ContactOnlineStatus> loadContactStatus(List<Username> usernames)
      throws BackendUnavailableException {
    return youtubeService.loadContactStatus(usernames);
  }

  @Override
  public void deleteContact(GoogleAccountName account, Username username) {
    youtubeService.deleteContact(account, username);
  }

  @Override
  public Uri loadThumbnailUri(Contact contact) throws BackendUnavailableException,
      NotFoundException, AuthenticationException {
    return youtubeService.loadThumbnailUri(contact);
  }
}
