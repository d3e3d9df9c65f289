package com.google.android.ytremote.backend;

import com.google.android.ytremote.backend.logic.AsyncLoadService;
import com.google.android.ytremote.backend.logic.StationContentService;
import com.google.android.ytremote.backend.station.UrlBuilder;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.model.OrderedMap;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.util.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements a static StationContentService.
 */
public class StaticContentService implements StationContentService {
  protected final OrderedMap<VideoId, VideoId> playlist;
  protected final Map<VideoId, Video> videoMap;

  private final AsyncLoadService<VideoId, Video> videoService;

  private static final String LOG_TAG = StaticContentService.class.getCanonicalName();

  private static final ArrayList<Video> EMPTY_LIST = new ArrayList<Video>();

  public StaticContentService(List<VideoId> videos,
      AsyncLoadService<VideoId, Video> videoService) {
    Preconditions.checkNotNull(videos);

    this.videoService = Preconditions.checkNotNull(videoService);

    playlist = new OrderedMap<VideoId, VideoId>();
    videoMap = new HashMap<VideoId, Video>(videos.size());

    for (VideoId id : videos) {
      playlist.put(id, id);
    }
  }

  /**
   * Add the video to the end of the playlist
   */
  public void add(Video video) {
    // The full Video is given, so no async load is started.
    playlist.put(video.getId(), video.getId());
    videoMap.put(video.getId(), video);
  }

  /**
   * Append a list of videos to the end of the playlist.
   */
  public void addAll(List<VideoId> relatedVideos) {
    for (VideoId id : relatedVideos) {
      playlist.put(id, id);
      loadVideo(id);
    }
  }

  public Video get(VideoId id) {
    return videoMap.containsKey(id) ? videoMap.get(id) : createStandIn(id);
  }

  public Video get(int index) {
    if (index >= 0 && index < playlist.size()) {
      VideoId videoId = playlist.get(index);
      if (videoId != null) {
        return videoMap.containsKey(videoId) ? videoMap.get(videoId) : createStandIn(videoId);
      }
    }
    return null;
  }

  public Video getNext(VideoId id) {
    // Fails the state check when there is no next video; call hasNext first.
    Preconditions.checkState(playlist.hasNext(id));
    return get(playlist.getNext(id));
  }

  public int getPosition(VideoId id) {
    return (!playlist.containsKey(id)) ? -1 : playlist.getIndex(id);
  }

  public Video getPrevious(VideoId id) {
    Preconditions.checkState(playlist.hasPrevious(id));
    return get(playlist.getPrevious(id));
  }

  /**
   * Return no more than {@code maxSize} videos from the playlist starting from
   * {@code startVideoId}. The first element in the returned list corresponds to startVideoId.
   * The startVideoId must be in the playlist.
   */
  public List<Video> getSubList(VideoId startVideoId, int maxSize) {
    return toVideoList(playlist.subList(startVideoId, maxSize));
  }

  public Set<VideoId> getVideoIds() {
    // shuffle copies this set before changing the playlist.
    return playlist.keySet();
  }

  /**
   * Return true if the current playlist contains the videoId
   * @param id the video id to be searched for.
   * @return true if the playlist contains the video id, false otherwise.
   */
  public boolean has(VideoId id) {
    return playlist.containsKey(id);
  }

  public boolean hasNext(VideoId id) {
    return (!playlist.containsKey(id)) ? false : playlist.hasNext(id);
  }

  public boolean hasNextPage() {
    return false;
  }

  public boolean hasPrevious(VideoId id) {
    return playlist.hasPrevious(id);
  }

  /**
   * Returns the videos from the playlist.
   */
  public List<Video> list() {
    return toVideoList(playlist.valueList());
  }

  /**
   * A static playlist has no further pages; always returns an empty list.
   */
  public List<Video> loadNextPage() {
    // The same instance is returned every time, so callers must not add to it.
    return EMPTY_LIST;
  }

  /**
   * Starts async load for a given video.
   */
  public void loadVideo(final VideoId videoId) {
    if (!videoMap.containsKey(videoId)) {
      videoService.asyncLoad(videoId, RcAsyncTask.Priority.HIGH,
          new AsyncLoadService.Listener<VideoId, Video>() {
            public void onError(VideoId toLoad) {
              // Dispatches to the runtime type's remove, so in the shared playlist a failed load
              // also updates the party queue and storage.
              StaticContentService.this.remove(toLoad);
            }

            public void onSuccess(Video loaded) {
              // updateVideo drops the result if the id was removed while loading.
              StaticContentService.this.updateVideo(loaded);
            }
        });
    }
  }

  /**
   * Moves a video
   *
   * @param video the video id to move.
   * @param byOffset offset to move the video by.
   */
  public void move(VideoId video, int byOffset) {
    playlist.move(video, byOffset);
  }

  public void refresh() {
    // Not supported.
  }

  public void remove(VideoId videoId) {
    playlist.remove(videoId);
    videoMap.remove(videoId);
  }

  public void removeAll() {
    playlist.clear();
    videoMap.clear();
  }

  public int size() {
    return playlist.size();
  }

  public void updateVideo(Video video) {
    // The video might have been removed while the load was still pending.
    if (playlist.containsKey(video.getId())) {
      videoMap.put(video.getId(), video);
    }
  }

  private Video createStandIn(VideoId id) {
    // Gives the UI something to draw before loading: the id, an EMPTY loading state and a
    // thumbnail URL built from the id.
    return new Video.Builder()
        .setId(id)
        .setLoadingState(Video.LoadingState.EMPTY)
        .setThumbnailUrl(UrlBuilder.thumbnail(id))
        .build();
  }

  private List<Video> toVideoList(Collection<VideoId> videoIds) {
    List<Video> videos = new ArrayList<Video>();
    for (VideoId id : videoIds) {
      if (videoMap.containsKey(id)) {
        videos.add(videoMap.get(id));
      } else {
        videos.add(createStandIn(id));
      }
    }

    return videos;
  }
}
