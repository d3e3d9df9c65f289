package com.google.android.ytremote.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lenient readers for JSON objects.
 */
public class JsonUtils {

  private JsonUtils() {
  }

  /** Returns the value of name as a string, or null if it is absent or JSON null. Never throws. */
  @Nullable
  public static String getParam(JSONObject object, String name) {
    try {
      return object.isNull(name) ? null : object.getString(name);
    } catch (JSONException e) {
      return null;
    }
  }

  /** Returns the items of the array as strings, in order. */
  public static List<String> jsonArrayToList(JSONArray array) {
    List<String> result = new ArrayList<String>(array.length());
    for (int i = 0; i < array.length(); i++) {
      result.add(array.optString(i));
    }
    return result;
  }
}
