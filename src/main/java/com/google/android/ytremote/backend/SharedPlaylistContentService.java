package com.google.android.ytremote.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.google.android.ytremote.backend.logic.AsyncLoadService;
import com.google.android.ytremote.backend.logic.LocalStorage;
import com.google.android.ytremote.backend.logic.PartyQueueManager;
import com.google.android.ytremote.intent.Intents;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.util.Nullable;
import com.google.android.ytremote.util.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Remote implementation of a Shared Playlist.
 */
public class SharedPlaylistContentService extends StaticContentService {
  private static final String LOG_TAG = SharedPlaylistContentService.class.getCanonicalName();
  private static IntentFilter intentFilter;

  private final PartyQueueManager partyQueueManager;
  /**
   * Every persistence call below uses this key, so the queue's stored contents are never tied to
   * the real station.
   */
  private final StationId stationId = StationId.QUEUE;  // Not store the actual id, but QUEUE.
  private final LocalStorage localStorage;
  private final IntentReceiver intentReceiver;  // Handles modifications.

  private boolean isLoaded;

  public SharedPlaylistContentService(
      PartyQueueManager partyQueueManager, AsyncLoadService<VideoId, Video> videoService,
      LocalStorage localStorage) {
    // Starts empty; content arrives later from loadFromLocalStorage or from the modification
    // broadcast.
    super(new ArrayList<VideoId>(), videoService);
    this.localStorage = localStorage;
    this.partyQueueManager = Preconditions.checkNotNull(partyQueueManager);
    this.intentReceiver = new IntentReceiver();
  }

  static {
    intentFilter = new IntentFilter();
    intentFilter.addAction(Intents.IntentAction.SHARED_PLAYLIST_MODIFIED.toString());
    intentFilter.addAction(Intents.IntentAction.BIG_SCREEN_PLAYLIST_UPDATE.toString());
    // For ordered broadcasts Android runs higher-priority receivers first, so this one sees the
    // modification before lower-priority receivers.
    intentFilter.setPriority(999);
  }

  // Propagate queue modification locally and to the party queue.
  @Override public void add(Video video) {
    super.add(video);
    partyQueueManager.partyQueueAdd(video.getId());
    // Appends one video, where the other mutators rewrite the whole stored station.
    localStorage.addStationVideo(stationId, video);
  }

  @Override public void addAll(List<VideoId> videos) {
    super.addAll(videos);
    partyQueueManager.partyQueueAddAll(videos);
    localStorage.storeStation(stationId, list(), false);
  }

  public BroadcastReceiver getBroadcastReceiver() {
    return intentReceiver;
  }

  public IntentFilter getIntentFilter() {
    return intentFilter;
  }

  public void insert(VideoId video, VideoId insertionPoint) {
    // The party queue is told even when insertionPoint is null or not in the playlist; the local
    // playlist then stays unchanged.
    partyQueueManager.partyQueueInsert(video);
    if (insertionPoint != null && playlist.containsKey(insertionPoint)) {
      int index = playlist.getIndex(insertionPoint);
      // Lands right after the insertion point, e.g. insertion point at index 2 puts the new video
      // at index 3.
      playlist.insert(index + 1, video, video);
      loadVideo(video);
      localStorage.storeStation(stationId, list(), false);
    }
  }

  /**
   * Try to load the shared playlist from local storage.
   * @return Videos loaded on the first call, or an empty list otherwise
   */
  public synchronized List<Video> loadFromLocalStorage() {
    // Guarded by synchronized, so only the first caller reads storage; later calls get an empty
    // list and add nothing twice.
    if (!isLoaded) {
      isLoaded = true;
      List<Video> videos = localStorage.getStation(stationId);
      if (videos == null) {
        return Collections.emptyList();  // Nothing stored yet, as on the first run.
      }
      List<VideoId> videoIds = new ArrayList<VideoId>();
      for (Video video : videos) {
        // super.add skips the override, so storage is not rewritten while being read and the party
        // queue gets one batched add below.
        super.add(video);
        videoIds.add(video.getId());
      }
      partyQueueManager.partyQueueAddAll(videoIds);
      return videos;
    }

    return Collections.emptyList();  // Already loaded from local cache.
  }

  // Propagate queue modification locally and to the party queue.
  @Override public void move(VideoId video, int offset) {
    super.move(video, offset);
    partyQueueManager.partyQueueMove(video, offset);
    localStorage.storeStation(stationId, list(), false);
  }

  @Override public void remove(VideoId video) {
    super.remove(video);
    partyQueueManager.partyQueueRemove(video);
    localStorage.storeStation(stationId, list(), false);
  }

  @Override public void removeAll() {
    super.removeAll();
    partyQueueManager.partyQueueClear();
    localStorage.storeStation(stationId, list(), false);
  }

  /**
   * Shuffle the playlist, optionally keeping the first video.
   * @param videoToKeepFirst the video to keep first in the shuffling (may be {@code null}).
   */
  public void shuffle(@Nullable VideoId videoToKeepFirst) {
    List<VideoId> videos = new ArrayList<VideoId>(getVideoIds());
    Collections.shuffle(videos);

    // indexOf gives -1 for null or an absent id, and 0 means it is already first; only a positive
    // index needs the swap.
    int firstVideoIndex = videos.indexOf(videoToKeepFirst);
    if (firstVideoIndex > 0) {
      Collections.swap(videos, 0, firstVideoIndex);
    }

    // Base-class calls so the party queue receives one full reorder instead of a clear followed by
    // adds.
    super.removeAll();
    super.addAll(videos);
    this.partyQueueManager.partyQueueUpdate(videos);
    localStorage.storeStation(stationId, list(), false);
  }

  /**
   * This intent receiver handles broadcast shared playlist modifications from the backing model.
   */
  private final class IntentReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      try {
        // The extra holds comma-separated ids; empty entries are skipped below.
        String playlistData = intent.getExtras().getString(Intents.IntentData.PLAYLIST.name());
        String[] playlistContent = playlistData.split(",");
        // Only the order is replaced; videoMap is kept, so already loaded videos are not fetched
        // again.
        playlist.clear();
        for (String elem : playlistContent) {
          if (elem.length() != 0) {
            VideoId vid = new VideoId(elem);
            playlist.put(vid, vid);
            loadVideo(vid);
          }
        }

        // Store the playlist in local storage.
        SharedPlaylistContentService.this.localStorage.storeStation(stationId, list(), false);
      } catch (Exception e) {
        // Any failure, such as missing extras, is only logged; the playlist may be left cleared or
        // partly rebuilt.
        Log.e(LOG_TAG, "Error receiving intent: " + intent, e);
      }
    }
  }
}
