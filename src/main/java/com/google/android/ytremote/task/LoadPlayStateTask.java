/*
 * Reads the saved play state from local storage in the background and hands it to a listener. A
 * null from storage, or any exception while reading, becomes PlayState.NONE, so the listener is
 * given that constant instead of null.
 */
package com.google.android.ytremote.task;

import android.util.Log;

import com.google.android.ytremote.backend.logic.LocalStorage;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.model.PlayState;
import com.google.android.ytremote.util.Preconditions;

/**
 * A task to load the play state in background.
 */
public class LoadPlayStateTask extends RcAsyncTask<Void, Void, PlayState> {
    
    private static final String LOG_TAG = LoadPlayStateTask.class.getCanonicalName();
    private final LocalStorage cache;
    private final Listener listener;
    
    public LoadPlayStateTask(LocalStorage cache, Listener listener) {
        super("Load PlayState");
        this.cache = Preconditions.checkNotNull(cache);
        this.listener = Preconditions.checkNotNull(listener);
    }

    @Override
    protected PlayState doInBackground(Void... params) {
        try {
            // A missing saved state is treated the same as a failed read: both end as
            // PlayState.NONE.
            PlayState state = cache.getPlayState();
            if (state == null) {
                state = PlayState.NONE;
            }
            return state;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error loading history", e);
        }
        return PlayState.NONE;
    }
    
    @Override
    protected void onPostExecute(PlayState result) {
        try {
            // Exceptions thrown by the listener are logged and swallowed, so a failing callback
            // does not propagate out of the task.
            listener.onPlayStateLoaded(result);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error loading history", e);
        }
    }
    
    public interface Listener {
        /**
         * Invoked on the main thread with the loaded play state.
         */
        public void onPlayStateLoaded(PlayState result);
    }
}
