/*
 * Loads the minimal content of one playlist in the background and tracks, across all instances,
 * which playlists are being fetched and how often each has failed. onPreExecute adds the playlist
 * id to the shared downloading set; the background step, onError and onPostExecute each remove it.
 * onPostExecute passes a result that has additional info to the listener and clears the failure
 * count. Otherwise it raises the count and calls onPlaylistDead once the count reaches
 * MAX_DOWNLOAD_FAILURES. The static isDead and isDownloading let callers check a playlist before
 * starting a task.
 */
package com.google.android.ytremote.task;

import android.util.Log;

import com.google.android.ytremote.backend.logic.YouTubeService;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.model.PlaylistDescription;
import com.google.android.ytremote.model.StationId;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A task that retrieves information for a given playlist.
 */
public class RetrievePlaylistInfoTask extends RcAsyncTask<Void, Void, PlaylistDescription> {

    /**
     * Interface used to return loaded playlist information to the initiator of the task.
     */
    public interface OnPlaylistAdditionalInfoLoadedListener {
        /**
         * Invoked on the main thread with the loaded playlist snippet.
         */
        public void onPlaylistLoaded(PlaylistDescription playlistDescription);

        /**
         * Invoked on the main thread when the playlist failed to load too many times.
         */
        public void onPlaylistDead(PlaylistDescription playlistDescription);
    }

    /**
     * Used to avoid downloading dead playlists.
     */
    private static final Map<StationId, Integer> deadPlaylists = new HashMap<StationId, Integer>();
    /**
     * Ids whose load is in progress; this set is synchronized because the background step removes
     * from it as well as the callbacks.
     */
    private static final Set<StationId> downloadingPlaylists =
            Collections.synchronizedSet(new HashSet<StationId>());

    private static final String LOG_TAG = RetrievePlaylistInfoTask.class.getCanonicalName();
    private final PlaylistDescription playlistDescription;
    private final YouTubeService youtubeService;

    private final OnPlaylistAdditionalInfoLoadedListener listener;
    private static final int MAX_DOWNLOAD_FAILURES = 2;

    /**
     * True only after MAX_DOWNLOAD_FAILURES failed loads with no success in between; for example,
     * two failures in a row.
     */
    public static boolean isDead(PlaylistDescription playlist) {
        return deadPlaylists.containsKey(playlist.getId()) &&
            deadPlaylists.get(playlist.getId()) >= MAX_DOWNLOAD_FAILURES;
    }

    public static boolean isDownloading(PlaylistDescription playlist) {
        return downloadingPlaylists.contains(playlist.getId());
    }

    public RetrievePlaylistInfoTask(PlaylistDescription playlist,
            YouTubeService youtubeService, OnPlaylistAdditionalInfoLoadedListener listener) {
        super("Retrieve playlist info for " + playlist.getName(), Priority.NORMAL);
        this.youtubeService = youtubeService;
        this.listener = listener;
        this.playlistDescription = playlist;
    }

    @Override
    protected PlaylistDescription doInBackground(Void... params) {
        try {
            // A thrown exception is logged and turned into null, which onPostExecute counts as a
            // failure.
            return youtubeService.loadMinimalPlaylistContent(playlistDescription);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error loading additional info for playlist: " + playlistDescription, e);
            return null;
        } finally {
            // Removal sits in finally, so the id leaves the downloading set even when the load
            // throws.
            downloadingPlaylists.remove(playlistDescription.getId());
        }
    }

    @Override
    protected void onError(ResponseStatus responseStatus) {
        downloadingPlaylists.remove(playlistDescription.getId());
    }

    @Override
    protected void onPostExecute(PlaylistDescription result) {
        StationId id = playlistDescription.getId();
        downloadingPlaylists.remove(id);

        // A non-null result that lacks additional info counts as a failure, just like null.
        if (result != null && result.hasAdditionalInfo()) {
            listener.onPlaylistLoaded(result);
            // Success resets the failure count, so only consecutive failures can mark the playlist
            // dead.
            deadPlaylists.remove(id);
        } else {
            // playlist loading failed
            if (deadPlaylists.containsKey(id)) {
                // A later failure increments the stored count; for example, 1 becomes 2, which
                // reaches MAX_DOWNLOAD_FAILURES and calls onPlaylistDead. Each further failure
                // calls it again because the count keeps growing.
                Integer numberOfDownloadFailures = deadPlaylists.get(id);
                numberOfDownloadFailures++;
                deadPlaylists.put(id, numberOfDownloadFailures);
                if (numberOfDownloadFailures >= MAX_DOWNLOAD_FAILURES) {
                    listener.onPlaylistDead(playlistDescription);
                }
            } else {
                // The first failure records 1 without notifying the listener.
                deadPlaylists.put(id, 1);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        playlistDescription.getId();
        downloadingPlaylists.add(playlistDescription.getId());
    }
}
