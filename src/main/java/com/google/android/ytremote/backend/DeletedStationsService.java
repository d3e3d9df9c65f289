package com.google.android.ytremote.backend;

import android.content.SharedPreferences;

import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.util.Preconditions;

/*
* Tells whether a station has been deleted, based on the stored preferences.
*
*/
public class DeletedStationsService {
  private final SharedPreferences preferences;

  public DeletedStationsService(
      SharedPreferences preferences) {
    this.preferences = preferences;
  }

  /**
   * @param stationId the id of station to be checked if it's deleted
   * @return true if station has been deleted
   */
  public boolean isDeleted(StationId stationId) {
    Preconditions.checkNotNull(stationId);
    // A station counts as deleted only when its id is stored as a key with value false. A missing
    // key or a true value means it is not deleted.
    return preferences.contains(stationId.toString()) &&
        !preferences.getBoolean(stationId.toString(), true);
  }
}
