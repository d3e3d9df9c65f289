/*
 * Keeps the registry of stations the user can browse: each station's description, the content
 * service that loads its videos, a lookup from display name and type string to id, and a running
 * count per type. Every add path ends in the public addStation, which ignores a repeated id and
 * otherwise updates all four maps together under the object's lock; remove and clear undo them the
 * same way. Stations given no content service of their own get a PagedStationContentService built
 * from their description. The queue station is added at construction and again after every clear.
 */
package com.google.android.ytremote.backend;

import static com.google.android.ytremote.util.Preconditions.checkNotNull;

import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.google.android.ytremote.R;
import com.google.android.ytremote.backend.logic.AsyncLoadService;
import com.google.android.ytremote.backend.logic.StationContentService;
import com.google.android.ytremote.backend.logic.StationService;
import com.google.android.ytremote.backend.logic.YouTubeService;
import com.google.android.ytremote.backend.station.UrlBuilder;
import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.StationDescription.Type;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.model.TopicId;
import com.google.android.ytremote.model.Username;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.util.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RealStationService implements StationService {

  private static final String LOG_TAG = RealStationService.class.getSimpleName();
  /**
   * Caps per restricted type, read by getExtraStationCount. LinkedHashMap keeps the order SEARCH,
   * RELATED, ENTITY, SCREEN, CHANNEL, ALBUM for getRestrictedTypes; types not listed, such as
   * QUEUE, RECOMMENDED and SUBSCRIPTIONS, have no cap.
   */
  private static final Map<StationDescription.Type, Integer> MAX_STATIONS_OF_TYPE;

  static {
    MAX_STATIONS_OF_TYPE = new LinkedHashMap<StationDescription.Type, Integer>();
    MAX_STATIONS_OF_TYPE.put(Type.SEARCH, 1);
    MAX_STATIONS_OF_TYPE.put(Type.RELATED, 0);
    MAX_STATIONS_OF_TYPE.put(Type.ENTITY, 0);
    MAX_STATIONS_OF_TYPE.put(Type.SCREEN, 0);
    MAX_STATIONS_OF_TYPE.put(Type.CHANNEL, 0);
    MAX_STATIONS_OF_TYPE.put(Type.ALBUM, 0);
  }

  private final SharedPlaylistContentService sharedPlaylistContentService;
  private final Resources resources;
  private final AsyncLoadService<VideoId, Video> videoService;
  private final YouTubeService youtubeService;

  /**
   * Synchronized LinkedHashMap, so iteration follows insertion order and the queue, added in the
   * constructor, comes first until it is removed.
   */
  private final Map<StationId, StationDescription> stations;
  private final Map<StationId, StationContentService> contentServices;
  /**
   * Keyed by display name plus the type's toString; a second station with the same name and type
   * overwrites the earlier id here while both stay in stations.
   */
  private final Map<Pair<String, String>, StationId> nameMap;
  /**
   * Holds an entry for every Type, so the increment in addStation and the decrement in remove
   * never unbox a missing value.
   */
  private final Map<StationDescription.Type, Integer> stationsOfTypeCount;

  private final StationDescription queueDescription;

  public RealStationService(YouTubeService youtubeService,
                            AsyncLoadService<VideoId, Video> videoService,
                            SharedPlaylistContentService sharedPlaylistContentService,
                            Resources resources) {
    this.sharedPlaylistContentService = sharedPlaylistContentService;
    this.resources = checkNotNull(resources);
    this.videoService = checkNotNull(videoService);
    this.youtubeService = checkNotNull(youtubeService);

    this.stations = Collections.synchronizedMap(new LinkedHashMap<StationId, StationDescription>());
    this.contentServices = new ConcurrentHashMap<StationId, StationContentService>();
    this.nameMap = new ConcurrentHashMap<Pair<String, String>, StationId>();
    this.stationsOfTypeCount = new ConcurrentHashMap<StationDescription.Type, Integer>();

    // Seed every type with zero; addStation reads the current count before adding one.
    for (StationDescription.Type stationType : Type.values()) {
      stationsOfTypeCount.put(stationType, 0);
    }

    queueDescription = new StationDescription(
        StationId.QUEUE, "Now playing", Type.QUEUE);
    // The queue is registered under StationId.QUEUE with the shared playlist as its content rather
    // than a paged loader.
    addStation(queueDescription, sharedPlaylistContentService);
  }

  @Override
  public void addQueue() {
    // If the queue is still registered, addStation only logs a warning and keeps the existing
    // entry.
    addStation(queueDescription, sharedPlaylistContentService);
  }

  @Override
  public StationDescription addAlbum(TopicId album, String albumName, List<VideoId> videoIds) {
    // The id combines type, album name and topic, so asking for the same album twice returns the
    // first description and keeps its original video list.
    StationId stationId = new StationId.Builder()
        .setType(Type.ALBUM)
        .setName(albumName)
        .setTopicId(album)
        .build();
    if (stations.containsKey(stationId)) {
      return stations.get(stationId);
    } else {
      StationDescription station =
          new StationDescription(stationId, albumName, Type.ALBUM);
      addStation(station, new StaticContentService(videoIds, videoService));
      return station;
    }
  }

  @Override
  public StationDescription addChannelStation(Username username,
                                              String userDisplayName) {
    // The id carries only display name and type; the username only shapes the uploads URI, so a
    // repeat call with the same display name returns the stored station even for another username.
    StationId stationId = new StationId.Builder()
        .setName(userDisplayName)
        .setType(Type.CHANNEL)
        .build();
    if (stations.containsKey(stationId)) {
      return stations.get(stationId);
    } else {
      Uri uri = UrlBuilder.userUploads(username);
      StationDescription station = new StationDescription(stationId, userDisplayName,
                                                          Type.CHANNEL, uri);
      addStation(station);
      return station;
    }
  }

  @Override
  public StationDescription addEntityStation(List<VideoId> videoIds, String entityName) {
    // Keyed by entity name and type alone; on a repeat call the stored station is returned and the
    // new videoIds are ignored.
    StationId stationId = new StationId.Builder()
        .setName(entityName)
        .setType(Type.ENTITY)
        .build();
    if (stations.containsKey(stationId)) {
      return stations.get(stationId);
    } else {
      StationDescription station =
          new StationDescription(stationId, entityName, Type.ENTITY);
      addStation(station, new StaticContentService(videoIds, videoService));
      return station;
    }
  }

  @Override
  public StationDescription addFakeSearchStation() {
    // Uses the fixed SEARCH_PROMO id, so after the first call later descriptions are returned but
    // not registered. Once added it counts toward the SEARCH cap of one.
    StationDescription description = new StationDescription(
        StationId.SEARCH_PROMO, resources.getString(R.string.search), Type.SEARCH);

    addStation(description);
    return description;
  }

  @Override
  public StationDescription addRecommended(Username username) {
    String name = resources.getString(R.string.recommended);
    // There is no containsKey check here: a repeat call returns a fresh description while
    // addStation keeps the first one and logs.
    StationId stationId = new StationId.Builder()
        .setType(Type.RECOMMENDED)
        .setUsername(username)
        .setName(name)
        .build();
    StationDescription stationDesc = new StationDescription(
        stationId, name,
        Type.RECOMMENDED, Uri.parse(UrlBuilder.recommended()));
    addStation(stationDesc);
    return stationDesc;
  }

  @Override
  public StationDescription addRelated(VideoId video, String videoName) {
    StationId relatedStationId = new StationId.Builder()
        .setName(videoName)
        .setType(Type.RELATED)
        .setVideoId(video)
        .build();

    StationDescription description;
    // An existing station with this id is returned as is; otherwise its display name is the
    // related string resource formatted with the video's name.
    if (stations.containsKey(relatedStationId)) {
      description = stations.get(relatedStationId);
    } else {
      description = new StationDescription(
          relatedStationId,
          resources.getString(R.string.related, videoName),
          Type.RELATED,
          Uri.parse(UrlBuilder.related(video)));
      addStation(description, new PagedStationContentService(description, youtubeService));
    }

    return description;
  }

  @Override
  public synchronized StationDescription addSearchStation(String query) {
    Uri uri = UrlBuilder.search(query);
    String searchName = resources.getString(R.string.search_channel, query);

    // Each distinct query yields a distinct name and id, so search stations accumulate past the
    // SEARCH cap of one and getExtraStationCount reports the surplus.
    StationId stationId = new StationId.Builder()
        .setName(searchName)
        .setType(Type.SEARCH)
        .build();
    StationDescription searchStation =
        new StationDescription(stationId, searchName, Type.SEARCH, uri);
    addStation(searchStation);
    return searchStation;
  }

  @Override
  public synchronized void addStation(StationDescription stationDescription,
                         StationContentService stationContentService) {
    // A repeated id keeps the first description and content service; the call logs and returns
    // without touching the counts.
    if (stations.containsKey(stationDescription.getId())) {
      Log.w(LOG_TAG, "Station " + stationDescription.getName() + " was already added.");
      return;
    }
    StationDescription.Type type = stationDescription.getType();

    // All four maps change together under the lock, so a station appears in stations, nameMap and
    // contentServices at once and the type count matches.
    synchronized (this) {
      stations.put(stationDescription.getId(), stationDescription);
      nameMap.put(new Pair<>(
          stationDescription.getName(), stationDescription.getType().toString()),
          stationDescription.getId());
      contentServices.put(stationDescription.getId(), stationContentService);
      stationsOfTypeCount.put(type, stationsOfTypeCount.get(type) + 1);
    }
  }

  @Override
  public void addStations(Iterable<? extends StationDescription> stationDescriptions) {
    // A null collection is a no-op; each element goes through the private overload and gets a
    // paged content service.
    if (stationDescriptions == null) {
      return;
    }
    for (StationDescription stationDescription : stationDescriptions) {
      addStation(stationDescription);
    }
  }

  @Override
  public void addStations(StationDescription... descriptions) {
    if (descriptions == null) {
      return;
    }
    for (StationDescription description : descriptions) {
      addStation(description);
    }
  }

  @Override
  public StationDescription addSubscriptions(Username username) {
    StationDescription.Type subscriptions = Type.SUBSCRIPTIONS;
    String name = resources.getString(R.string.subscriptions);
    StationId stationId = new StationId.Builder()
        .setType(subscriptions)
        .setUsername(username)
        .setName(name)
        .build();
    StationDescription stationDesc =
        new StationDescription(stationId, name, subscriptions,
                               Uri.parse(UrlBuilder.newSubscriptionVideos()));
    addStation(stationDesc);
    return stationDesc;
  }

  @Override
  public synchronized void clear() {
    // Counts are reset rather than left empty, keeping a zero for every type; the queue is then
    // re-added so it is present again after clearing.
    contentServices.clear();
    stations.clear();
    nameMap.clear();
    stationsOfTypeCount.clear();
    for (StationDescription.Type stationType : Type.values()) {
      stationsOfTypeCount.put(stationType, 0);
    }
    addQueue();
  }

  @Override
  public synchronized StationDescription get(StationId stationId) {
    return stations.get(stationId);
  }

  @Override
  public synchronized StationId getByNameAndType(String name, String type) {
    // Lookup uses the type's toString form, matching the key addStation built.
    StationId stationId = nameMap.get(new Pair<String, String>(name, type));

    if (stationId == null) {
      return null;
    }

    // An id present in nameMap but not in stations is dropped from nameMap and reported as not
    // found.
    if (!stations.containsKey(stationId)) {
      Log.w(LOG_TAG, "Station " + name + " of type " + type +
                     " was found in the nameMap but not in the station list.");
      nameMap.remove(new Pair<String, String>(name, type));
      return null;
    }

    return stationId;
  }

  @Override
  public synchronized StationContentService getContentService(StationId id) {
    // checkState throws, with the id as message, when no content service is registered; callers
    // can test first with hasContentService.
    Preconditions.checkState(contentServices.containsKey(id), id.toString());
    return contentServices.get(id);
  }

  @Override
  public int getExtraStationCount(StationDescription.Type type) {
    if (!MAX_STATIONS_OF_TYPE.containsKey(type)) {
      return 0;
    }
    // Count minus cap: two search stations give 2 - 1 = 1, three related stations give 3 - 0 = 3,
    // and no search station gives 0 - 1 = -1.
    return stationsOfTypeCount.get(type) - MAX_STATIONS_OF_TYPE.get(type);
  }

  @Override
  public Set<StationDescription.Type> getRestrictedTypes() {
    return MAX_STATIONS_OF_TYPE.keySet();
  }

  @Override
  public synchronized boolean has(StationId station) {
    return station == null ? false : stations.containsKey(station);
  }

  @Override
  public synchronized boolean hasContentService(StationId station) {
    return station == null ? false : contentServices.containsKey(station);
  }

  @Override
  public synchronized Iterator<StationDescription> iterator() {
    // Iterates directly over the synchronized map's values view; stations() returns a snapshot
    // list instead.
    return stations.values().iterator();
  }

  @Override
  public synchronized StationDescription remove(StationId stationId) {
    // Removes the entry from all three maps and lowers its type count; an unknown id returns null
    // and changes nothing.
    StationDescription removed = stations.get(stationId);
    if (removed != null) {
      stations.remove(stationId);
      nameMap.remove(new Pair<String, String>(removed.getName(), removed.getType().toString()));
      contentServices.remove(stationId);
      StationDescription.Type type = removed.getType();
      stationsOfTypeCount.put(type, stationsOfTypeCount.get(type) - 1);
    }
    return removed;
  }

  @Override
  public List<StationDescription> stations() {
    // Snapshot copy in insertion order; later adds or removes do not change the returned list.
    return new ArrayList<StationDescription>(stations.values());
  }

  private void addStation(StationDescription stationDescription) {
    // Used by every add path that supplies no content service; builds a PagedStationContentService
    // from the description and youtubeService.
    addStation(stationDescription, new PagedStationContentService(stationDescription,
                                                                  youtubeService));
  }
}
