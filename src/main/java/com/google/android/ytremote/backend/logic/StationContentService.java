/*
 * Declares access to one station's videos: lookup by id or index, navigation relative to a current
 * id, reordering and editing, and paged loading. Only refresh and loadNextPage declare the
 * not-found, backend-unavailable and authentication exceptions.
 */
package com.google.android.ytremote.backend.logic;

import com.google.android.ytremote.logic.exception.AuthenticationException;
import com.google.android.ytremote.logic.exception.BackendUnavailableException;
import com.google.android.ytremote.logic.exception.NotFoundException;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;

import java.util.List;
import java.util.Set;

public interface StationContentService {
  List<Video> list();
  Set<VideoId> getVideoIds();
  void removeAll();
  int size();
  boolean hasNext(VideoId current);
  boolean hasPrevious(VideoId current);
  Video getNext(VideoId current);
  Video getPrevious(VideoId current);
  boolean hasNextPage();
  int getPosition(VideoId current);
  void move(VideoId id, int toIndex);
  Video get(VideoId current);
  /**
   * Overloads get(VideoId) with an int index, the same type that getPosition returns and move
   * accepts.
   */
  Video get(int index);
  boolean has(VideoId videoId);
  // Add starts to fetch the next page of items.
  void add(Video video);
  void remove(VideoId videoId);
  void updateVideo(Video video);

  void refresh() throws NotFoundException, BackendUnavailableException,
      AuthenticationException;
  List<Video> loadNextPage() throws NotFoundException,
      BackendUnavailableException, AuthenticationException;
  List<Video> getSubList(VideoId from, int count);
}
