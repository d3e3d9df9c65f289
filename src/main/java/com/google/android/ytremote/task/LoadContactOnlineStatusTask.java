/*
 * Keeps the online statuses of a fixed list of contacts loading off the calling thread and passes
 * the resulting map to a listener. doInBackground asks YouTubeService for the statuses of the
 * contacts given at construction. onPostExecute hands that result, or an empty map after a
 * failure, to the listener.
 */
package com.google.android.ytremote.task;

import android.util.Log;

import com.google.android.ytremote.backend.logic.YouTubeService;
import com.google.android.ytremote.backend.util.SingleThreadAsyncTask;
import com.google.android.ytremote.model.ContactOnlineStatus;
import com.google.android.ytremote.model.Username;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Task that loads the given contacts' statuses
 */
public class LoadContactOnlineStatusTask
      extends SingleThreadAsyncTask<Void, Void, Map<Username, ContactOnlineStatus>> {

  private static final String LOG_TAG = LoadContactOnlineStatusTask.class.getCanonicalName();

  private final YouTubeService youtubeService;
  private final OnContactStatusLoadedListener listener;
  private final List<Username> contacts;

  public LoadContactOnlineStatusTask(YouTubeService youtubeService, List<Username> contacts,
      OnContactStatusLoadedListener listener) {
    super("Load contact online status", Priority.HIGH);
    this.youtubeService = youtubeService;
    this.listener = listener;
    this.contacts = contacts;
  }

  @Override
  protected Map<Username, ContactOnlineStatus> doInBackground(Void... params) {
    Map<Username, ContactOnlineStatus>  result;

    try {
      result = youtubeService.loadContactStatus(contacts);
    } catch (Exception e) {
      // Every exception is caught, so a failure never reaches onPostExecute as an error. The
      // listener gets an empty map instead and cannot tell a failure from a result with no
      // statuses.
      Log.e(LOG_TAG, "Error loading contacts: " + contacts, e);
      result = Collections.emptyMap();
    }
    return result;
  }

  @Override
  protected void onPostExecute(Map<Username, ContactOnlineStatus> result) {
    // The map from doInBackground is passed on as is, with no null check here.
    listener.onContactStatusLoaded(result);
  }

  /**
   * Interface for listeners of the contact statuses loading
   */
  public interface OnContactStatusLoadedListener {
    /**
     * Called when the contacts' statuses have been loaded
     *
     * @param contactsStatuses the contacts' statuses
     */
    void onContactStatusLoaded(Map<Username, ContactOnlineStatus> contactsStatuses);
  }

}
