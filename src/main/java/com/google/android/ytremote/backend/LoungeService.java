/*
 * Looks up lounge data over form-encoded HTTP POSTs, plus one authenticated GET, against a single
 * pairing API base URL. The lookups cover pairing codes to screens, screen ids to lounge tokens,
 * lounge tokens to availability, and the signed-in account's screen. Every request passes through
 * execute, which returns null for 404, throws IOException for any other non-200 status, and
 * otherwise returns the UTF-8 body. The batch lookups go through screens, which comma-joins the
 * keys and reads the "screens" array of the JSON answer. Failures are handled per method: the
 * batch loaders and retrieveForUser log and return partial, empty or null results, while the
 * pairing-code loader rethrows them unchecked.
 */
package com.google.android.ytremote.backend;

import android.util.Log;

import com.google.android.ytremote.C;
import com.google.android.ytremote.backend.logic.LoadService;
import com.google.android.ytremote.backend.logic.PairingCodeRetriever;
import com.google.android.ytremote.backend.logic.ScreenAvailabilityRetriever;
import com.google.android.ytremote.common.io.Http;
import com.google.android.ytremote.logic.AuthenticatedUserService;
import com.google.android.ytremote.model.PairingCode;
import com.google.android.ytremote.model.Screen;
import com.google.android.ytremote.model.ScreenId;
import com.google.android.ytremote.model.ScreenInfo;
import com.google.android.ytremote.util.Join;
import com.google.android.ytremote.util.Nullable;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The lounge's screen lookups: pairing codes to screens, screen ids to lounge tokens, availability,
 * share codes and the signed-in account's own screen. Blocking; call off the UI thread.
 */
