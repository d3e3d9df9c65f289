/*
 * Fetches the signed-in user's profile from the YouTube service in the background and reports it
 * to a listener. An unlinked account maps at once to UserProfile.LIGHTWEIGHT_ACCOUNT. Any other
 * exception triggers exactly one more attempt, and if that attempt also fails the result is
 * UserProfile.UNKOWN_USER. Exceptions from the listener callback are logged and not rethrown.
 */
package com.google.android.ytremote.task;

import android.util.Log;

import com.google.android.ytremote.backend.logic.YouTubeService;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.logic.exception.UnlinkedAccountException;
import com.google.android.ytremote.model.UserProfile;
import com.google.android.ytremote.util.Preconditions;

/**
 * A task to load information about the authenticated user.
 */
public class LoadUserProfileTask extends RcAsyncTask<Void, Void, UserProfile> {

    private static final String LOG_TAG = LoadUserProfileTask.class.getCanonicalName();

    private final YouTubeService youtubeService;
    private final Listener listener;

    public LoadUserProfileTask(YouTubeService youtubeService, Listener listener) {
        super("Load current user's profile");
        this.listener = Preconditions.checkNotNull(listener);
        // Unlike listener, the service is stored without a check; if it is null, both load calls
        // throw NullPointerException and the task ends with UserProfile.UNKOWN_USER.
        this.youtubeService = youtubeService;
    }

    @Override
    protected UserProfile doInBackground(Void... params) {
        try {
            return youtubeService.loadCurrentUserProfile();
        } catch (UnlinkedAccountException e) {
            return UserProfile.LIGHTWEIGHT_ACCOUNT;
        } catch (Exception e) {
            // just try again once
            try {
                // The retry catches every exception, so an UnlinkedAccountException on the second
                // try also ends in UNKOWN_USER rather than LIGHTWEIGHT_ACCOUNT.
                return youtubeService.loadCurrentUserProfile();
            } catch (Exception e1) {
                Log.e(LOG_TAG, "Error loading user profile for current user.", e1);
                return UserProfile.UNKOWN_USER;
            }
        }
    }

    @Override
    protected void onPostExecute(UserProfile result) {
        try {
            listener.onUserProfileLoaded(result);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error in user profile load callback", e);
        }
    }

    /**
     * Interface used to return a loaded {@code UserProfile} instance.
     */
    public interface Listener {
        /**
         * Invoked on the main thread with the loaded user profile.
         */
        public void onUserProfileLoaded(UserProfile result);
    }
}
