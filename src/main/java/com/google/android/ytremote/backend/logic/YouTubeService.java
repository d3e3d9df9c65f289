package com.google.android.ytremote.backend.logic;

import android.net.Uri;

import com.google.android.ytremote.logic.exception.AuthenticationException;
import com.google.android.ytremote.logic.exception.BackendUnavailableException;
import com.google.android.ytremote.logic.exception.DuplicatePlaylistException;
import com.google.android.ytremote.logic.exception.NotFoundException;
import com.google.android.ytremote.model.Contact;
import com.google.android.ytremote.model.ContactOnlineStatus;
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
import java.util.List;
import java.util.Map;

/**
 * The interface of the business logic for YouTube operations.
 */
public interface YouTubeService {

  /**
   * Loads the curated playlists. Unlike the other loaders, it declares no checked exceptions.
   */
  List<StationDescription> loadCuratedPlaylists();

  /**
   * Passed to loadVideos to control cache usage.
   */
  enum Freshness {
    /**
     * A cached result may be returned.
     */
    CACHED,
    /**
     * Results must come from the backend rather than the cache.
     */
    FRESH
  }

  /**
   * Loads a station (incl. playlists, the favorites list, collections
   * (including recently watched) and subscription stations) through the
   * data API of a certain access type (public, private, ...) restricted
   * by the page. If not found, throws {@link NotFoundException}.
   *
   * @param stationId identifier of the station or collection of videos
   *     to load
   * @param authenticationToken the token that shall be used to determine
   *     the current station. Requesting a public station is possible by
   *     passing {@link Uri#EMPTY}
   * @param hqThumbnails whether high quality thumbnails are requested
   * @param page the range of videos to limit the fetch to.
   * @param freshness controls cache usage.
   * @return a list of up to "limit" videos that are matching the
   *     provided query parameters
   * @throws NotFoundException
   * @throws BackendUnavailableException
   */
  List<Video> loadVideos(StationId stationId, Uri authenticationToken,
      boolean hqThumbnails, Page page, Freshness freshness)
      throws NotFoundException, BackendUnavailableException,
      AuthenticationException;

  /**
   * restoreStation is a previously known playlist, reloaded here in minimal form.
   */
  PlaylistDescription loadMinimalPlaylistContent(PlaylistDescription restoreStation)
      throws BackendUnavailableException, NotFoundException,
      AuthenticationException;

  /**
   * Loads a single video by id. A missing video raises NotFoundException.
   */
  Video loadVideo(VideoId videoId) throws NotFoundException,
      BackendUnavailableException, AuthenticationException;

  /**
   * Returns the thumbnail URI for the given station.
   */
  Uri loadThumbnailUri(StationDescription station) throws BackendUnavailableException,
      NotFoundException, AuthenticationException;

  /**
   * @param username Associated user account handler.
   * @return A list of minimal playlist descriptions for playlists in
   *     the registered youtube account. If a null username is provided then
   *     all public playlists are loaded.
   */
  List<PlaylistDescription> loadUserPlaylists(Username username, int numStations)
      throws BackendUnavailableException, NotFoundException,
      AuthenticationException;

  /**
   * Loads the profile of the current user. It needs valid authentication, else
   * AuthenticationException is thrown.
   */
  UserProfile loadCurrentUserProfile() throws BackendUnavailableException,
      NotFoundException, AuthenticationException;

  /**
   * Save provided list of videos with given name.
   *
   * @param name name of the playlist
   * @param playlistVideos list of videos to be added.
   * @throws IOException
   * @throws DuplicatePlaylistException
   */
  void savePlaylist(String name, List<Video> playlistVideos)
      throws IOException, DuplicatePlaylistException;

  /**
   * Rates a video.
   */
  boolean rateVideo(VideoId videoId, boolean like);

  /**
   * Loads the contacts of the signed-in user.
   */
  List<Contact> loadContacts() throws BackendUnavailableException, NotFoundException,
      AuthenticationException;

  /**
   * Loads the online status of the given users. Users the answer leaves out are missing from the
   * map.
   */
  Map<Username, ContactOnlineStatus> loadContactStatus(List<Username> usernames)
      throws BackendUnavailableException;

  /**
   * Deletes the user from the contacts of the account. The result is not reported.
   */
  void deleteContact(GoogleAccountName account, Username username);

  /**
   * Returns the profile thumbnail URI of the contact, or null when it has none.
   */
  Uri loadThumbnailUri(Contact contact) throws BackendUnavailableException,
      NotFoundException, AuthenticationException;
}
