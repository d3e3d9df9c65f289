/*
 * Fetches topic data over HTTP GET and turns the JSON replies into model objects. loadTopicById
 * reads the "entity" object, and extractTopicData builds a base Topic from it; then, by the parsed
 * type, it hands that topic to a decorate method that wraps it in a richer subclass.
 * loadVideoTopics reads the "entities" array into TopicSnippets. The many small extract and parse
 * helpers each read one optional key and return null or an empty list when it is absent. Failures
 * inside a request or parse are logged and become null results for the caller. The only shared
 * state is the HTTP client held in a final field.
 */
package com.google.android.ytremote.backend.station;

import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.ytremote.backend.logic.DetoursService;
import com.google.android.ytremote.common.io.Http;
import com.google.android.ytremote.common.net.HttpUtil;
import com.google.android.ytremote.model.NewsItem;
import com.google.android.ytremote.model.TopicId;
import com.google.android.ytremote.model.Tweet;
import com.google.android.ytremote.model.Username;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.model.topic.Actor;
import com.google.android.ytremote.model.topic.Album;
import com.google.android.ytremote.model.topic.Artist;
import com.google.android.ytremote.model.topic.Band;
import com.google.android.ytremote.model.topic.Director;
import com.google.android.ytremote.model.topic.FilmingLocationSnippet;
import com.google.android.ytremote.model.topic.Movie;
import com.google.android.ytremote.model.topic.MovieAward;
import com.google.android.ytremote.model.topic.MovieGenre;
import com.google.android.ytremote.model.topic.MovieRating;
import com.google.android.ytremote.model.topic.MovieSnippet;
import com.google.android.ytremote.model.topic.RoleSnippet;
import com.google.android.ytremote.model.topic.RottenTomato;
import com.google.android.ytremote.model.topic.Showtime;
import com.google.android.ytremote.model.topic.Showtime.Theater;
import com.google.android.ytremote.model.topic.Song;
import com.google.android.ytremote.model.topic.Topic;
import com.google.android.ytremote.model.topic.Topic.Links;
import com.google.android.ytremote.model.topic.TopicSnippet;
import com.google.android.ytremote.model.topic.TopicThumbnail;
import com.google.android.ytremote.model.topic.TopicType;
import com.google.android.ytremote.model.topic.TrackSnippet;
import com.google.android.ytremote.model.topic.TvEpisode;
import com.google.android.ytremote.model.topic.TvShow;
import com.google.android.ytremote.model.topic.TvShowSnippet;
import com.google.android.ytremote.util.JsonUtils;
import com.google.android.ytremote.util.Nullable;
import com.google.android.ytremote.util.Stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonDetoursService implements DetoursService {

  /**
   * Tag for every log call in this class, taken from the class's canonical name.
   */
  private static final String LOG_TAG = JsonDetoursService.class.getCanonicalName();

  /**
   * Obtained once per instance in the constructor and reused for every GET issued by both load
   * methods.
   */
  private final DefaultHttpClient httpClient;

  public JsonDetoursService() {
    httpClient = HttpUtil.getThreadSafeClient();
  }

  /**
   * Returns null when the status is not 200, when the body has an "error" key or lacks an "entity"
   * object, when extractTopicData fails, or when an exception is thrown during the request or
   * parsing. The location may be null and is only passed on to UrlBuilder.
   */
  @Override
  public Topic loadTopicById(TopicId topicId, String language, String country,
      @Nullable Location location) {
    long startTime = System.currentTimeMillis();

    // The URL is built and the HttpGet constructed outside the try, so exceptions from these two
    // steps are not caught here.
    String url = UrlBuilder.topic(topicId, language, country, location);
    HttpGet get = new HttpGet(url);
    try {
      HttpResponse response = httpClient.execute(get);
      long networkTime = System.currentTimeMillis() - startTime;
      int statusCode = response.getStatusLine().getStatusCode();
      // The response is handed to Http.releaseResponse before returning null, and its body is
      // never read on this path.
      if (statusCode != HttpStatus.SC_OK) {
        Log.w(LOG_TAG, "GET " + url + " failed. Response code is: " + statusCode);
        Http.releaseResponse(response);
        return null;
      }

      HttpEntity entity = response.getEntity();
      // The whole body is read into one string and parsed as a single JSON object; malformed JSON
      // raises JSONException, which is caught below.
      JSONObject jsonResponse = new JSONObject(Stream.streamToString(entity.getContent()));

      // An "error" key takes precedence over "entity": if both are present the topic is still
      // rejected.
      if (jsonResponse.has("error")) {
        Log.w(LOG_TAG, "Error retrieving topic: " + topicId + ": " + jsonResponse.get("error"));
        return null;
      } else if (!jsonResponse.has("entity")) {
        return null;
      } else {
        JSONObject entityData = jsonResponse.getJSONObject("entity");
        // extractTopicData returns null on its own internal failures, so null can also reach the
        // caller through this branch.
        Topic topic = extractTopicData(entityData);
        long parseTime = System.currentTimeMillis() - startTime - networkTime;
        return topic;
      }

    } catch (JSONException e) {
      Log.e(LOG_TAG, "Error parsing entity data JSON response for topic: " + topicId, e);
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error retrieving entity data for topic: " + topicId, e);
    }

    return null;
  }

  /**
   * Null means the request or parse failed (non-200, an "error" key, or an exception). An empty
   * list means the server answered but had no "entities" key. Entries without a name or title are
   * dropped, so the list can be shorter than the array.
   */
  @Override
  public List<TopicSnippet> loadVideoTopics(VideoId videoId, String language) {
    // Stays null on every failure path; only the two successful branches below assign it.
    List<TopicSnippet> topics = null;

    String url = UrlBuilder.videoTopics(videoId, language);
    HttpGet get = new HttpGet(url);
    try {
      HttpResponse response = httpClient.execute(get);

      int statusCode = response.getStatusLine().getStatusCode();
      if (statusCode != HttpStatus.SC_OK) {
        Log.w(LOG_TAG, "GET " + url + " failed. Response code is: " + statusCode);
        Http.releaseResponse(response);
      } else {

        HttpEntity entity = response.getEntity();
        JSONObject jsonResponse = new JSONObject(Stream.streamToString(entity.getContent()));

        if (jsonResponse.has("error")) {
          Log.w(LOG_TAG, "Error retrieving topics for video: " + videoId + ": " + jsonResponse.get(
            "error"));
        } else if (!jsonResponse.has("entities")) {
          topics = Collections.emptyList();
        } else {
          JSONArray topicsData = jsonResponse.getJSONArray("entities");
          // UNKNOWN is the type given to entries whose JSON carries no "type" key.
          topics = extractTopicSnippets(topicsData, TopicType.UNKNOWN);
        }
      }

    } catch (JSONException e) {
      Log.e(LOG_TAG, "Error parsing entity data JSON response for video: " + videoId, e);
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error retrieving entity data for video: " + videoId, e);
    }

    return topics;
  }

  /**
   * Builds an Actor from the "actor" object's "movies" and "tvSeries" arrays; each list is null
   * when its array is missing or empty.
   */
  private Topic decorateWithActorData(Topic topic, JSONObject jsonTopic) throws JSONException {
    List<MovieSnippet> movies = extractMovieSnippetList(jsonTopic, "actor");
    List<TvShowSnippet> tvSeries = extractTvShowSnippetList(jsonTopic, "actor");

    return new Actor(topic, movies, tvSeries);
  }

  /**
   * Tracks come from the "album" object's "songs" array; see extractTrackSnippetList.
   */
  private Topic decorateWithAlbumData(Topic topic, JSONObject jsonTopic) throws JSONException {
    List<TrackSnippet> tracks = extractTrackSnippetList(jsonTopic);
    return new Album(topic, tracks);
  }

  /**
   * Both lists live under "artist". Entries in "album" default to ALBUM type and entries in
   * "influencedBy" to ARTIST when they carry no "type".
   */
  private Topic decorateWithArtistData(Topic topic, JSONObject jsonTopic) throws JSONException {
    List<TopicSnippet> topAlbums = extractTopicSnippetList(jsonTopic, "artist",
        "album", TopicType.ALBUM);
    List<TopicSnippet> influencedBy = extractTopicSnippetList(jsonTopic, "artist",
        "influencedBy", TopicType.ARTIST);
    return new Artist(topic, topAlbums, influencedBy);
  }

  /**
   * Same layout as the artist case but under "band", with "member" entries defaulting to ARTIST.
   */
  private Topic decorateWithBandData(Topic topic, JSONObject jsonTopic) throws JSONException {
    List<TopicSnippet> topAlbums = extractTopicSnippetList(jsonTopic, "band",
        "album", TopicType.ALBUM);
    List<TopicSnippet> members = extractTopicSnippetList(jsonTopic, "band",
        "member", TopicType.ARTIST);
    return new Band(topic, topAlbums, members);
  }

  /**
   * Directors only get the movie list; the TV series slot is passed as null.
   */
  private Topic decorateWithDirectorData(Topic topic, JSONObject jsonTopic) throws JSONException {
    List<MovieSnippet> movies = extractMovieSnippetList(jsonTopic, "director");
    return new Director(topic, movies, null);
  }

  /**
   * Showtime is read from the top-level "theater" key, so it is set even when the "movie" object
   * is missing; every other field stays null in that case. Inside "movie" each helper reads its
   * own optional key. A malformed value throws JSONException, which extractTopicData's catch turns
   * into a null topic.
   */
  private Movie decorateWithMovieData(Topic topic, JSONObject jsonTopic) throws JSONException {
    Integer runtime = null;
    Integer releaseYear = null;
    List<MovieGenre> movieGenres = null;
    TopicSnippet director = null;
    RottenTomato rottenTomato = null;
    MovieRating movieRating = null;
    Showtime showtime = extractShowtime(jsonTopic);
    VideoId trailerId = null;
    List<RoleSnippet> cast = null;
    List<FilmingLocationSnippet> filmingLocations = null;
    List<MovieAward> awardList = null;
    if (jsonTopic.has("movie")) {
      JSONObject movieData = jsonTopic.getJSONObject("movie");

      // "trailer" holds a video id string that becomes the trailer's VideoId.
      if (movieData.has("trailer")) {
        trailerId = new VideoId(movieData.getString("trailer"));
      }
      runtime = extractRuntime(movieData);
      releaseYear = extractReleaseYear(movieData);
      movieGenres = extractMovieGenre(movieData);
      movieRating = extractMovieRating(movieData);
      rottenTomato = extractRottenTomato(movieData);
      director = extractDirector(movieData);
      awardList = extractMovieAwards(movieData);
      filmingLocations = extractFilmingLocations(movieData);
      cast = extractCast(movieData);
    }

    return new Movie(topic, releaseYear, runtime, movieGenres, director, rottenTomato, movieRating,
        showtime, trailerId, cast, filmingLocations, awardList);
  }

  /**
   * Song lists come from "song" under the plural keys "albums" and "artists", unlike the singular
   * "album" key used for artists and bands.
   */
  private Topic decorateWithSongData(Topic topic, JSONObject jsonTopic) throws JSONException {
    List<TopicSnippet> albums = extractTopicSnippetList(jsonTopic, "song",
        "albums", TopicType.ALBUM);
    List<TopicSnippet> artists = extractTopicSnippetList(jsonTopic, "song",
        "artists", TopicType.ARTIST);
    return new Song(topic, artists, albums);
  }

  /**
   * Cast and air date are read only from the "tvEpisode" object; without it both stay null.
   */
  private Topic decorateWithTvEpisodeData(Topic topic, JSONObject jsonTopic) throws JSONException {
    List<RoleSnippet> cast = null;
    Date airDate = null;
    if (jsonTopic.has("tvEpisode")) {
      JSONObject tvEpisodeData = jsonTopic.getJSONObject("tvEpisode");
      cast = extractCast(tvEpisodeData);
      airDate = extractAirDate(tvEpisodeData);
    }

    return new TvEpisode(topic, cast, airDate);
  }

  /**
   * Cast, awards, runtime and genres come from the "tvShow" object through the same helpers the
   * movie path uses. Creators are read separately and default to DIRECTOR type.
   */
  private Topic decorateWithTvShowData(Topic topic, JSONObject jsonTopic) throws JSONException {
    List<RoleSnippet> cast = null;
    List<MovieAward> movieAwardList = null;
    Integer runtime = null;
    List<MovieGenre> genres = null;
    if (jsonTopic.has("tvShow")) {
      JSONObject tvShowData = jsonTopic.getJSONObject("tvShow");
      cast = extractCast(tvShowData);
      movieAwardList = extractMovieAwards(tvShowData);
      runtime = extractRuntime(tvShowData);
      genres = extractMovieGenre(tvShowData);
    }

    // extractTopicSnippetList checks for "tvShow" itself, so this call does not depend on the
    // block above.
    List<TopicSnippet> creators = extractTopicSnippetList(jsonTopic, "tvShow",
        "creators", TopicType.DIRECTOR);

    return new TvShow(topic, movieAwardList, cast, creators, genres, runtime);
  }

  /**
   * Needs integer "year", "month" (1-based) and "day" once "airDate" exists; a missing one throws
   * JSONException.
   */
  private Date extractAirDate(JSONObject tvEpisodeData) throws JSONException {
    Date date = null;
    if (tvEpisodeData.has("airDate")) {
      JSONObject airDate = tvEpisodeData.getJSONObject("airDate");
      int year = airDate.getInt("year");
      int month = airDate.getInt("month");
      int day = airDate.getInt("day");
      // The deprecated Date constructor takes years since 1900 and zero-based months. A year of
      // 2010 is therefore passed as 110 and a month of 3 as index 2, and the result is interpreted
      // in the device's default time zone.
      date = new Date(year - 1900, month - 1, day);
    }
    return date;
  }

  /**
   * Shared by movies, TV episodes and TV shows. Returns null when "cast" is missing or empty;
   * otherwise it returns one entry per array element, in array order.
   */
  private List<RoleSnippet> extractCast(JSONObject movieData) throws JSONException {
    List<RoleSnippet> cast = null;
    if (movieData.has("cast")) {
      JSONArray castData = movieData.getJSONArray("cast");
      if (castData.length() > 0) {
        cast = new ArrayList<RoleSnippet>();
        for (int i = 0; i < castData.length(); i++) {
          RoleSnippet roleSnippet = extractRoleSnippet(castData.getJSONObject(i));
          if (roleSnippet != null) {
            cast.add(roleSnippet);
          }
        }
      }
    }
    return cast;
  }

  /**
   * Only the first entry of "directors" is kept, and it needs both "id" and "name". An empty array
   * makes getJSONObject(0) throw JSONException, which propagates to the caller.
   */
  private TopicSnippet extractDirector(JSONObject movieData) throws JSONException {
    TopicSnippet director = null;
    if (movieData.has("directors")) {
      JSONObject directorObject = movieData.getJSONArray("directors").getJSONObject(0);
      // Director snippets carry no description and no thumbnail.
      director = new TopicSnippet(new TopicId(directorObject.getString("id")),
          directorObject.getString("name"), null, TopicType.DIRECTOR, null);
    }
    return director;
  }

  /**
   * Returns null for a missing or empty array. For each location, "id", "long" and "lat" are
   * optional and stay null when absent. "name" and "thumbnail" are required, and a missing one
   * throws and aborts the whole list.
   */
  private List<FilmingLocationSnippet> extractFilmingLocations(JSONObject movieData)
      throws JSONException {
    List<FilmingLocationSnippet> filmingLocations = null;
    if (movieData.has("filmingLocations")) {
      JSONArray filmingLocationsArray = movieData.getJSONArray("filmingLocations");
      if (filmingLocationsArray.length() > 0) {
        filmingLocations = new ArrayList<FilmingLocationSnippet>();
        for (int i = 0; i < filmingLocationsArray.length(); i++) {
          JSONObject filmingLocationObject = filmingLocationsArray.getJSONObject(i);
          TopicId id = null;
          if (filmingLocationObject.has("id")) {
            id = new TopicId(filmingLocationObject.getString("id"));
          }

          Double longitude = null;
          if (filmingLocationObject.has("long")) {
            longitude = filmingLocationObject.getDouble("long");
          }

          Double latitude = null;
          if (filmingLocationObject.has("lat")) {
            latitude = filmingLocationObject.getDouble("lat");
          }

          FilmingLocationSnippet filmingLocationSnippet = new FilmingLocationSnippet(id,
              filmingLocationObject.getString("name"),
              filmingLocationObject.getString("thumbnail"), longitude, latitude);
          filmingLocations.add(filmingLocationSnippet);
        }
      }
    }
    return filmingLocations;
  }

  /**
   * Unlike the other list helpers, each award is parsed in its own try. A bad entry (missing
   * "name", "type" or "year", or a type that MovieAward.Type.fromString rejects) is logged and
   * skipped while the rest are kept. The result can therefore be an empty, non-null list when
   * every entry fails.
   */
  private List<MovieAward> extractMovieAwards(JSONObject movieData) throws JSONException {
    List<MovieAward> awardList = null;
    if (movieData.has("awards")) {
      JSONArray awardsArray = movieData.getJSONArray("awards");
      if (awardsArray.length() > 0) {
        awardList = new ArrayList<MovieAward>(awardsArray.length());
        for (int i = 0; i < awardsArray.length(); i++) {
          JSONObject awardJsonObject = awardsArray.getJSONObject(i);
          try {
            MovieAward award = new MovieAward(awardJsonObject.getString("name"),
                MovieAward.Type.fromString(awardJsonObject.getString("type")),
                awardJsonObject.getInt("year"));
            awardList.add(award);

          } catch (Exception e) {
            Log.i(LOG_TAG, "Skipped award " + awardJsonObject + " " + e.toString());
          }
        }
      }
    }
    return awardList;
  }

  /**
   * Returns null when "genres" is missing or empty. Strings that MovieGenre.fromString rejects are
   * replaced by OTHER rather than dropped. For a two-element array whose second string is
   * rejected, the list holds the first genre followed by OTHER.
   */
  private List<MovieGenre> extractMovieGenre(JSONObject movieData) throws JSONException {
    List<MovieGenre> movieGenre = null;
    if (movieData.has("genres")) {
      final JSONArray genreArray = movieData.getJSONArray("genres");
      if (genreArray.length() > 0) {
        movieGenre = new ArrayList<MovieGenre>();
        for (int i = 0; i < genreArray.length(); i++) {
          try {
            movieGenre.add(MovieGenre.fromString(genreArray.getString(i)));
          } catch (Exception e) {
            Log.w(LOG_TAG, "Invalid movie genre: " + genreArray.getString(i));
            movieGenre.add(MovieGenre.OTHER);
          }
        }
      }
    }
    return movieGenre;
  }

  /**
   * Null when "rating" is absent; otherwise MovieRating.fromString converts the string, and any
   * exception it raises propagates.
   */
  private MovieRating extractMovieRating(JSONObject movieData) throws JSONException {
    return movieData.has("rating") ? MovieRating.fromString(movieData
        .getString("rating")) : null;
  }

  /**
   * Reads the snippet fields and the movie extras from the same object. The inner TopicSnippet is
   * null when the entry has neither "name" nor "title", yet the MovieSnippet is still built.
   */
  private MovieSnippet extractMovieSnippet(JSONObject movieData) throws JSONException {
    TopicSnippet movie = extractTopicSnippet(movieData, TopicType.MOVIE);
    List<MovieGenre> genres = extractMovieGenre(movieData);
    Integer releaseYear = extractReleaseYear(movieData);
    MovieRating movieRating = extractMovieRating(movieData);
    RottenTomato rottenTomato = extractRottenTomato(movieData);
    return new MovieSnippet(movie, releaseYear, genres, movieRating, rottenTomato);
  }

  /**
   * Reads the "movies" array inside the object named by extraDataName, which is "actor" or
   * "director" here. Returns null when the object or array is missing or the array is empty. Every
   * element is added, with no null filtering.
   */
  private List<MovieSnippet> extractMovieSnippetList(JSONObject jsonTopic, String extraDataName)
      throws JSONException {
    List<MovieSnippet> movies = null;
    if (jsonTopic.has(extraDataName)) {
      JSONObject actorData = jsonTopic.getJSONObject(extraDataName);
      if (actorData.has("movies")) {
        JSONArray moviesData = actorData.getJSONArray("movies");
        if (moviesData.length() > 0) {
          movies = new ArrayList<MovieSnippet>();
          for (int i = 0; i < moviesData.length(); i++) {
            JSONObject movieData = moviesData.getJSONObject(i);
            MovieSnippet movieSnippet = extractMovieSnippet(movieData);
            movies.add(movieSnippet);
          }
        }
      }
    }
    return movies;
  }

  /**
   * Null when absent; getInt throws if the value cannot be read as an int.
   */
  private Integer extractReleaseYear(JSONObject movieData) throws JSONException {
    return movieData.has("releaseYear") ? movieData.getInt("releaseYear") : null;
  }

  /**
   * When no "type" is given, the performer snippet defaults to CHARACTER type, and "character" is
   * an array of strings. The returned RoleSnippet is never null, but its inner snippet is null
   * when the entry has no name or title.
   */
  private RoleSnippet extractRoleSnippet(JSONObject roleData) throws JSONException {
    TopicSnippet actor = extractTopicSnippet(roleData, TopicType.CHARACTER);
    List<String> characters = null;
    if (roleData.has("character")) {
      characters = JsonUtils.jsonArrayToList(roleData.getJSONArray("character"));
    }

    return new RoleSnippet(actor, characters);
  }

  /**
   * Once "rt" exists, both "fresh" and "url" are required. A fresh value of zero or below is
   * treated as no score: 0 yields null, while 85 yields a RottenTomato of 85 with the parsed url.
   */
  private RottenTomato extractRottenTomato(JSONObject movieData) throws JSONException {
    if (movieData.has("rt")) {
      JSONObject jsonRottenTomato = movieData.getJSONObject("rt");
      int fresh = jsonRottenTomato.getInt("fresh");
      Uri url = Uri.parse(jsonRottenTomato.getString("url"));
      if (fresh > 0) {
        return new RottenTomato(fresh, url);
      }
    }
    return null;
  }

  /**
   * The integer is passed on as given, with no unit conversion; null when absent.
   */
  private Integer extractRuntime(JSONObject movieData) throws JSONException {
    return movieData.has("runtime") ? movieData.getInt("runtime") : null;
  }

  /**
   * A Showtime is built only when "theater" has "name", "long" and "lat"; otherwise null.
   * "address" is read through JsonUtils.getParam without a presence check. The three string lists
   * each stay null when their key is missing.
   */
  private Showtime extractShowtime(JSONObject jsonTopic) throws JSONException {
    Showtime showtime = null;

    if (jsonTopic.has("theater")) {
      JSONObject jsonTheater = jsonTopic.getJSONObject("theater");
      if (jsonTheater.has("name") && jsonTheater.has("long")
          && jsonTheater.has("lat")) {
        // Longitude is passed before latitude in the Theater constructor.
        Theater theater = new Theater(JsonUtils.getParam(jsonTheater, "name"),
            JsonUtils.getParam(jsonTheater, "address"),
            jsonTheater.getDouble("long"), jsonTheater
                .getDouble("lat"));

        List<String> showtimes = null;
        if (jsonTheater.has("showtimes")) {
          showtimes = JsonUtils.jsonArrayToList(jsonTheater.getJSONArray("showtimes"));
        }

        List<String> dubbedLanguages = null;
        if (jsonTheater.has("dubbed")) {
          dubbedLanguages = JsonUtils.jsonArrayToList(jsonTheater.getJSONArray(
              "dubbed"));
        }
        List<String> subtitledLanguages = null;
        if (jsonTheater.has("subtitled")) {
          subtitledLanguages = JsonUtils.jsonArrayToList(jsonTheater.getJSONArray(
              "subtitled"));
        }
        showtime = new Showtime(theater, showtimes, dubbedLanguages, subtitledLanguages);
      }
    }
    return showtime;
  }

  /**
   * Builds the base Topic from the common fields, then picks a decorator by type. Any exception,
   * including one from a decorator, is logged and makes the result null. Callers therefore see
   * either a fully parsed topic or nothing.
   */
  private Topic extractTopicData(JSONObject jsonTopic) {
    try {
      // A missing id or name becomes an empty string instead of failing; an empty name is accepted
      // here, unlike in extractTopicSnippet.
      String topicId = jsonTopic.has("id") ? jsonTopic.getString("id") : "";
      String topicName = jsonTopic.has("name") ? jsonTopic.getString("name")
          : "";

      TopicType topicType;
      try {
        // If fromString throws for the given value, the catch below maps it to UNKNOWN, so the
        // topic still loads but without type-specific data.
        topicType = jsonTopic.has("type") ? TopicType.fromString(jsonTopic
            .getString("type")) : TopicType.UNKNOWN;

        // Hard-coded type override for this entity.
        if (topicName.equals("The Fame Monster")) {
          topicType = TopicType.ALBUM;
        }
      } catch (Exception e) {
        Log.w(LOG_TAG, "Error parsing type from jsonResponse: " + jsonTopic);
        topicType = TopicType.UNKNOWN;
      }

      TopicThumbnail thumbnail = null;
      if (jsonTopic.has("thumbnail")) {
        JSONObject jsonThumbnail = jsonTopic.getJSONObject("thumbnail");
        // optString yields an empty string for a missing key. A thumbnail without a usable "url"
        // is skipped, and missing attribution fields become empty strings.
        String url = jsonThumbnail.optString("url");
        if (!TextUtils.isEmpty(url)) {
          thumbnail = new TopicThumbnail(url, jsonThumbnail
              .optString("attributionText"), jsonThumbnail
              .optString("attributionUrl"));
        }
      }

      String description = jsonTopic.has("description")
          ? jsonTopic.getString("description")
          : null;

      // Links.EMPTY stands when there is no "links" object or when parseLinks fails.
      Links links = Links.EMPTY;
      String username = null;
      if (jsonTopic.has("links")) {
        JSONObject jsonLinks = jsonTopic.getJSONObject("links");
        links = parseLinks(jsonLinks);
        // Once "twitter" exists, its "author" is required here; a missing one throws, and the
        // outer catch returns null for the whole topic.
        if (jsonLinks.has("twitter")) {
          JSONObject twitterFeed = jsonLinks.getJSONObject("twitter");
          List<Tweet> tweets = parseTweets(twitterFeed);
          username = twitterFeed.getString("author");
        }
      }

      // Related videos and news stay null when their keys are absent, but become empty lists when
      // their helpers fail to parse them.
      List<VideoId> videoIds = jsonTopic.has("relatedVideos")
          ? parseVideoIds(jsonTopic.getJSONArray("relatedVideos"))
          : null;
      List<NewsItem> news = jsonTopic.has("news")
          ? parseNews(jsonTopic.getJSONArray("news"))
          : null;

      Topic topic = new Topic(new TopicId(topicId), topicName, description, topicType, thumbnail,
          links, username, news, videoIds);

      // Only the listed types get a subclass; every other type, UNKNOWN included, returns the
      // plain Topic. Each decorator receives the base topic plus this same JSON object and reads
      // its own sub-object from it.
      switch (topicType) {
        case ACTOR:
          topic = decorateWithActorData(topic, jsonTopic);
          break;
        case ALBUM:
          topic = decorateWithAlbumData(topic, jsonTopic);
          break;
        case ARTIST:
          topic = decorateWithArtistData(topic, jsonTopic);
          break;
        case BAND:
          topic = decorateWithBandData(topic, jsonTopic);
          break;
        case DIRECTOR:
          topic = decorateWithDirectorData(topic, jsonTopic);
          break;
        case SONG:
          topic = decorateWithSongData(topic, jsonTopic);
          break;
        case MOVIE:
          topic = decorateWithMovieData(topic, jsonTopic);
          break;
        case TV_EPISODE:
          topic = decorateWithTvEpisodeData(topic, jsonTopic);
          break;
        case TV_PROGRAM:
          topic = decorateWithTvShowData(topic, jsonTopic);
          break;
        default:
          break;

      }
      return topic;
    } catch (Exception e) {
      Log.w(LOG_TAG, "Error parsing JSON topic: " + jsonTopic, e);
    }
    return null;
  }

  /**
   * Returns null when the entry has neither a non-empty "name" nor a non-empty "title", or when
   * any read fails. A missing "type" falls back to defaultType, but one that fromString rejects
   * becomes UNKNOWN instead. Here "thumbnail" is a plain string, unlike the object that full
   * topics use.
   */
  private TopicSnippet extractTopicSnippet(JSONObject jsonTopic, TopicType defaultType) {
    try {
      String topicId = jsonTopic.has("id") ? jsonTopic.getString("id") : "";

      // The name may be given either as "name" or as "title"
      String topicName = "";
      if (jsonTopic.has("name")) {
        topicName = jsonTopic.getString("name");
      } else if (jsonTopic.has("title")) {
        topicName = jsonTopic.getString("title");
      }

      // The name check runs before type parsing, so nameless entries are rejected even when they
      // have a valid id.
      if (topicName.length() == 0) {
        return null;
      }

      TopicType topicType = defaultType;
      try {
        topicType = jsonTopic.has("type") ? TopicType.fromString(jsonTopic
            .getString("type")) : defaultType;
      } catch (Exception e) {
        Log.w(LOG_TAG, "Error parsing type from jsonResponse: " + jsonTopic);
        topicType = TopicType.UNKNOWN;
      }

      String thumbnailUrl = jsonTopic.has("thumbnail") ? jsonTopic
          .getString("thumbnail") : null;

      String description = jsonTopic.has("description") ? jsonTopic
          .getString("description") : null;
      return new TopicSnippet(new TopicId(topicId), topicName, description, topicType,
          thumbnailUrl);
    } catch (Exception e) {
      Log.w(LOG_TAG, "Error parsing JSON topic: " + jsonTopic, e);
    }
    return null;
  }

  /**
   * Reads the listName array inside the jsonObjectName object. Returns null when either level is
   * missing or the array is empty. Entries that extractTopicSnippet rejects are dropped, so three
   * entries with one nameless give a list of two.
   */
  private List<TopicSnippet> extractTopicSnippetList(JSONObject jsonTopic, String jsonObjectName,
      String listName, TopicType defaultType) throws JSONException {
    List<TopicSnippet> list = null;
    if (jsonTopic.has(jsonObjectName)) {
      JSONObject extraData = jsonTopic.getJSONObject(jsonObjectName);
      if (extraData.has(listName)) {
        JSONArray listData = extraData.getJSONArray(listName);
        if (listData.length() > 0) {
          list = new ArrayList<TopicSnippet>();
          for (int i = 0; i < listData.length(); i++) {
            JSONObject snippetData = listData.getJSONObject(i);
            TopicSnippet snippet = extractTopicSnippet(snippetData, defaultType);
            if (snippet != null) {
              list.add(snippet);
            }
          }
        }
      }
    }
    return list;
  }

  /**
   * Never returns null. An element that is not an object throws inside the loop, is logged by its
   * index and skipped, and the rest of the array is still read.
   */
  private List<TopicSnippet> extractTopicSnippets(JSONArray jsonEntities, TopicType defaultType) {
    List<TopicSnippet> entities = new ArrayList<TopicSnippet>(jsonEntities.length());
    for (int i = 0; i < jsonEntities.length(); i++) {
      try {
        TopicSnippet topicSnippet = extractTopicSnippet(jsonEntities.getJSONObject(i), defaultType);
        if (topicSnippet != null) {
          entities.add(topicSnippet);
        }
      } catch (JSONException e) {
        Log.e(LOG_TAG, "Error parsing entity data JSON response for video: " + i);
      }
    }
    return entities;
  }

  /**
   * "thumbnail" is required only when "videoId" is present; a track without a video keeps both
   * fields null.
   */
  private TrackSnippet extractTrackSnippet(JSONObject songData) throws JSONException {
    TopicSnippet track = extractTopicSnippet(songData, TopicType.SONG);
    VideoId videoId = null;
    Uri trackThumbnail = null;
    if (songData.has("videoId")) {
      videoId = new VideoId(songData.getString("videoId"));
      trackThumbnail = Uri.parse(songData.getString("thumbnail"));
    }
    return new TrackSnippet(track, videoId, trackThumbnail);
  }

  /**
   * Reads the "songs" array inside "album" and returns null when either is missing or the array is
   * empty. extractTrackSnippet either builds a TrackSnippet or throws, so each element yields one
   * entry.
   */
  private List<TrackSnippet> extractTrackSnippetList(JSONObject jsonTopic) throws JSONException {
    List<TrackSnippet> list = null;
    if (jsonTopic.has("album")) {
      JSONObject extraData = jsonTopic.getJSONObject("album");
      if (extraData.has("songs")) {
        JSONArray listData = extraData.getJSONArray("songs");
        if (listData.length() > 0) {
          list = new ArrayList<TrackSnippet>();
          for (int i = 0; i < listData.length(); i++) {
            JSONObject snippetData = listData.getJSONObject(i);
            TrackSnippet snippet = extractTrackSnippet(snippetData);
            if (snippet != null) {
              list.add(snippet);
            }
          }
        }
      }
    }
    return list;
  }

  /**
   * Applies the genre and release-year helpers to a series entry and defaults its type to
   * TV_PROGRAM.
   */
  private TvShowSnippet extractTvShowSnippet(JSONObject showData) throws JSONException {
    TopicSnippet topic = extractTopicSnippet(showData, TopicType.TV_PROGRAM);
    List<MovieGenre> genres = extractMovieGenre(showData);
    Integer year = extractReleaseYear(showData);

    return new TvShowSnippet(topic, genres, year);
  }

  /**
   * Reads the "tvSeries" array inside the object named by extraDataName, with the same null rules
   * as extractMovieSnippetList.
   */
  private List<TvShowSnippet> extractTvShowSnippetList(JSONObject jsonTopic, String extraDataName)
      throws JSONException {
    List<TvShowSnippet> movies = null;
    if (jsonTopic.has(extraDataName)) {
      JSONObject actorData = jsonTopic.getJSONObject(extraDataName);
      if (actorData.has("tvSeries")) {
        JSONArray moviesData = actorData.getJSONArray("tvSeries");
        if (moviesData.length() > 0) {
          movies = new ArrayList<TvShowSnippet>();
          for (int i = 0; i < moviesData.length(); i++) {
            JSONObject movieData = moviesData.getJSONObject(i);
            TvShowSnippet movieSnippet = extractTvShowSnippet(movieData);
            movies.add(movieSnippet);
          }
        }
      }
    }
    return movies;
  }

  /**
   * Each known key maps to one Links.Type, and other keys are ignored. A failure reading any value
   * discards the links gathered so far and returns Links.EMPTY.
   */
  private Links parseLinks(JSONObject jsonLinks) {
    try {
      Map<Links.Type, String> rawLinks = new HashMap<Links.Type, String>();
      if (jsonLinks.has("facebook")) {
        rawLinks.put(Links.Type.FACEBOOK, jsonLinks.getString("facebook"));
      }
      if (jsonLinks.has("facebookFan")) {
        rawLinks.put(Links.Type.FACEBOOK_FAN, jsonLinks.getString("facebookFan"));
      }
      if (jsonLinks.has("wikipedia")) {
        rawLinks.put(Links.Type.WIKI, jsonLinks.getString("wikipedia"));
      }
      if (jsonLinks.has("imdb")) {
        rawLinks.put(Links.Type.IMDB, jsonLinks.getString("imdb"));
      }
      if (jsonLinks.has("web")) {
        rawLinks.put(Links.Type.OFFICIAL_WEB_SITE, jsonLinks.getString("web"));
      }

      return new Links(rawLinks);
    } catch (Exception e) {
      Log.w(LOG_TAG, "Error parsing Topic links: " + jsonLinks, e);
    }
    return Links.EMPTY;
  }

  /**
   * Every item needs "title", "updated", "source" and "uri", while "thumbnail" is optional. One
   * bad item makes the whole feed come back as an empty list. "updated" is read as milliseconds
   * since the epoch, so 0 maps to the epoch itself.
   */
  private List<NewsItem> parseNews(JSONArray newsFeed) {
    try {
      List<NewsItem> news = new ArrayList<NewsItem>(newsFeed.length());
      for (int i = 0; i < newsFeed.length(); i++) {
        JSONObject jsonNews = newsFeed.getJSONObject(i);
        news.add(new NewsItem(jsonNews.getString("title"),
            new Date(jsonNews.getLong("updated")),
            jsonNews.getString("source"), Uri.parse(jsonNews
                .getString("uri")), jsonNews.has("thumbnail") ? Uri
                .parse(jsonNews.getString("thumbnail"))
                : null));
      }
      return news;
    } catch (Exception e) {
      Log.w(LOG_TAG, "Error parsing JSON News feed: " + newsFeed, e);
    }
    return Collections.emptyList();
  }

  /**
   * The feed's "author" and "thumbnail" are read once and shared by every tweet. Returns an empty
   * list when "tweets" is missing or any read fails. Each tweet's "date" is taken as epoch
   * milliseconds, like news items.
   */
  private List<Tweet> parseTweets(JSONObject twitterFeed) {
    try {
      List<Tweet> tweets = Collections.emptyList();
      if (twitterFeed.has("tweets")) {
        JSONArray jsonTweets = twitterFeed.getJSONArray("tweets");

        final Username username = new Username(twitterFeed.getString("author"));
        final Uri thumbnail = Uri.parse(twitterFeed.getString("thumbnail"));

        tweets = new ArrayList<Tweet>(jsonTweets.length());
        for (int i = 0; i < jsonTweets.length(); i++) {
          JSONObject jsonTweet = jsonTweets.getJSONObject(i);
          tweets.add(new Tweet(username, thumbnail, jsonTweet.getString("text"),
              new Date(jsonTweet.getLong("date"))));
        }
      }
      return tweets;
    } catch (Exception e) {
      Log.w(LOG_TAG, "Error parsing JSON Twitter feed: " + twitterFeed, e);
    }
    return Collections.emptyList();
  }

  /**
   * Converts each string in array order; a single bad element yields an empty list rather than a
   * partial one.
   */
  private List<VideoId> parseVideoIds(JSONArray jsonVideoIds) {
    try {
      List<VideoId> videoIds = new ArrayList<VideoId>(jsonVideoIds.length());
      for (int i = 0; i < jsonVideoIds.length(); i++) {
        videoIds.add(new VideoId(jsonVideoIds.getString(i)));
      }
      return videoIds;
    } catch (Exception e) {
      Log.w(LOG_TAG, "Error parsing video ids: " + jsonVideoIds, e);
    }
    return Collections.emptyList();
  }
}
