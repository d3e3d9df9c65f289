package com.google.android.ytremote.task;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.youtube.cache.Cache;
import com.google.android.youtube.cache.InMemoryLruCache;
import com.google.android.ytremote.backend.logic.YouTubeService;
import com.google.android.ytremote.common.collect.Sets;
import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.util.Preconditions;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thumbnail loading task
 * Thumbnail URL for a station is unlikely to change so this loading task caches a limited
 * number of loaded URIs, which lets callers avoid loading the thumbnail if the thumbnail URI
 * is already cached
 *
 */
public final class RetrieveThumbnailUrlTask extends AsyncTask<Void, Void, Uri> {

  private static final String LOG_TAG = null;

  //Stations whose thumbnail URI is currently being loaded.
  private static final Set<StationId> downloadingThumbnailUrls =
      Sets.newSetFromMap(new ConcurrentHashMap<StationId, Boolean>());

  //Station ids are used as keys to keep track of loaded thumbnail URIs.
  private static final Cache<StationId, Uri> thumbnailUrlsCache = new InMemoryLruCache<StationId, Uri>(60);

  /**
   * Returns the thumbnail's URI for the given station ID from the cache
   * when is in the cache
   *
   * @param stationId ID of the station to get corresponding thumbnail
   *
   * @return null if the URI is not in the cache
   */
  public static Uri getFromCache(StationId stationId) {
    // Returns null on a miss. The LRU cache is created with a size of 60, so URIs for stations not
    // used recently can drop out and must be loaded again.
    return thumbnailUrlsCache.get(stationId);
  }
  
  /**
   * Returns if the thumbnail for the station is being downloaded
   *
   * @param stationId ID of the station for which thumbnail is being downloaded
   * @return true if the station's thumbnail is being downloaded, false otherwise
   */
  public static boolean isDownloading(StationId stationId) {
    return downloadingThumbnailUrls.contains(stationId);
  }

  /**
   * A client implementer of this interface is registered with this task to receive the thumbnail's
   * URI upon successful loading.
   */
  public interface ThumbnailUrlLoadedListener {

    /**
     * Called upon successful loading of the thumbnail URI.
     *
     * @param thumbnailUri URI of the loaded thumbnail
     */
    void onThumbnailUrlLoaded(Uri thumbnailUri);
  }

  private final ThumbnailUrlLoadedListener callback;
  private final YouTubeService youtube;
  private final StationDescription station;

  /**
   * @param station station for which we need the thumbnail
   * @param callback the callback
   * @param youtube youtube service
   */
  public RetrieveThumbnailUrlTask(
      StationDescription station, ThumbnailUrlLoadedListener callback, YouTubeService youtube) {
    // All three are required; a null argument fails here rather than later on the background or UI
    // thread.
    this.station = Preconditions.checkNotNull(station);
    this.callback = Preconditions.checkNotNull(callback);
    this.youtube = Preconditions.checkNotNull(youtube);
  }

  @Override
  protected Uri doInBackground(Void... arg) {
    try {
      // Any failure becomes null, which onPostExecute treats as not loaded: nothing is cached and
      // the callback is not called.
      return youtube.loadThumbnailUri(station);
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  protected void onCancelled() {
    // A cancelled task never reaches onPostExecute, so the station must be removed here or
    // isDownloading would stay true for it.
    downloadingThumbnailUrls.remove(station.getId());
  }

  @Override
  protected void onPostExecute(Uri thumbnailUri) {
    if (thumbnailUri != null) {
      // Only non-null URIs are cached, so a null from getFromCache always means not loaded.
      thumbnailUrlsCache.put(station.getId(), thumbnailUri);
      callback.onThumbnailUrlLoaded(thumbnailUri);
    } else {
      Log.e(LOG_TAG, "Failed to download thumbnail for : " + station);
    }
    // Removed on both success and failure, so a later task can retry the same station.
    downloadingThumbnailUrls.remove(station.getId());
  }

  @Override
  protected void onPreExecute() {
    // Runs on the calling thread inside execute(), so isDownloading is already true before the
    // background work starts.
    downloadingThumbnailUrls.add(station.getId());
  }
}
