/*
 * Looks up the thumbnail URI for a station in the background and keeps results in a shared
 * in-memory LRU cache of 60 entries keyed by station id. onPreExecute marks the id as downloading.
 * onPostExecute caches a non-null URI, notifies the callback and clears the mark, and onError
 * clears the mark as well. The static getFromCache and isDownloading let callers check for a
 * cached URI or a running download before starting another task for the same station.
 */
package com.google.android.ytremote.task;

import android.net.Uri;
import android.util.Log;

import com.google.android.youtube.cache.Cache;
import com.google.android.youtube.cache.InMemoryLruCache;
import com.google.android.ytremote.backend.logic.YouTubeService;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.common.collect.Sets;
import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.util.Preconditions;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A task to retrieve and store thumbnails information used by list icons.
 */
public final class RetrieveStationThumbnailTask extends RcAsyncTask<Void, Void, Uri> {

    private static final Cache<StationId, Uri> thumbnailUrlsCache =
        new InMemoryLruCache<StationId, Uri>(60);
    /**
     * Set view backed by a ConcurrentHashMap, so membership can be added, removed and queried from
     * different threads.
     */
    private static final Set<StationId> downloadingThumbnailUrls =
        Sets.newSetFromMap(new ConcurrentHashMap<StationId, Boolean>());
    private static final String LOG_TAG = null;

    public static Uri getFromCache(StationId key){
        return thumbnailUrlsCache.get(key);
    }

    public static boolean isDownloading(StationId key){
        return downloadingThumbnailUrls.contains(key);
    }

    /**
     * Interface used to return the loaded thumbnail URL to
     * the initiator of the task.
     */
    public interface ThumbnailUrlLoadedListener {
        /**
         * Invoked on the main thread with the loaded thumbnail URL.
         */
        public void onThumbnailUrlLoaded(Uri url);
    }
    private final StationDescription station;
    private final ThumbnailUrlLoadedListener callback;
    private final YouTubeService youtube;

    public RetrieveStationThumbnailTask(StationDescription station,
            ThumbnailUrlLoadedListener callback, YouTubeService youtube) {
        super("Retrieve station thumbnail");
        this.station = Preconditions.checkNotNull(station);
        this.callback = Preconditions.checkNotNull(callback);
        this.youtube = Preconditions.checkNotNull(youtube);
    }

    @Override
    protected Uri doInBackground(Void... unused) {
        Uri thumbnailUri = null;
        try {
            // Any exception leaves thumbnailUri null, which onPostExecute treats as a failure:
            // nothing is cached and the callback is not called.
            thumbnailUri = youtube.loadThumbnailUri(station);
        } catch (Exception e) {
        }

        return thumbnailUri;
    }

    @Override
    protected void onError(ResponseStatus response) {
        downloadingThumbnailUrls.remove(station.getId());
    }

    @Override
    protected void onPostExecute(Uri result) {
        // Only a successful result is cached; a failure is not remembered, so a later task for the
        // same station asks the service again.
        if (result != null) {
            thumbnailUrlsCache.put(station.getId(), result);
            callback.onThumbnailUrlLoaded(result);
        } else {
            Log.e(LOG_TAG, "Failed to download thumbnail for : " + station);
        }
        // The downloading mark is cleared whether or not the lookup succeeded.
        downloadingThumbnailUrls.remove(station.getId());
    }

    @Override
    protected void onPreExecute() {
        downloadingThumbnailUrls.add(station.getId());
    }
}
