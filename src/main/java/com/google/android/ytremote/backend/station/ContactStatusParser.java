/*
 * Parses the stored response body into a map from contact username to ContactOnlineStatus, read
 * from its "contacts" array. A body that fails to parse gives an empty map, while a single bad
 * entry is logged and skipped.
 */
package com.google.android.ytremote.backend.station;

import android.util.Log;

import com.google.android.ytremote.model.ContactOnlineStatus;
import com.google.android.ytremote.model.Username;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses JSON messages received from the station for contact status requests
 */
class ContactStatusParser {

    private static final String LOG_TAG = ContactStatusParser.class.getCanonicalName();
    private final String responseBody;

    public ContactStatusParser(String responseBody) {
        this.responseBody = responseBody;
    }

    public Map<Username, ContactOnlineStatus> parse() {
        try {
            JSONObject stationPayload = new JSONObject(responseBody);
            JSONArray contactStatusArray = stationPayload.getJSONArray("contacts");
            if (contactStatusArray == null) {
                return Collections.emptyMap();
            }
            Map<Username, ContactOnlineStatus> result = new HashMap<Username, ContactOnlineStatus>();
            for (int i = 0; i < contactStatusArray.length(); i++) {
                try {
                    JSONObject contactStatusJson  = contactStatusArray.getJSONObject(i);
                    // optString yields an empty string for a missing status, which falls through
                    // to OFFLINE.
                    String status = contactStatusJson.optString("status");
                    // Only "online" and "in_party" map to other states; any other status, such as
                    // "away", stays OFFLINE.
                    ContactOnlineStatus contactStatus = ContactOnlineStatus.OFFLINE;
                    if (status != null && "online".equals(status)) {
                        contactStatus = ContactOnlineStatus.ONLINE;
                    } else if (status != null && "in_party".equals(status)) {
                        contactStatus = ContactOnlineStatus.IN_PARTY;
                    }
                    // getString throws when "username" is absent, so the entry is dropped; e.g.
                    // [{"username":"a","status":"in_party"},{"status":"online"}] yields only a ->
                    // IN_PARTY.
                    Username contactUsername = new Username(contactStatusJson.getString("username"));
                    // A later entry with an equal username replaces the earlier status.
                    result.put(contactUsername, contactStatus);
                } catch (JSONException ex) {
                    Log.w(LOG_TAG, "Error parsing contact " + i);
                }
            }
            return result;
        } catch (JSONException ex) {
            return Collections.emptyMap();
        }
    }
}
