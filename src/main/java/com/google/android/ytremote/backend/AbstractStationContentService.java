/*
 * Holds a station's videos in one OrderedMap keyed by video id and serves every lookup,
 * navigation, edit and listing call of StationContentService from it. Position-based calls (get by
 * index, getPosition) and id-based neighbour calls (getNext, getPrevious, hasNext, hasPrevious,
 * getSubList) all read the same map, so an add, move or remove changes what they return at once.
 * Subclasses supply loadNextPage and share the protected map, while paging is reported as absent
 * unless a subclass overrides hasNextPage.
 */
package com.google.android.ytremote.backend;

import com.google.android.ytremote.backend.logic.StationContentService;
import com.google.android.ytremote.logic.exception.AuthenticationException;
import com.google.android.ytremote.logic.exception.BackendUnavailableException;
import com.google.android.ytremote.logic.exception.NotFoundException;
import com.google.android.ytremote.model.OrderedMap;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.util.Preconditions;

import java.util.List;
import java.util.Set;

public abstract class AbstractStationContentService implements StationContentService {

  /**
   * Protected so subclasses fill and read the same map the public methods query; each entry is
   * keyed by the video's own id.
   */
  protected final OrderedMap<VideoId, Video> playlist = new OrderedMap<VideoId, Video>();

  @Override
  public void add(Video video) {
    Preconditions.checkNotNull(video);
    playlist.put(video.getId(), video);
  }

  @Override
  public Video get(VideoId videoId) {
    // An id that is not in the list yields null without reaching the map's get.
    return playlist.containsKey(videoId) ? playlist.get(videoId) : null;
  }

  @Override
  public Video get(int position) {
    // Out-of-range positions, including negatives and size() itself, yield null; for a 3-video
    // list the valid positions are 0 to 2.
    return position >= 0 && position < playlist.size() ? playlist.get(position) : null;
  }

  @Override
  public Video getNext(VideoId videoId) {
    return playlist.getNext(videoId);
  }

  @Override
  public int getPosition(VideoId videoId) {
    // -1 signals an id that is not in the list.
    return playlist.containsKey(videoId) ? playlist.getIndex(videoId) : -1;
  }

  @Override
  public Video getPrevious(VideoId videoId) {
    return playlist.getPrevious(videoId);
  }

  @Override
  public List<Video> getSubList(VideoId from, int count) {
    return playlist.subList(from, count);
  }

  @Override
  public Set<VideoId> getVideoIds() {
    return playlist.keySet();
  }

  @Override
  public boolean has(VideoId videoId) {
    return playlist.containsKey(videoId);
  }

  @Override
  public boolean hasNext(VideoId videoId) {
    return playlist.hasNext(videoId);
  }

  @Override
  public boolean hasNextPage() {
    // Reports no further pages unless a subclass overrides this.
    return false;
  }

  @Override
  public boolean hasPrevious(VideoId videoId) {
    return playlist.hasPrevious(videoId);
  }

  @Override
  public abstract List<Video> loadNextPage() throws NotFoundException, BackendUnavailableException,
      AuthenticationException;

  @Override
  public List<Video> list() {
    return playlist.valueList();
  }

  @Override
  public void move(VideoId videoId, int delta) {
    Preconditions.checkNotNull(videoId);
    playlist.move(videoId, delta);
  }

  @Override
  public void remove(VideoId videoId) {
    Preconditions.checkNotNull(videoId);
    playlist.remove(videoId);
  }

  @Override
  public void removeAll() {
    playlist.clear();
  }

  @Override
  public int size() {
    return playlist.size();
  }

  @Override
  public void updateVideo(Video video) {
    playlist.put(video.getId(), video);
  }

}
