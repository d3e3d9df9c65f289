/*
 * Stand-in for the video service's data API (Atom v2 feeds under /feeds/api/ on its data host):
 * search, related, uploads, the signed-in user's feeds, profile, playlists (list, create, add
 * videos), playlist feeds, one video, and ratings. Answers are Atom XML in the shape the app's SAX
 * handlers read (qName matching: yt:, media:, gd:, openSearch: prefixes, unprefixed Atom
 * elements), computed from the Catalog and from earlier requests.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataApi implements StandInServer.Part {

  private static final String PREFIX = "/feeds/api/";
  private static final String NAMESPACES = " xmlns='http://www.w3.org/2005/Atom'"
      + " xmlns:media='http://search.yahoo.com/mrss/'"
      + " xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/'"
      + " xmlns:gd='http://schemas.google.com/g/2005'"
      + " xmlns:yt='urn:data-api:schemas:2007'"
      + " xmlns:app='http://www.w3.org/2007/app'";
  private static final Pattern THUMBNAIL_NAME = Pattern.compile("yt:name='(\\w+)'");

  private final Catalog catalog;
  private int playlistCount;

  public DataApi(Catalog catalog) {
    this.catalog = catalog;
  }

  @Override
  public boolean handle(HttpExchange exchange, String host, String path) throws IOException {
    if (!path.startsWith(PREFIX)) {
      return false;
    }
    String[] p = path.substring(PREFIX.length()).split("/");
    Map<String, String> query = Catalog.query(exchange);
    boolean post = "POST".equals(exchange.getRequestMethod());
    try {
      if (p[0].equals("videos") && p.length == 1) {
        feed(exchange, query, "Search", search(query.get("q")));
      } else if (p[0].equals("videos") && p.length == 2) {
        JSONObject video = catalog.videos.get(p[1]);
        if (video == null) {
          StandInServer.send(exchange, 404, "text/plain", "Video not found");
        } else {
          StandInServer.send(exchange, 200, "application/atom+xml",
              "<?xml version='1.0' encoding='UTF-8'?>" + entry(video, thumbnailSize(query), true));
        }
      } else if (p[0].equals("videos") && p.length == 3 && p[2].equals("related")) {
        feed(exchange, query, "Related videos", related(p[1]));
      } else if (p[0].equals("videos") && p.length == 3 && p[2].equals("ratings") && post) {
        rate(exchange, p[1]);
      } else if (p[0].equals("playlists") && p.length >= 2) {
        playlist(exchange, query, p[1], post);
      } else if (p[0].equals("users") && p.length >= 2) {
        users(exchange, query, host, p, post);
      } else {
        StandInServer.send(exchange, 404, "text/plain", "Not found");
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return true;
  }

  private void users(HttpExchange exchange, Map<String, String> query, String host, String[] p,
      boolean post) throws IOException, JSONException {
    JSONObject user;
    if (p[1].equals("default")) {
      user = catalog.userFor(exchange);
      if (user == null) {
        StandInServer.send(exchange, 401, "text/plain", "Token invalid");
        return;
      }
      if (!user.has("username")) {
        StandInServer.send(exchange, 401, "application/xml",
            "<errors><error><code>NoLinkedAccount</code></error></errors>");
        return;
      }
    } else {
      user = catalog.userNamed(p[1]);
    }
    String feed = p.length > 2 ? p[2] : "";
    if (feed.equals("uploads")) {
      feed(exchange, query, "Uploads by " + p[1], uploads(Collections.singleton(p[1])));
    } else if (user == null) {
      StandInServer.send(exchange, 404, "text/plain", "User not found");
    } else if (feed.isEmpty()) {
      profile(exchange, user);
    } else if (feed.equals("newsubscriptionvideos")) {
      feed(exchange, query, "New subscription videos",
          uploads(strings(user.optJSONArray("subscriptions"))));
    } else if (feed.equals("recommendations")) {
      feed(exchange, query, "Recommendations", recommendations(user));
    } else if (feed.equals("playlists") && post) {
      createPlaylist(exchange, user, host);
    } else if (feed.equals("playlists")) {
      playlists(exchange, query, user, host);
    } else {
      StandInServer.send(exchange, 404, "text/plain", "Not found");
    }
  }

  private List<JSONObject> search(String q) {
    List<JSONObject> result = new ArrayList<JSONObject>();
    // Only title words are matched, each as a substring, and videos that have a state are left
    // out; the real data API search also looks at other fields, such as descriptions and keywords.
    String[] words = q == null ? new String[0] : q.toLowerCase(Locale.US).trim().split("\\s+");
    for (JSONObject video : catalog.videos.values()) {
      String title = video.optString("title").toLowerCase(Locale.US);
      boolean matches = !video.has("state");
      for (String word : words) {
        matches &= title.contains(word);
      }
      if (matches) {
        result.add(video);
      }
    }
    return result;
  }

  /** Videos sharing a topic or the uploader with the given one. */
  private List<JSONObject> related(String videoId) {
    JSONObject video = catalog.videos.get(videoId);
    List<JSONObject> result = new ArrayList<JSONObject>();
    if (video == null) {
      return result;
    }
    Set<String> topics = strings(video.optJSONArray("topics"));
    for (JSONObject other : catalog.videos.values()) {
      if (other == video || other.has("state")) {
        continue;
      }
      boolean related = other.optString("author").equals(video.optString("author"));
      for (String topic : strings(other.optJSONArray("topics"))) {
        related |= topics.contains(topic);
      }
      if (related) {
        result.add(other);
      }
    }
    return result;
  }

  /** Uploads of the given authors, newest first. */
  private List<JSONObject> uploads(Set<String> authors) {
    List<JSONObject> result = new ArrayList<JSONObject>();
    for (JSONObject video : catalog.videos.values()) {
      if (authors.contains(video.optString("author")) && !video.has("state")) {
        result.add(video);
      }
    }
    Collections.sort(result, (a, b) -> b.optString("uploaded").compareTo(a.optString("uploaded")));
    return result;
  }

  /** Videos related to the user's favorites that are not favorites already. */
  private List<JSONObject> recommendations(JSONObject user) {
    Set<JSONObject> result = new LinkedHashSet<JSONObject>();
    JSONArray favorites = user.optJSONArray("favorites");
    for (String favorite : strings(favorites)) {
      for (JSONObject video : related(favorite)) {
        if (!Catalog.contains(favorites, video.optString("id"))) {
          result.add(video);
        }
      }
    }
    return new ArrayList<JSONObject>(result);
  }

  private void profile(HttpExchange exchange, JSONObject user) throws IOException {
    String xml = "<?xml version='1.0' encoding='UTF-8'?><entry" + NAMESPACES + ">"
        + "<gd:feedLink rel='urn:data-api:schemas:2007#user.favorites' countHint='"
        + strings(user.optJSONArray("favorites")).size() + "'/>"
        + "<gd:feedLink rel='urn:data-api:schemas:2007#user.subscriptions' countHint='"
        + strings(user.optJSONArray("subscriptions")).size() + "'/>"
        + "<yt:username>" + esc(user.optString("username")) + "</yt:username></entry>";
    StandInServer.send(exchange, 200, "application/atom+xml", xml);
  }

  private void playlists(HttpExchange exchange, Map<String, String> query, JSONObject user,
      String host) throws IOException {
    StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed")
        .append(NAMESPACES).append("><title>Playlists of ").append(esc(user.optString("username")))
        .append("</title>");
    List<JSONObject> playlists;
    synchronized (user) {
      playlists = Catalog.objects(user.optJSONArray("playlists"));
    }
    List<JSONObject> page = page(playlists, query, xml);
    for (JSONObject playlist : page) {
      List<JSONObject> videos = catalog.videos(playlist.optJSONArray("videos"));
      xml.append("<entry><title>").append(esc(playlist.optString("title"))).append("</title>")
          .append("<published>").append(playlist.optString("published")).append("</published>")
          .append("<content type='application/atom+xml;type=feed' src='https://").append(host)
          .append(PREFIX).append("playlists/").append(playlist.optString("id")).append("'/>")
          .append("<yt:countHint>").append(videos.size()).append("</yt:countHint>")
          .append("<media:group>");
      if (!videos.isEmpty()) {
        String size = thumbnailSize(query);
        xml.append("<media:thumbnail url='")
            .append(Catalog.thumbnail(videos.get(0).optString("id"), size))
            .append("' yt:name='").append(size).append("'/>");
      }
      xml.append("</media:group><yt:playlistId>").append(playlist.optString("id"))
          .append("</yt:playlistId></entry>");
    }
    StandInServer.send(exchange, 200, "application/atom+xml", xml.append("</feed>").toString());
  }

  /** Creates a playlist from the entry body; a taken name is refused with 400. */
  private void createPlaylist(HttpExchange exchange, JSONObject user, String host)
      throws IOException, JSONException {
    Matcher title = Pattern.compile("<title[^>]*>([^<]*)</title>").matcher(Catalog.body(exchange));
    if (!title.find() || title.group(1).trim().isEmpty()) {
      StandInServer.send(exchange, 400, "text/plain", "Playlist title required");
      return;
    }
    String name = unescape(title.group(1));
    JSONObject playlist;
    synchronized (user) {
      for (JSONObject existing : Catalog.objects(user.optJSONArray("playlists"))) {
        if (existing.optString("title").equals(name)) {
          StandInServer.send(exchange, 400, "application/xml",
              "<errors><error><code>DuplicatePlaylist</code>"
              + "<internalReason>Playlist already exists</internalReason></error></errors>");
          return;
        }
      }
      // Every created playlist gets the same fixed published time, unlike the real data API, which
      // records when the playlist was created.
      playlist = new JSONObject().put("id", String.format("PLnew%07d", ++playlistCount))
          .put("title", name).put("published", "2011-12-01T12:00:00.000Z")
          .put("videos", new JSONArray());
      if (!user.has("playlists")) {
        user.put("playlists", new JSONArray());
      }
      user.getJSONArray("playlists").put(playlist);
    }
    StandInServer.send(exchange, 201, "application/atom+xml",
        "<?xml version='1.0' encoding='UTF-8'?><entry" + NAMESPACES + "><title>" + esc(name)
        + "</title><content type='application/atom+xml;type=feed' src='https://" + host + PREFIX
        + "playlists/" + playlist.getString("id") + "'/><yt:playlistId>"
        + playlist.getString("id") + "</yt:playlistId></entry>");
  }

  /** GET a playlist feed (a user's or a curated one); POST adds the entries' video ids. */
  private void playlist(HttpExchange exchange, Map<String, String> query, String id, boolean post)
      throws IOException {
    JSONObject playlist = null;
    JSONObject owner = null;
    for (JSONObject user : catalog.users) {
      for (JSONObject candidate : Catalog.objects(user.optJSONArray("playlists"))) {
        if (candidate.optString("id").equals(id)) {
          playlist = candidate;
          owner = user;
        }
      }
    }
    for (JSONObject candidate : catalog.curated) {
      if (candidate.optString("id").equals(id)) {
        playlist = candidate;
      }
    }
    if (playlist == null) {
      StandInServer.send(exchange, 404, "text/plain", "Playlist not found");
    } else if (!post) {
      List<JSONObject> videos;
      synchronized (owner == null ? playlist : owner) {
        videos = catalog.videos(playlist.optJSONArray("videos"));
      }
      feed(exchange, query, playlist.optString("title"), videos);
    } else if (owner == null || owner != catalog.userFor(exchange)) {
      StandInServer.send(exchange, 403, "text/plain", "Not the playlist's owner");
    } else {
      Matcher ids = Pattern.compile("<id>([^<]*)</id>").matcher(Catalog.body(exchange));
      int added = 0;
      synchronized (owner) {
        while (ids.find()) {
          if (catalog.videos.containsKey(ids.group(1).trim())) {
            playlist.optJSONArray("videos").put(ids.group(1).trim());
            added++;
          }
        }
      }
      StandInServer.send(exchange, added > 0 ? 201 : 400, "text/plain", "Added " + added);
    }
  }

  private void rate(HttpExchange exchange, String videoId) throws IOException {
    JSONObject user = catalog.userFor(exchange);
    Matcher value = Pattern.compile("value=[\"'](like|dislike)[\"']").matcher(Catalog.body(exchange));
    if (user == null || !user.has("username")) {
      StandInServer.send(exchange, 401, "text/plain", "Token invalid");
    } else if (!catalog.videos.containsKey(videoId)) {
      StandInServer.send(exchange, 404, "text/plain", "Video not found");
    } else if (!value.find()) {
      StandInServer.send(exchange, 400, "text/plain", "Rating value required");
    } else {
      catalog.rate(user.optString("username"), videoId, value.group(1));
      StandInServer.send(exchange, 201, "text/plain", "Rated");
    }
  }

  /** Writes a feed of the requested page of the videos, after start-index and max-results. */
  private void feed(HttpExchange exchange, Map<String, String> query, String title,
      List<JSONObject> videos) throws IOException {
    StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed")
        .append(NAMESPACES).append("><title>").append(esc(title)).append("</title>");
    String size = thumbnailSize(query);
    for (JSONObject video : page(videos, query, xml)) {
      xml.append(entry(video, size, false));
    }
    StandInServer.send(exchange, 200, "application/atom+xml", xml.append("</feed>").toString());
  }

  private static List<JSONObject> page(List<JSONObject> all, Map<String, String> query,
      StringBuilder xml) {
    int start = Math.max(1, parse(query.get("start-index"), 1));
    // max-results has no upper limit here; the real data API refuses values above 50.
    int max = Math.max(0, parse(query.get("max-results"), 25));
    xml.append("<openSearch:totalResults>").append(all.size()).append("</openSearch:totalResults>")
        .append("<openSearch:startIndex>").append(start).append("</openSearch:startIndex>")
        .append("<openSearch:itemsPerPage>").append(max).append("</openSearch:itemsPerPage>");
    int from = Math.min(all.size(), start - 1);
    return all.subList(from, Math.min(all.size(), from + max));
  }

  private String entry(JSONObject video, String size, boolean namespaces) {
    String id = video.optString("id");
    StringBuilder xml = new StringBuilder("<entry").append(namespaces ? NAMESPACES : "")
        .append("><title>").append(esc(video.optString("title"))).append("</title>");
    if (video.has("state")) {
      xml.append("<app:control><yt:state name='").append(video.optString("state"))
          .append("'/></app:control>");
    }
    xml.append("<media:group><media:credit role='uploader'>").append(esc(video.optString("author")))
        .append("</media:credit>");
    JSONObject restriction = video.optJSONObject("restriction");
    if (restriction != null) {
      xml.append("<media:restriction type='country' relationship='")
          .append(restriction.optString("relationship")).append("'>")
          .append(restriction.optString("countries")).append("</media:restriction>");
    }
    xml.append("<media:thumbnail url='").append(Catalog.thumbnail(id, size)).append("' yt:name='")
        .append(size).append("'/>");
    JSONArray formats = video.optJSONArray("formats");
    for (int i = 0; formats != null && i < formats.length(); i++) {
      xml.append("<media:content url='http://media.example.com/videoplayback/").append(id)
          .append("/").append(formats.optInt(i)).append("' yt:format='").append(formats.optInt(i))
          .append("'/>");
    }
    if (video.has("duration")) {
      xml.append("<yt:duration seconds='").append(video.optInt("duration")).append("'/>");
    }
    xml.append("<yt:uploaded>").append(video.optString("uploaded")).append("</yt:uploaded>")
        .append("<yt:videoid>").append(id).append("</yt:videoid></media:group>");
    int[] ratings = catalog.ratingCounts(id);
    xml.append("<yt:rating numDislikes='").append(ratings[1]).append("' numLikes='")
        .append(ratings[0]).append("'/>")
        .append("<yt:statistics viewCount='").append(video.optLong("views")).append("'/>")
        .append("<yt:accessControl action='autoPlay' permission='allowed'/></entry>");
    return xml.toString();
  }

  /** The thumbnail size a partial field list asks for (yt:name='hqdefault'), else default. */
  private static String thumbnailSize(Map<String, String> query) {
    Matcher matcher = THUMBNAIL_NAME.matcher(String.valueOf(query.get("fields")));
    return matcher.find() ? matcher.group(1) : "default";
  }

  private static Set<String> strings(JSONArray array) {
    Set<String> result = new LinkedHashSet<String>();
    for (int i = 0; array != null && i < array.length(); i++) {
      result.add(array.optString(i));
    }
    return result;
  }

  private static int parse(String value, int fallback) {
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  static String esc(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("'", "&apos;").replace("\"", "&quot;");
  }

  private static String unescape(String text) {
    return text.replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'")
        .replace("&quot;", "\"").replace("&amp;", "&");
  }
}
