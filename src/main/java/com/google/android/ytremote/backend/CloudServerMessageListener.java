/*
 * Translates each named server message into an app broadcast Intent, copying the fields that
 * message carries from the JSON body into intent extras. processMessage maps the method name to a
 * Method value, then per case builds the intent, fills it through helpers for play state, lounge
 * membership or player state, and sends it through the Context. JSON problems inside the helpers
 * are logged, the affected extras are left out or given defaults, and the broadcast still goes
 * out. Unknown method names produce no broadcast.
 */
package com.google.android.ytremote.backend;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.ytremote.backend.browserchannel.ServerMessageListener;
import com.google.android.ytremote.backend.model.Method;
import com.google.android.ytremote.intent.Intents;
import com.google.android.ytremote.util.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns messages coming from the server into broadcast intents.
 */
public class CloudServerMessageListener implements ServerMessageListener {

  static final String LOG_TAG = CloudServerMessageListener.class.getCanonicalName();

  private final Context context;
  /**
   * Used only to derive the error code for REMOTE_CALL_ERROR messages.
   */
  private final JsonConverter converter;
  
  public CloudServerMessageListener(Context context) {
    this.context = context;
    converter = new JsonConverter();
  }

  @Override
  public void processMessage(String methodName, JSONObject message) {

    Method method = Method.fromString(methodName);

    // Method names without a matching Method value are ignored, with no broadcast.
    if (method == null) {
      return;
    }

    switch (method) {
      case SCREEN_CONNECTED:
        context.sendBroadcast(Intents.IntentAction.BIG_SCREEN_CONNECTED.asIntent());
        break;
      case SCREEN_DISCONNECTED:
        Intent disconnectedIntent = Intents.IntentAction.BIG_SCREEN_DISCONNECTED.asIntent();
        // A disconnect also carries the last station, video and position, read the same way as for
        // NOW_PLAYING.
        addPlaystateInformation(message, disconnectedIntent);
        context.sendBroadcast(disconnectedIntent);
        break;
      case LOUNGE_STATUS:
        Intent loungeStatusIntent = Intents.IntentAction.LOUNGE_STATUS.asIntent();
        addLoungeInfo(message, loungeStatusIntent);
        context.sendBroadcast(loungeStatusIntent);
        break;
      case NOW_PLAYING:
        Intent nowPlayingIntent = Intents.IntentAction.BIG_SCREEN_PLAY_STATE_UPDATE.asIntent();
        addPlaystateInformation(message, nowPlayingIntent);
        context.sendBroadcast(nowPlayingIntent);
        break;
      case NOW_PLAYING_PLAYLIST:
        Intent playlistIntent = Intents.IntentAction.BIG_SCREEN_PLAYLIST_UPDATE.asIntent();
        addPlaystateInformation(message, playlistIntent);
        // The playlist travels as whatever value video_ids holds, next to the regular play-state
        // extras.
        playlistIntent.putExtra(Intents.IntentData.PLAYLIST.name(),
            JsonUtils.getParam(message, "video_ids"));
        context.sendBroadcast(playlistIntent);
        break;
      case STATE_CHANGED:
        Intent stateChangedIntent = Intents.IntentAction.BIG_SCREEN_PLAYER_STATE_CHANGED.asIntent();
        extractPlayerState(message, stateChangedIntent);
        context.sendBroadcast(stateChangedIntent);
        break;
      case CONFIRM_PLAYLIST_UPDATE: {
        Intent confirmationIntent = Intents.IntentAction.BIG_SCREEN_PLAYLIST_CONFIRMED.asIntent();
        // Defaults to false when the field is missing or not a boolean, so receivers then see an
        // unconfirmed update.
        boolean updated = false;
        try {
          updated = message.getBoolean("updated");
        } catch (JSONException e) {
          Log.e(LOG_TAG, "Error in parsing the 'updated' field" + e);
        }
        confirmationIntent.putExtra(Intents.IntentData.UPDATED.name(), updated);
        context.sendBroadcast(confirmationIntent);
        break;
      }
      case PLAYLIST_MODIFIED: {
        Intent playlistModifiedIntent = Intents.IntentAction.SHARED_PLAYLIST_MODIFIED.asIntent();
        String videoIds = JsonUtils.getParam(message, "videoIds");
        // Each id extra is set only when the message has it, so receivers must allow for either
        // being absent.
        if (videoIds != null) {
          playlistModifiedIntent.putExtra(Intents.IntentData.PLAYLIST.name(), videoIds);
        }
        String videoId = JsonUtils.getParam(message, "videoId");
        if (videoId != null) {
          playlistModifiedIntent.putExtra(Intents.IntentData.VIDEO_ID.name(), videoId);
        }
        
        // Sent as an ordered broadcast with no required permission, so receivers run one after
        // another by priority and one of them can stop it from reaching the rest.
        context.sendOrderedBroadcast(playlistModifiedIntent, null);
        
        break;
      }
      case END_PARTY_MODE: {
        context.sendBroadcast(Intents.IntentAction.END_PARTY_MODE.asIntent());
        break;
      }
      case REMOTE_CALL_ERROR: {
        Intent intent = Intents.IntentAction.REMOTE_CALL_ERROR.asIntent();
        
        intent.putExtra(Intents.IntentData.ERROR_CODE.name(), converter.toErrorCode(message));
        
        intent.putExtra(Intents.IntentData.USERNAME.name(),
            JsonUtils.getParam(message, "username"));
        intent.putExtra(Intents.IntentData.ORIGINAL_METHOD.name(), 
            JsonUtils.getParam(message, "originalMethod"));
        
        
        context.sendBroadcast(intent);
        break;
      }
    }
  }

