package com.google.android.ytremote.task;

import android.util.Log;

import com.google.android.ytremote.backend.logic.YouTubeService;
import com.google.android.ytremote.backend.util.SingleThreadAsyncTask;
import com.google.android.ytremote.model.Contact;

import java.util.Collection;
import java.util.Collections;

/**
 * Loads the full list of contacts of the logged-in user.
 *
 */
public class LoadContactsTask extends SingleThreadAsyncTask<Void, Void, Collection<Contact>> {

  private static final String LOG_TAG = LoadContactsTask.class.getCanonicalName();
  
  private final YouTubeService youtubeService;
  private final OnContactsLoadedListener listener;
  
  /**
   * Constructor
   *
   * @param youtubeService YoutubeService to use for the request
   * @param listener listener listening for event about the progress of loading the contacts
   */
  public LoadContactsTask(YouTubeService youtubeService, OnContactsLoadedListener listener) {
    super("Load user's contacts", Priority.HIGH);
    this.youtubeService = youtubeService;
    this.listener = listener;
  }

  @Override
  protected Collection<Contact> doInBackground(Void... params) {
    try {
      // Failures are logged and become an empty list, so the listener cannot tell a load error
      // from a user with no contacts.
      return youtubeService.loadContacts();
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error loading contacts.", e);
      return Collections.emptyList();
    }
  }

  @Override
  protected void onPostExecute(Collection<Contact> contacts) {
    // Guards against loadContacts() returning null, so the listener always receives a non-null
    // collection, empty at worst.
    Collection<Contact> safeContacts = contacts == null ? Collections.<Contact>emptyList() : contacts;
    listener.onContactsLoaded(safeContacts);
  }

  /**
   * Listener for the result of the contact loading
   */
  public interface OnContactsLoadedListener {
    /**
     * Called when the contacts have been loaded
     *
     * @param contacts loaded contacts
     */
    void onContactsLoaded(Collection<Contact> contacts);
  }
}
