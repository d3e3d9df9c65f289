/*
 * Loads a station's videos from the YouTube service in pages of ten and caches each video in the
 * superclass playlist, keyed by id. loadNextPage reads cached data and advances nextPage, while
 * refresh restarts paging from the first page with fresh data. A null nextPage means there are no
 * more pages. Both public loaders are synchronized because they share nextPage and playlist.
 */
package com.google.android.ytremote.backend;

import android.net.Uri;

import com.google.android.ytremote.backend.logic.YouTubeService;
import com.google.android.ytremote.logic.exception.AuthenticationException;
import com.google.android.ytremote.logic.exception.BackendUnavailableException;
import com.google.android.ytremote.logic.exception.NotFoundException;
import com.google.android.ytremote.model.Page;
import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.util.Preconditions;

import java.util.Collections;
import java.util.List;

public class PagedStationContentService extends AbstractStationContentService {

  private static final int MAX_VIDEOS_PER_STATION = 100;
  private static final int VIDEOS_PER_REQUEST = 10;

  private final YouTubeService youtubeService;
  private final StationDescription stationDescription;
  private Page nextPage;

  public PagedStationContentService(StationDescription stationDescription,
      YouTubeService youtubeService) {
    this.stationDescription = Preconditions.checkNotNull(stationDescription);
    this.youtubeService = Preconditions.checkNotNull(youtubeService);
    // A station whose source is the Uri.EMPTY instance has no pages, so hasNextPage is false from
    // the start.
    nextPage = stationDescription.getSource() == Uri.EMPTY ? null : new Page(1, VIDEOS_PER_REQUEST);
  }

  @Override
  public boolean hasNextPage() {
    return nextPage != null;
  }

  @Override
  public synchronized List<Video> loadNextPage() throws NotFoundException,
      BackendUnavailableException, AuthenticationException {
    return nextPage == null ?
        Collections.<Video>emptyList() : loadVideos(YouTubeService.Freshness.CACHED);
  }

  @Override
  public synchronized void refresh() throws NotFoundException, BackendUnavailableException,
      AuthenticationException {
     nextPage = stationDescription.getSource() == Uri.EMPTY ?
         null : new Page(1, VIDEOS_PER_REQUEST);
     // The freshly loaded first page fills playlist; the list it returns is not used here.
     playlist.clear();
     loadVideos(YouTubeService.Freshness.FRESH);
  }

  private List<Video> loadVideos(YouTubeService.Freshness freshness)
      throws NotFoundException, BackendUnavailableException, AuthenticationException {
    List<Video> videos = youtubeService.loadVideos(stationDescription.getId(),
        stationDescription.getSource(), stationDescription.requiresAuthentication(),
        nextPage, freshness);
    // A null reply is treated like an empty page and ends paging.
    if (videos == null) {
      videos = Collections.emptyList();
    }
    for (Video video : videos) {
      playlist.put(video.getId(), video);
    }
    if (videos.size() == 0) {
      nextPage = null;
    } else {
      // Each next page starts at the previous page's end with the same size, until a page comes
      // back empty or the end passes 100.
      if (nextPage.getEnd() <= MAX_VIDEOS_PER_STATION) {
        nextPage = new Page(nextPage.getEnd(), VIDEOS_PER_REQUEST);
      } else {
        nextPage = null;
      }
    }
    return videos;
  }

}
