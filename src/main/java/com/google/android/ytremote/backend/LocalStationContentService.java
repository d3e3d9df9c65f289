/*
 * Serves a station's videos from local storage. The whole station is read as one page on the first
 * request, and every later change goes through the superclass playlist first and is then written
 * back to storage.
 */
package com.google.android.ytremote.backend;

import com.google.android.ytremote.backend.logic.LocalStorage;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;

import java.util.Collections;
import java.util.List;

public class LocalStationContentService extends AbstractStationContentService {

  /**
   * A shared, immutable empty list, returned whenever there is nothing more to load.
   */
  List<Video> EMPTY_LIST = Collections.emptyList();

  private StationId stationId;
  private boolean isLoaded;
  private final LocalStorage localStorage;

  public LocalStationContentService(StationId id, LocalStorage localStorage) {
    this.localStorage = localStorage;
    this.isLoaded = false;
    this.stationId = id;
  }

  @Override
  public void refresh() {
    // Ignored
  }

  @Override
  public synchronized List<Video> loadNextPage() {
    if (isLoaded) {
      return EMPTY_LIST;
    }
    // This is set before the lookup so a missing station is not queried again; every call after
    // the first returns the empty list.
    isLoaded = true;
    List<Video> station = localStorage.getStation(stationId);
    if (station == null) {
      return EMPTY_LIST;
    }
    for (Video video : station) {
      playlist.put(video.getId(), video);
    }
    return station;
  }

  @Override
  public void add(Video video) {
    super.add(video);
    localStorage.addStationVideo(stationId, video);
  }

  @Override
  public void move(VideoId videoId, int direction) {
    super.move(videoId, direction);
    // Move, remove and removeAll rewrite the whole station from list() after the superclass
    // change, while add and updateVideo save just the one video.
    localStorage.storeStation(stationId, list(), false);
  }

  @Override
  public void remove(VideoId videoId) {
    super.remove(videoId);
    localStorage.storeStation(stationId, list(), false);
  }

  @Override
  public void removeAll() {
    super.removeAll();
    localStorage.storeStation(stationId, list(), false);
  }

  @Override
  public void updateVideo(Video video) {
    super.updateVideo(video);
    localStorage.updateStationVideo(stationId, video);
  }

}