public class LoungeService
    implements PairingCodeRetriever, ScreenAvailabilityRetriever, AuthenticatedScreenRetriever {

  private static final String LOG_TAG = LoungeService.class.getCanonicalName();

  /**
   * Base for every call; the call name is appended, so "get_screen" is posted to URL +
   * "get_screen".
   */
  private static final String URL =
      "http://" + C.browser_channel.lounge_server + "/api/lounge/pairing/";

  private final HttpClient client;
  private final AuthenticatedUserService authenticatedUserService;

  /** Screen ids to lounge tokens; never null, and leaves out the screens the lounge doesn't know. */
  private final LoadService<Collection<ScreenId>, Map<ScreenId, String>> screenTokenRetriever =
      new LoadService<Collection<ScreenId>, Map<ScreenId, String>>() {
        @Override
        public Map<ScreenId, String> load(Collection<ScreenId> screenIds) {
          // Entries are added as they are parsed and the map is returned after the catch. A
          // failure on the third screen of five therefore still yields the first two tokens; a
          // failure before any screen is read yields an empty map.
          Map<ScreenId, String> result = new HashMap<ScreenId, String>();
          try {
            JSONArray screens = screens("get_lounge_token_batch", "screen_ids", screenIds);
            for (int i = 0; i < screens.length(); i++) {
              JSONObject screen = screens.getJSONObject(i);
              // A screen id that appears twice in the answer keeps the token of its last entry.
              result.put(new ScreenId(screen.getString("screenId")),
                  screen.getString("loungeToken"));
            }
          } catch (Exception e) {
            Log.e(LOG_TAG, "Error loading lounge tokens", e);
          }
          return result;
        }
      };

  /** A pairing code to its screen; null for a code the lounge doesn't know. */
  private final LoadService<PairingCode, ScreenInfo> screenInfoRetriever =
      new LoadService<PairingCode, ScreenInfo>() {
        @Override
        public ScreenInfo load(PairingCode pairingCode) {
          try {
            // A 404 comes back as null, which is how an unknown pairing code becomes a null
            // ScreenInfo.
            String answer = post("get_screen", "pairing_code", pairingCode.toString());
            if (answer == null) {
              return null;
            }
            // accessType and loungeToken are required, so a missing one throws JSONException,
            // rethrown below. The name is optional: optString gives "" when it is absent.
            JSONObject screen = new JSONObject(answer).getJSONObject("screen");
            // The type is fixed for every screen found by code, and the creation date is the local
            // clock at lookup time rather than a value from the answer.
            ScreenInfo.Builder result = new ScreenInfo.Builder()
                .setType(Screen.Type.LEANBACK_CLOUD)
                .setAccessType(ScreenInfo.AccessType.fromString(screen.getString("accessType")))
                .setLoungeToken(screen.getString("loungeToken"))
                .setScreenName(screen.optString("name"))
                .setDateCreated(System.currentTimeMillis());
            // The screen id is optional in the answer; without it the builder is left with no id.
            if (screen.has("screenId")) {
              result.setScreenId(new ScreenId(screen.getString("screenId")));
            }
            return result.build();
          } catch (IOException e) {
            // Network errors and unreadable answers both reach the caller of load as unchecked
            // exceptions, unlike the batch loader above, which swallows them.
            throw new RuntimeException("Error loading the screen of a pairing code", e);
          } catch (JSONException e) {
            throw new RuntimeException("Error loading the screen of a pairing code", e);
          }
        }
      };

  public LoungeService(HttpClient client, AuthenticatedUserService authenticatedUserService) {
    this.client = client;
    this.authenticatedUserService = authenticatedUserService;
  }

  public LoadService<Collection<ScreenId>, Map<ScreenId, String>> getScreenTokenRetriever() {
    return screenTokenRetriever;
  }

  public LoadService<PairingCode, ScreenInfo> getScreenInfoRetriever() {
    return screenInfoRetriever;
  }

  @Override
  @Nullable
  public PairingCode retrievePairingCode(String loungeToken, ScreenInfo.AccessType accessType,
      String screenName) {
    try {
      String code = post("get_pairing_code", "lounge_token", loungeToken, "access_type",
          accessType.name(), "screen_name", screenName);
      // The answer body is the bare code, trimmed of surrounding whitespace such as a trailing
      // newline; a 404 gives null.
      return code == null ? null : new PairingCode(code.trim());
    } catch (IOException e) {
      Log.e(LOG_TAG, "Error retrieving a pairing code", e);
      return null;
    }
  }

  @Override
  public Map<String, Boolean> loadStatus(Collection<String> loungeTokens) {
    // A token absent from the answer is absent from the map rather than false. Only the status
    // "online" maps to true; any other status maps to false.
    Map<String, Boolean> result = new HashMap<String, Boolean>();
    try {
      JSONArray screens = screens("get_screen_availability", "lounge_token", loungeTokens);
      for (int i = 0; i < screens.length(); i++) {
        JSONObject screen = screens.getJSONObject(i);
        result.put(screen.getString("loungeToken"), "online".equals(screen.getString("status")));
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error loading screen availability", e);
    }
    return result;
  }

  @Override
  @Nullable
  public ScreenId retrieveForUser() {
    // Without credentials, no request is made.
    if (!authenticatedUserService.hasCredentials()) {
      return null;
    }
    HttpGet get = new HttpGet(URL + "get_screen_for_user");
    get.setHeader("Authorization",
        "GoogleLogin auth=" + authenticatedUserService.getCredentials().authToken);
    try {
      String answer = execute(get);
      // A 404 gives null. A 200 answer without screenId throws and is logged, so it also gives
      // null.
      return answer == null ? null : new ScreenId(new JSONObject(answer).getString("screenId"));
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error loading the account's screen", e);
      return null;
    }
  }

  /** Posts the values, comma-joined, as name; returns the answer's screens, none for no values. */
  private JSONArray screens(String call, String name, Collection<?> values)
      throws IOException, JSONException {
    // An empty collection sends no request and gives an empty array. Ids a and b are posted as
    // screen_ids=a,b.
    return values.isEmpty() ? new JSONArray()
        : new JSONObject(post(call, name, Join.join(",", values))).getJSONArray("screens");
  }

  /** Posts the form of name, value pairs; returns the answer, or null for 404. */
  private String post(String call, String... form) throws IOException {
    HttpPost post = new HttpPost(URL + call);
    List<NameValuePair> pairs = new ArrayList<NameValuePair>();
    // The varargs alternate name and value, so post("get_screen", "pairing_code", "123") builds
    // the single pair pairing_code=123.
    for (int i = 0; i < form.length; i += 2) {
      pairs.add(new BasicNameValuePair(form[i], form[i + 1]));
    }
    post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
    return execute(post);
  }

  private String execute(HttpUriRequest request) throws IOException {
    HttpResponse response = client.execute(request);
    try {
      int code = response.getStatusLine().getStatusCode();
      if (code == 404) {
        return null;
      } else if (code != 200) {
        throw new IOException("The lounge answered " + code + " to " + request.getURI());
      }
      return EntityUtils.toString(response.getEntity(), "UTF-8");
    } finally {
      // Runs on every path, including the 404 return and the thrown IOException, so every response
      // passes through releaseResponse.
      Http.releaseResponse(response);
    }
  }
}
