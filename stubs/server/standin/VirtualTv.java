/*
 * Stand-in for a TV running the video service's lounge screen. It has a screen id, a lounge token
 * and a pairing code, joins the stand-in Lounge, applies the remotes' commands to its play state
 * and answers with the screen-to-remote messages, every answer computed from that state. It plays
 * nothing: the position moves only when a remote sets it.
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VirtualTv {

  /** Player states, as STATE_CHANGED reports them. */
  public static final int STOPPED = 0;
  public static final int PLAYING = 1;
  public static final int PAUSED = 2;

  /** The device type the lounge lists this TV under. */
  static final String DEVICE_TYPE = "LOUNGE_SCREEN";

  private final String screenId;
  private final String loungeToken;
  private final String pairingCode;
  private final String name;

  private Lounge lounge;
  private boolean online;
  private volatile boolean responding = true;

  private final List<String> playlist = new ArrayList<String>();
  private String videoId;
  private int position;
  private int state = STOPPED;
  private int volume = 100;
  private String qrCodeUrl;
  private boolean partyMode;
  private final Map<Lounge.Remote, String> usernames = new LinkedHashMap<Lounge.Remote, String>();

  public VirtualTv(String screenId, String loungeToken, String pairingCode, String name) {
    this.screenId = screenId;
    this.loungeToken = loungeToken;
    this.pairingCode = pairingCode;
    this.name = name;
  }

  public String screenId() {
    return screenId;
  }

  public String loungeToken() {
    return loungeToken;
  }

  /** The code as the TV shows it, digits only. */
  public String pairingCode() {
    return pairingCode;
  }

  public String name() {
    return name;
  }

  public synchronized boolean isOnline() {
    return online;
  }

  public synchronized List<String> playlist() {
    return new ArrayList<String>(playlist);
  }

  /** The current video, or null. */
  public synchronized String videoId() {
    return videoId;
  }

  /** The position in seconds. */
  public synchronized int position() {
    return position;
  }

  /** STOPPED, PLAYING or PAUSED. */
  public synchronized int state() {
    return state;
  }

  public synchronized int volume() {
    return volume;
  }

  /** The QR code image URL shown, or null when none is shown. */
  public synchronized String qrCodeUrl() {
    return qrCodeUrl;
  }

  public synchronized boolean isPartyMode() {
    return partyMode;
  }

  /** The user names the remotes in the lounge gave, in order of arrival. */
  public synchronized List<String> usernames() {
    return new ArrayList<String>(usernames.values());
  }

  /** A TV that does not respond takes no messages and acknowledges none. */
  public void setResponding(boolean responding) {
    this.responding = responding;
  }

  synchronized void setLounge(Lounge lounge) {
    this.lounge = lounge;
  }

  /** Turns the TV on: it joins its lounge and tells the remotes there. */
  public synchronized void join() {
    online = true;
    lounge.sendAll(loungeToken, "SCREEN_CONNECTED", new JSONObject());
  }

  /** Turns the TV off: it tells the remotes what it was playing and leaves its lounge. */
  public synchronized void leave() {
    online = false;
    lounge.sendAll(loungeToken, "SCREEN_DISCONNECTED", nowPlaying());
  }

  /** Someone at the TV starts a video there, as a remote's SET_VIDEO would. */
  public synchronized void play(String videoId) {
    apply(null, "SET_VIDEO", Collections.singletonMap("videoId", videoId));
  }

  synchronized void onRemoteJoined(Lounge.Remote remote) {
    if (!online) {
      return;
    }
    lounge.send(remote, "SCREEN_CONNECTED", new JSONObject());
    if (videoId != null) {
      lounge.send(remote, "NOW_PLAYING_PLAYLIST", nowPlayingPlaylist());
    }
  }

  synchronized void onRemoteLeft(Lounge.Remote remote) {
    usernames.remove(remote);
  }

  /** Takes one message from a remote: acknowledges it, then applies it. */
  synchronized void onMessage(Lounge.Remote from, int mapId, String method, Map<String, String> p) {
    if (!responding) {
      return;
    }
    lounge.ack(from, mapId, "OK");
    try {
      apply(from, method, p);
    } catch (IllegalArgumentException e) {
      error(from, "BAD_REQUEST", method, null);
    }
  }

  private void apply(Lounge.Remote from, String method, Map<String, String> p) {
    switch (method) {
      case "SET_PLAYLIST":
        playlist.clear();
        playlist.addAll(Catalog.list(p.get("videoIds")));
        videoId = p.containsKey("videoId") ? p.get("videoId")
            : playlist.isEmpty() ? null : playlist.get(0);
        check(videoId != null);
        if (!playlist.contains(videoId)) {
          playlist.add(0, videoId);
        }
        position = number(p, "currentTime", 0);
        state = PLAYING;
        lounge.sendAll(loungeToken, "NOW_PLAYING_PLAYLIST", nowPlayingPlaylist());
        stateChanged();
        break;
      case "SET_VIDEO":
        videoId = required(p, "videoId");
        if (!playlist.contains(videoId)) {
          playlist.add(videoId);
          playlistModified();
        }
        position = number(p, "currentTime", 0);
        state = PLAYING;
        lounge.sendAll(loungeToken, "NOW_PLAYING", nowPlaying());
        stateChanged();
        break;
      case "PLAY":
      case "PAUSE":
        check(videoId != null);
        state = method.equals("PLAY") ? PLAYING : PAUSED;
        stateChanged();
        break;
      case "STOP":
        state = STOPPED;
        stateChanged();
        break;
      case "NEXT":
      case "PREV":
        int index = playlist.indexOf(videoId) + (method.equals("NEXT") ? 1 : -1);
        check(videoId != null && index >= 0 && index < playlist.size());
        videoId = playlist.get(index);
        position = 0;
        lounge.sendAll(loungeToken, "NOW_PLAYING", nowPlaying());
        break;
      case "SEEK_TO":
        check(videoId != null);
        position = number(p, "newTime", -1);
        check(position >= 0);
        lounge.sendAll(loungeToken, "NOW_PLAYING", nowPlaying());
        break;
      case "SET_VOLUME":
        volume = Math.max(0, Math.min(100, number(p, "volume", -1)));
        break;
      case "GET_NOW_PLAYING":
        lounge.send(from, "NOW_PLAYING", nowPlaying());
        break;
      case "ADD_VIDEO":
      case "INSERT_VIDEO":
        String added = required(p, "videoId");
        playlist.remove(added);
        playlist.add(method.equals("ADD_VIDEO") || videoId == null
            ? playlist.size() : playlist.indexOf(videoId) + 1, added);
        playlistModified();
        break;
      case "ADD_VIDEOS":
        for (String id : Catalog.list(required(p, "videoIds"))) {
          if (!playlist.contains(id)) {
            playlist.add(id);
          }
        }
        playlistModified();
        break;
      case "REMOVE_VIDEO":
        String removed = required(p, "videoId");
        int at = playlist.indexOf(removed);
        check(at >= 0);
        playlist.remove(at);
        if (removed.equals(videoId)) {
          videoId = at < playlist.size() ? playlist.get(at) : null;
          position = 0;
          if (videoId == null) {
            state = STOPPED;
            stateChanged();
          }
          lounge.sendAll(loungeToken, "NOW_PLAYING", nowPlaying());
        }
        playlistModified();
        break;
      case "MOVE_VIDEO":
        String moved = required(p, "videoId");
        int from0 = playlist.indexOf(moved);
        check(from0 >= 0);
        playlist.remove(from0);
        playlist.add(Math.max(0, Math.min(playlist.size(), from0 + number(p, "delta", 0))), moved);
        playlistModified();
        break;
      case "UPDATE_PLAYLIST":
        playlist.clear();
        playlist.addAll(Catalog.list(p.get("videoIds")));
        playlistModified();
        break;
      case "CLEAR_PLAYLIST":
        playlist.clear();
        videoId = null;
        position = 0;
        state = STOPPED;
        playlistModified();
        stateChanged();
        break;
      case "SHOW_QR_CODE":
        qrCodeUrl = required(p, "url");
        break;
      case "HIDE_QR_CODE":
        qrCodeUrl = null;
        break;
      case "UPDATE_USERNAME":
        usernames.put(from, required(p, "username"));
        break;
      case "INIT_PARTY_MODE":
        partyMode = true;
        playlist.clear();
        try {
          org.json.JSONArray videos = new org.json.JSONArray(required(p, "videos"));
          for (int i = 0; i < videos.length(); i++) {
            playlist.add(new JSONObject(videos.getString(i)).getString("video_id"));
          }
        } catch (JSONException e) {
          throw new IllegalArgumentException(e);
        }
        videoId = p.containsKey("current_video") ? p.get("current_video")
            : playlist.isEmpty() ? null : playlist.get(0);
        position = number(p, "current_time", 0);
        playlistModified();
        invite(from, method, p);
        break;
      case "SEND_PARTY_INVITE":
        if (checkParty(from, method)) {
          invite(from, method, p);
        }
        break;
      case "USER_DECLINED_PARTY":
        checkParty(from, method);
        break;
      case "USER_LEFT_PARTY":
        if (checkParty(from, method)) {
          usernames.remove(from);
        }
        break;
      case "END_PARTY_MODE":
        if (checkParty(from, method)) {
          partyMode = false;
          lounge.sendAll(loungeToken, "END_PARTY_MODE", new JSONObject());
        }
        break;
      case "PARTY_GET_LOUNGE_STATUS":
        if (checkParty(from, method)) {
          lounge.sendLoungeStatus(from);
        }
        break;
      default:
        throw new IllegalArgumentException(method);
    }
  }

  private boolean checkParty(Lounge.Remote from, String method) {
    if (!partyMode) {
      error(from, "NOT_IN_PARTY_MODE", method, null);
    }
    return partyMode;
  }

  /** Invites the usernames: one who is online gets the invitation, any other is not found. */
  private void invite(Lounge.Remote from, String method, Map<String, String> p) {
    for (String user : Catalog.list(required(p, "usernames").replaceAll("[\\[\\]\"]", ""))) {
      if (!lounge.isOnline(user)) {
        error(from, "LOUNGE_NOT_FOUND", method, user);
      }
    }
  }

  private void error(Lounge.Remote to, String code, String method, String username) {
    JSONObject params = new JSONObject();
    put(params, "errorCode", code);
    put(params, "originalMethod", method);
    put(params, "username", username);
    lounge.send(to, "REMOTE_CALL_ERROR", params);
  }

  private void stateChanged() {
    JSONObject params = new JSONObject();
    put(params, "state", state);
    lounge.sendAll(loungeToken, "STATE_CHANGED", params);
  }

  private void playlistModified() {
    JSONObject params = new JSONObject();
    put(params, "videoIds", String.join(",", playlist));
    put(params, "videoId", videoId);
    lounge.sendAll(loungeToken, "PLAYLIST_MODIFIED", params);
  }

  private JSONObject nowPlaying() {
    JSONObject params = new JSONObject();
    put(params, "video_id", videoId);
    put(params, "current_time", videoId == null ? null : (Object) position);
    return params;
  }

  private JSONObject nowPlayingPlaylist() {
    JSONObject params = nowPlaying();
    put(params, "video_ids", String.join(",", playlist));
    return params;
  }

  private static void put(JSONObject object, String key, Object value) {
    try {
      object.putOpt(key, value);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void check(boolean condition) {
    if (!condition) {
      throw new IllegalArgumentException();
    }
  }

  private static String required(Map<String, String> p, String key) {
    String value = p.get(key);
    check(value != null && value.length() > 0);
    return value;
  }

  /** The parameter as a whole number (decimals are cut); absent gives the default. */
  private static int number(Map<String, String> p, String key, int absent) {
    String value = p.get(key);
    return value == null ? absent : (int) Double.parseDouble(value);
  }
}
