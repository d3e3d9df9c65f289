/*
 * Stand-in for the lounge data endpoints on the video service's www host (/api/lounge/data/):
 * videotopics (the topics of a video), topic (one topic with its type section, related videos,
 * news, links and tweets) and curated_playlists. The JSON is built from the Catalog's topics:
 * every key of a topic beyond the common ones is its type section (movie, actor, album, ...) and is
 * passed on with each {"ref": topicId, ...} expanded into that topic's snippet.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LoungeData implements StandInServer.Part {

  private static final String PREFIX = "/api/lounge/data/";
  /** Keys of a topic in the data that are not passed on as a type section. */
  private static final List<String> COMMON =
      Arrays.asList("id", "name", "type", "description", "links", "news", "twitter", "theater");
  /** Keys a movie or show snippet takes over from the referenced topic's section. */
  private static final List<String> SNIPPET_EXTRAS =
      Arrays.asList("genres", "releaseYear", "rating", "rt");

  private final Catalog catalog;

  public LoungeData(Catalog catalog) {
    this.catalog = catalog;
  }

  @Override
  public boolean handle(HttpExchange exchange, String host, String path) throws IOException {
    if (!path.startsWith(PREFIX)) {
      return false;
    }
    Map<String, String> query = Catalog.query(exchange);
    String id = query.get(path.endsWith("/videotopics") ? "videoid" : "topicid");
    if ((path.endsWith("/videotopics") || path.endsWith("/topic")) && (id == null || id.isEmpty())) {
      StandInServer.send(exchange, 400, "text/plain", "Missing id");
      return true;
    }
    JSONObject answer = new JSONObject();
    try {
      switch (path.substring(PREFIX.length())) {
        case "videotopics":
          JSONObject video = catalog.videos.get(id);
          if (video == null) {
            answer.put("error", "Unknown video");
          } else {
            JSONArray entities = new JSONArray();
            JSONArray ids = video.optJSONArray("topics");
            for (int i = 0; ids != null && i < ids.length(); i++) {
              entities.put(snippet(ids.getString(i)));
            }
            answer.put("entities", entities);
          }
          break;
        case "topic":
          JSONObject topic = catalog.topics.get(id);
          if (topic == null) {
            answer.put("error", "Unknown topic");
          } else {
            answer.put("entity", entity(topic));
          }
          break;
        case "curated_playlists":
          JSONArray playlists = new JSONArray();
          for (JSONObject playlist : catalog.curated) {
            playlists.put(new JSONObject().put("id", playlist.getString("id"))
                .put("title", playlist.getString("title")));
          }
          answer.put("playlists", playlists);
          break;
        default:
          return false;
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    StandInServer.send(exchange, 200, "application/json", answer.toString());
    return true;
  }

  private JSONObject entity(JSONObject topic) throws JSONException {
    String id = topic.getString("id");
    JSONObject entity = new JSONObject().put("id", id).put("name", topic.getString("name"))
        .put("type", topic.getString("type"))
        .put("thumbnail", new JSONObject().put("url", Catalog.topicThumbnail(id))
            .put("attributionText", "Example Images").put("attributionUrl", "http://img.example.com/"));
    if (topic.has("description")) {
      entity.put("description", topic.getString("description"));
    }
    JSONArray related = new JSONArray();
    for (JSONObject video : catalog.videos.values()) {
      if (Catalog.contains(video.optJSONArray("topics"), id)) {
        related.put(video.getString("id"));
      }
    }
    entity.put("relatedVideos", related);
    JSONArray news = new JSONArray();
    for (JSONObject item : Catalog.objects(topic.optJSONArray("news"))) {
      news.put(new JSONObject(item.toString()).put("updated", Catalog.millis(item.getString("updated"))));
    }
    entity.put("news", news);
    JSONObject links = topic.has("links")
        ? new JSONObject(topic.getJSONObject("links").toString()) : new JSONObject();
    if (topic.has("twitter")) {
      String handle = topic.getString("twitter");
      JSONArray tweets = new JSONArray();
      for (JSONObject tweet : Catalog.objects(catalog.tweets.optJSONArray(handle))) {
        tweets.put(new JSONObject().put("text", tweet.getString("text"))
            .put("date", Catalog.millis(tweet.getString("created"))));
      }
      links.put("twitter", new JSONObject().put("author", handle)
          .put("thumbnail", SmallHosts.profileImage(handle)).put("tweets", tweets));
    }
    entity.put("links", links);
    if (topic.has("theater")) {
      entity.put("theater", topic.get("theater"));
    }
    for (Iterator<String> keys = topic.keys(); keys.hasNext(); ) {
      String key = keys.next();
      if (!COMMON.contains(key)) {
        entity.put(key, expand(topic.get(key)));
      }
    }
    return entity;
  }

  /** A copy of the value with every {"ref": id, ...} replaced by id's snippet plus the rest. */
  private Object expand(Object value) throws JSONException {
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      JSONArray copy = new JSONArray();
      for (int i = 0; i < array.length(); i++) {
        copy.put(expand(array.get(i)));
      }
      return copy;
    }
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      JSONObject copy = object.has("ref") ? snippet(object.getString("ref")) : new JSONObject();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        if (!key.equals("ref")) {
          copy.put(key, expand(object.get(key)));
        }
      }
      if (copy.has("videoId")) {
        copy.put("thumbnail", Catalog.thumbnail(copy.getString("videoId"), "default"));
      }
      return copy;
    }
    return value;
  }

  /** {id, name, type, thumbnail, description} of a topic, with the extras of movies and shows. */
  private JSONObject snippet(String id) throws JSONException {
    JSONObject topic = catalog.topics.get(id);
    JSONObject snippet = new JSONObject().put("id", id).put("name", topic.getString("name"))
        .put("type", topic.getString("type")).put("thumbnail", Catalog.topicThumbnail(id));
    if (topic.has("description")) {
      snippet.put("description", topic.getString("description"));
    }
    for (Iterator<String> keys = topic.keys(); keys.hasNext(); ) {
      JSONObject section = topic.optJSONObject(keys.next());
      for (String extra : SNIPPET_EXTRAS) {
        if (section != null && section.has(extra)) {
          snippet.put(extra, section.get(extra));
        }
      }
    }
    return snippet;
  }
}
