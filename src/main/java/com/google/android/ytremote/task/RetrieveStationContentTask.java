/*
 * Fetches the next page of videos for one station through the content service the station service
 * holds for that station id, and hands them to a listener together with the station. A station
 * with no content service, or any exception while loading, yields an empty list. Delivery is
 * skipped when the task has been cancelled, and exceptions from the listener are logged rather
 * than rethrown.
 */
package com.google.android.ytremote.task;

import android.util.Log;

import com.google.android.ytremote.backend.logic.StationService;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.logic.exception.AuthenticationException;
import com.google.android.ytremote.logic.exception.BackendUnavailableException;
import com.google.android.ytremote.logic.exception.NotFoundException;
import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.Video;

import java.util.Collections;
import java.util.List;

/**
 * A task that retrieves the content of a given station.
 */
@SuppressWarnings("hiding")
public final class RetrieveStationContentTask extends RcAsyncTask<Void, Void, List<Video>> {

    /**
     * Interface used to return loaded station content to
     * the initiator of the task.
     */
    public interface Listener {
        /**
         * Invoked on the main thread with the loaded videos.
         */
        public void onStationContentLoaded(List<Video> videos, StationDescription station);
    }

    private final StationService stationService;
    private StationDescription station;

    private final Listener listener;

    private static final String LOG_TAG = RetrieveStationContentTask.class.getCanonicalName();

    public RetrieveStationContentTask(StationDescription station, Priority priority,
            StationService stationService, Listener listener) {
        super("Retrieve content for station " + station.getName(), priority);

        this.stationService = stationService;
        this.listener = listener;
        this.station = station;
    }

    @Override
    protected List<Video> doInBackground(Void... params) {
        try {
            // Checking first means getContentService is only called for stations that have one;
            // other stations get an empty page without any request.
            if (!stationService.hasContentService(station.getId())) {
                return Collections.emptyList();
            }
            System.currentTimeMillis();
            return stationService.getContentService(station.getId()).loadNextPage();
        } catch (NotFoundException e) {
            Log.e(LOG_TAG, "Could not load list of videos, error 404 Not Found", e);
        } catch (BackendUnavailableException e) {
            Log.e(LOG_TAG, "Could not load list of videos, backend unavailable.", e);
        } catch (AuthenticationException e) {
            Log.e(LOG_TAG, "Could not load list of videos, authentication failed", e);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not load list of videos", e);
        }

        // Reached only after a caught exception, so the listener is given an empty list instead of
        // null for failed loads.
        return Collections.emptyList();
    }

    @Override
    protected void onPostExecute(List<Video> result) {
        // A cancelled task delivers nothing, so the listener never sees content for a request that
        // was cancelled.
        if (!isCancelled()) {
            try {
                listener.onStationContentLoaded(result, station);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error on Post execute for " + station, e);
            }
        }
    }
}
