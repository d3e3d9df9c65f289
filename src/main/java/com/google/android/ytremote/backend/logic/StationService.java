package com.google.android.ytremote.backend.logic;

import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.model.TopicId;
import com.google.android.ytremote.model.Username;
import com.google.android.ytremote.model.VideoId;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Defines a service able to manage a list of {@link StationDescription}.
 */
public interface StationService extends Iterable<StationDescription> {

  /**
   * Adds a list of found stations.
   */
  void addStations(StationDescription...searchStations);
  /**
   * Same as the varargs form, for any iterable of stations or subclasses.
   */
  void addStations(Iterable<? extends StationDescription> searchStations);

  /**
   * Adds a search {@link StationDescription} to the list of stations.  This
   * method returns the added {@link StationDescription} and not a boolean
   * value because the added station may have a different name than the
   * provided query because the service ensures that its name will be
   * unique.
   *
   * @param query search query
   * @return the added station description.
   */
  StationDescription addSearchStation(String query);

  /**
   * Iterates over the stations.
   */
  Collection<StationDescription> stations();

  /**
   * Adds a {@link StationDescription} related to the current screen's video.
   *
   * @param videoId the current screen's video id
   * @param videoTitle the current screen's video title
   * @return related {@link StationDescription}
   */
  StationDescription addRelated(VideoId videoId, String videoTitle);

  /**
   * Adds a {@link StationDescription} related to the current screen's user.
   *
   * @param username the current screen's user
   * @return subscription {@link StationDescription}
   */
  StationDescription addSubscriptions(Username username);

  /**
   * Adds the recommended videos station.
   */
  StationDescription addRecommended(Username username);

  /**
   * Adds a {@link StationDescription} for a channel.
   *
   * @param channelUsername the username of the channel
   */
  StationDescription addChannelStation(Username channelUsername,
      String channelDisplayName);

  /**
   * Generates a new fake search {@link StationDescription}.
   * This station allows the user to enter a new search query.
   */
  StationDescription addFakeSearchStation();

  /**
   * Adds an entity {@link StationDescription} to the set of stations.
   *
   * @param entityVideos the videos that summarize the entity
   * @param entityName the entity name
   * @return entity {@link StationDescription} for this entity
   */
  StationDescription addEntityStation(List<VideoId> entityVideos,
      String entityName);

  /**
   * Adds an album {@link StationDescription} to the set of stations.
   *
   * @param albumId album identifier
   * @param albumName album display name
   * @param albumVideos the videos found in the album
   * @return album {@link StationDescription} for this album
   */
  StationDescription addAlbum(TopicId albumId, String albumName,
      List<VideoId> albumVideos);

  /**
   * Returns a set of station types that are no longer available for this mode.
   */
  Set<StationDescription.Type> getRestrictedTypes();

  /**
   * Returns the number of {@link StationDescription} of a given type that were added
   * after the initial loading of stations.
   */
  int getExtraStationCount(StationDescription.Type type);

  /**
   * Removes everything and leaves an empty list.
   */
  void clear();

  /**
   * Puts the application's own queue back as the queue station.
   */
  void addQueue();

  /**
   * Adds a station and creates a {@link StationContentService} for it.
   * After putting this in the station list, it will be immediately
   * returned by the {@link StationListChangeListener#onStationListLoaded()} to
   * relevant listeners.
   *
   * @param stationDescription metadata to describe the station and its contents.
   * @param stationContentService service that can be used to manage the contents
   *     of the station.
   */
  void addStation(StationDescription stationDescription,
      StationContentService stationContentService);

  /**
   * Gets a station. Ensures that a valid real station (and not an entity),
   * and that the station is already loaded.
   *
   * @param stationId the id of the station.
   */
  StationDescription get(StationId stationId);

  /**
   * Returns the {@link StationContentService} for the station indicated by the
   * provided station ID.
   */
  StationContentService getContentService(StationId stationId);

  /**
   * Checks the station list only. hasContentService checks separately for a StationContentService
   * registered through addStation.
   */
  boolean has(StationId stationId);

  /**
   * True when a content service exists for this id. Check it before calling getContentService.
   */
  boolean hasContentService(StationId stationId);

  /**
   * The name alone is not the lookup key, so the type string must match as well.
   */
  StationId getByNameAndType(String stationName, String stationType);

  /**
   * Returns the removed description, so callers can still read its data after removal.
   */
  StationDescription remove(StationId stationId);

}
