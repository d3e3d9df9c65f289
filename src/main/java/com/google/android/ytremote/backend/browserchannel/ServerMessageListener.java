package com.google.android.ytremote.backend.browserchannel;

import org.json.JSONObject;

/**
 * Receives the messages the screen sends through the lounge channel.
 */
public interface ServerMessageListener {

  /**
   * @param methodName the message's wire name (see Method.fromString)
   * @param params the message's parameters
   */
  void processMessage(String methodName, JSONObject params);
}