  /**
   * Adds information about the devices, and associated data into the intent.
   * @param message the JSON message received
   * @param loungeStatusIntent the intent to add the data to
   */
  private void addLoungeInfo(JSONObject message, Intent loungeStatusIntent) {
    ArrayList<String> devices = new ArrayList<String>();
    ArrayList<String> deviceTypes = new ArrayList<String>();
    // Stays null if the token field is missing; the session token extra is then still added, with
    // a null value.
    String deviceData = null;
    try {
      deviceData = message.getString("token");
      
      // The devices field is read as a string and parsed again as a JSON array whose elements are
      // objects with name and type.
      JSONArray jsonArray = new JSONArray(message.getString("devices"));
      for (int i = 0; i < jsonArray.length(); i++) {
        // A bad entry is skipped whole, since both values are read before either list grows, so
        // names and types stay index-aligned: entries A, broken, C give names [A, C] and the types
        // of A and C.
        try {
          JSONObject deviceInfo = jsonArray.getJSONObject(i);
          String deviceName = deviceInfo.getString("name");
          String deviceType = deviceInfo.getString("type");
          devices.add(deviceName);
          deviceTypes.add(deviceType);
        } catch (JSONException e) {
          Log.e(LOG_TAG, "Error retrieving devices list on lounge status" , e);
        }
      }
      loungeStatusIntent.putStringArrayListExtra(Intents.IntentData.DEVICE_NAMES.toString(),
          devices);
      loungeStatusIntent.putStringArrayListExtra(Intents.IntentData.DEVICE_TYPES.toString(),
          deviceTypes);
      
      // Usernames are optional; when present they are also parsed from a string, and an unreadable
      // element is logged and dropped.
      if (message.has("usernames")) {
        JSONArray usernames = new JSONArray(message.getString("usernames"));
        ArrayList<String> usernameList = new ArrayList<String>(usernames.length());

        for (int i = 0; i < usernames.length(); i++) {
          try {
            usernameList.add(usernames.getString(i));
          } catch (JSONException e) {
            Log.e(LOG_TAG, "Error retrieving devices list on lounge status" , e);
          }
        }
        loungeStatusIntent.putStringArrayListExtra(Intents.IntentData.USERNAMES.toString(),
            usernameList);
      }
    } catch (JSONException e) {
      // A missing token or unreadable devices field lands here before any list extra is set, while
      // a failure on usernames keeps the device extras already added.
      Log.e(LOG_TAG, "Error retrieving devices list on lounge status" , e);
    }
    
    loungeStatusIntent.putExtra(Intents.IntentData.SESSION_TOKEN.toString(), deviceData);
  }

  /**
   * Adds the shared playstate informations into the passed in intent.
   * 
   * @param message the message coming from
   *          the server.
   * @param intent the intent that needs to be augmented.
   */
  private void addPlaystateInformation(JSONObject message, Intent intent) {
    // Each play-state field is copied only when the message has it.
    if (message.has("feed_name")) {
      intent.putExtra(Intents.IntentData.STATION_NAME.name(),
          JsonUtils.getParam(message, "feed_name"));
    }
    if (message.has("type")) {
      intent.putExtra(Intents.IntentData.STATION_TYPE.name(), JsonUtils.getParam(message, "type"));
    }
    if (message.has("video_id")) {
      intent.putExtra(Intents.IntentData.VIDEO_ID.name(), JsonUtils.getParam(message, "video_id"));
    }
    
    try {
      double currentTime = 0;
      // A missing current_time reports position 0, but a present non-numeric one throws and leaves
      // the position extra out entirely.
      if (message.has("current_time")) {
        currentTime = message.getDouble("current_time");
      }
      intent.putExtra(Intents.IntentData.PLAYBACK_POSITION.name(), currentTime);
    } catch (JSONException je) {
      Log.e(LOG_TAG, "Error retrieving current time", je);
    }
    
  }
  
  private void extractPlayerState(JSONObject message, Intent stateChangedIntent) {
    // -1 stands for an unknown state, sent when the field is absent or not an int.
    int finalState = -1;
    if (message.has("state")) {
        try {
            finalState = message.getInt("state");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error determining the new state" + e);
        }
    }
    stateChangedIntent.putExtra(Intents.IntentData.PLAYER_STATE_DATA.name(), finalState);
  }
  
}
