/*
 * Stand-in for the video service's stored data behind its hosts: the made-up videos, users with
 * their tokens, favorites, subscriptions and playlists, curated playlists, topics and tweets, read
 * from stubs/data/*.json, plus what clients changed since the start (created playlists, ratings).
 * The data parts (DataApi, LoungeData, SmallHosts) compute their answers from it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Catalog {

  /** Videos by id, in file order. */
  final Map<String, JSONObject> videos = new LinkedHashMap<String, JSONObject>();
  /** Users; a user without "username" is an account with no channel. */
  final List<JSONObject> users = new ArrayList<JSONObject>();
  /** Topics by id. */
  final Map<String, JSONObject> topics = new LinkedHashMap<String, JSONObject>();
  final List<JSONObject> curated = new ArrayList<JSONObject>();
  /** Tweets by author handle. */
  final JSONObject tweets;
  /** "username/videoId" to "like" or "dislike", as rated through the data API. */
  private final Map<String, String> ratings = new HashMap<String, String>();

  public Catalog(File folder) throws IOException {
    try {
      for (JSONObject video : objects(read(folder, "videos.json"))) {
        videos.put(video.getString("id"), video);
      }
      users.addAll(objects(read(folder, "users.json")));
      for (JSONObject topic : objects(read(folder, "topics.json"))) {
        topics.put(topic.getString("id"), topic);
      }
      curated.addAll(objects(read(folder, "curated_playlists.json")));
      tweets = new JSONObject(new String(Files.readAllBytes(new File(folder, "tweets.json").toPath()),
          StandardCharsets.UTF_8));
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }

  /** Loads the data from {@link StandInServer#DATA} and adds the data parts to the server. */
  public static Catalog addPartsTo(StandInServer server) throws IOException {
    Catalog catalog = new Catalog(StandInServer.DATA);
    server.add(new ContactList(catalog)).add(new DataApi(catalog)).add(new LoungeData(catalog))
        .add(new SmallHosts(catalog));
    return catalog;
  }

  /** The rating a user gave a video through the data API, or null. */
  public synchronized String rating(String username, String videoId) {
    return ratings.get(username + "/" + videoId);
  }

  synchronized void rate(String username, String videoId, String value) {
    ratings.put(username + "/" + videoId, value);
  }

  /** Likes and dislikes of a video: those in the data plus the ratings kept since the start. */
  synchronized int[] ratingCounts(String videoId) {
    int[] counts = new int[2];
    for (JSONObject user : users) {
      String rated = rating(user.optString("username"), videoId);
      if (rated == null && contains(user.optJSONArray("likes"), videoId)) {
        rated = "like";
      }
      if (rated != null) {
        counts["like".equals(rated) ? 0 : 1]++;
      }
    }
    return counts;
  }

  /** The user whose token the Authorization header carries (GoogleLogin auth= or Bearer), or null. */
  JSONObject userFor(HttpExchange exchange) {
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    if (header == null) {
      return null;
    }
    String token = header.replaceFirst("^(GoogleLogin auth=|Bearer )", "").trim();
    for (JSONObject user : users) {
      if (token.equals(user.optString("token"))) {
        return user;
      }
    }
    return null;
  }

  JSONObject userNamed(String username) {
    for (JSONObject user : users) {
      if (username.equals(user.optString("username", null))) {
        return user;
      }
    }
    return null;
  }

  List<JSONObject> videos(JSONArray ids) {
    List<JSONObject> result = new ArrayList<JSONObject>();
    for (int i = 0; ids != null && i < ids.length(); i++) {
      JSONObject video = videos.get(ids.optString(i));
      if (video != null) {
        result.add(video);
      }
    }
    return result;
  }

  /** Thumbnail URL of a video on the made-up image host, which answers a PNG for it. */
  static String thumbnail(String videoId, String size) {
    return "http://img.example.com/vi/" + videoId + "/" + size + ".jpg";
  }

  static String topicThumbnail(String topicId) {
    return "http://img.example.com/topic/" + topicId + ".png";
  }

  static boolean contains(JSONArray array, String value) {
    for (int i = 0; array != null && i < array.length(); i++) {
      if (value.equals(array.optString(i))) {
        return true;
      }
    }
    return false;
  }

  static List<JSONObject> objects(JSONArray array) {
    List<JSONObject> result = new ArrayList<JSONObject>();
    for (int i = 0; array != null && i < array.length(); i++) {
      result.add(array.optJSONObject(i));
    }
    return result;
  }

  /** Milliseconds of a yyyy-MM-ddTHH:mm:ss.SSSZ time in UTC. */
  static long millis(String time) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      return format.parse(time).getTime();
    } catch (ParseException e) {
      throw new IllegalArgumentException(time, e);
    }
  }

  static Map<String, String> query(HttpExchange exchange) {
    return form(exchange.getRequestURI().getRawQuery());
  }

  /** The fields of a query or form body, in order; a field that does not decode is kept as is. */
  static Map<String, String> form(String encoded) {
    Map<String, String> result = new LinkedHashMap<String, String>();
    if (encoded == null || encoded.length() == 0) {
      return result;
    }
    for (String pair : encoded.split("&")) {
      int eq = pair.indexOf('=');
      try {
        result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      } catch (IllegalArgumentException e) {
        result.put(pair, "");
      }
    }
    return result;
  }

  /** The non-empty items of a comma separated list, trimmed; none for null. */
  static List<String> list(String csv) {
    List<String> result = new ArrayList<String>();
    if (csv != null) {
      for (String item : csv.split(",")) {
        if (item.trim().length() > 0) {
          result.add(item.trim());
        }
      }
    }
    return result;
  }

  static String body(HttpExchange exchange) throws IOException {
    return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  private static JSONArray read(File folder, String name) throws IOException, JSONException {
    return new JSONArray(new String(Files.readAllBytes(new File(folder, name).toPath()),
        StandardCharsets.UTF_8));
  }
}
