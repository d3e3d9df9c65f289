/*
 * Implements YouTubeService against the video data API's Atom feeds and JSON endpoints. Reads go
 * through get or getString, which call check to GET the escaped URL, turn any non-200 status into
 * a typed exception, and then feed the body to a SAX handler or read it as a string. Writes go
 * through post. Every request, whether GET, POST or DELETE, passes through execute, which adds the
 * GData-Version header and, when authenticatedUserService has credentials, the auth token. The SAX
 * handlers hold state for a single document, so each call builds a new one.
 */
package com.google.android.ytremote.backend.station;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.ytremote.R;
import com.google.android.ytremote.backend.logic.CountryService;
import com.google.android.ytremote.backend.logic.YouTubeService;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.common.io.Http;
import com.google.android.ytremote.common.net.HttpUtil;
import com.google.android.ytremote.common.xml.XmlEscaper;
import com.google.android.ytremote.logic.AuthenticatedUserService;
import com.google.android.ytremote.logic.exception.AuthenticationException;
import com.google.android.ytremote.logic.exception.BackendUnavailableException;
import com.google.android.ytremote.logic.exception.DuplicatePlaylistException;
import com.google.android.ytremote.logic.exception.NotFoundException;
import com.google.android.ytremote.logic.exception.TokenExpiredException;
import com.google.android.ytremote.logic.exception.UnlinkedAccountException;
import com.google.android.ytremote.logic.exception.VideoNotFoundException;
import com.google.android.ytremote.model.Contact;
import com.google.android.ytremote.model.ContactOnlineStatus;
import com.google.android.ytremote.model.GoogleAccountName;
import com.google.android.ytremote.model.Page;
import com.google.android.ytremote.model.PlaylistDescription;
import com.google.android.ytremote.model.PlaylistId;
import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.model.UserProfile;
import com.google.android.ytremote.model.Username;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.util.Stream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * YouTubeService over the data API's Atom feeds and the lounge data JSON, with the URLs of
 * UrlBuilder. Requests carry the signed-in account's token as "Authorization: GoogleLogin auth=".
 */
public class RealYouTubeService implements YouTubeService {

  private static final String LOG_TAG = RealYouTubeService.class.getCanonicalName();
  private static final String ATOM = "application/atom+xml";

  /**
   * Used only by raw() to read the request body templates from the app's raw resources.
   */
  private final Context context;
  private final CountryService countryService;
  private final AuthenticatedUserService authenticatedUserService;
  private final DefaultHttpClient httpClient;

  public RealYouTubeService(Context context, CountryService countryService,
      AuthenticatedUserService authenticatedUserService) {
    this.context = context;
    this.countryService = countryService;
    this.authenticatedUserService = authenticatedUserService;
    // One shared client, through which execute sends every request this class makes.
    httpClient = HttpUtil.getThreadSafeClient();
  }

  @Override
  public List<Video> loadVideos(StationId stationId, Uri feedUri, boolean hqThumbnails, Page page,
      Freshness freshness) throws NotFoundException, BackendUnavailableException,
      AuthenticationException {
    return get(UrlBuilder.videos(feedUri, page, hqThumbnails),
        new VideoFeedSaxHandler(countryService)).getParsedData();
  }

  @Override
  public Video loadVideo(VideoId videoId) throws NotFoundException, BackendUnavailableException,
      AuthenticationException {
    List<Video> videos;
    try {
      // A 404 from check becomes VideoNotFoundException carrying the id; other failures propagate
      // unchanged.
      videos = get(UrlBuilder.video(videoId, true), new VideoFeedSaxHandler(countryService))
          .getParsedData();
    } catch (NotFoundException e) {
      throw new VideoNotFoundException(videoId.toString());
    }
    // An entry without duration, deleted or denied in this country is parsed into nothing.
    if (videos.isEmpty()) {
      throw new VideoNotFoundException(videoId.toString());
    }
    // Only the first parsed entry is used.
    return videos.get(0);
  }

  @Override
  public Uri loadThumbnailUri(StationDescription station) throws BackendUnavailableException,
      NotFoundException, AuthenticationException {
    // firstThumbnail is the first media:thumbnail anywhere in the feed, or null when the feed has
    // none.
    return get(UrlBuilder.threeVideoThumbnails(station.getSource(), false),
        new PlaylistFeedSaxHandler()).firstThumbnail;
  }

  @Override
  public List<PlaylistDescription> loadUserPlaylists(Username username, int numStations)
      throws BackendUnavailableException, NotFoundException, AuthenticationException {
    PlaylistFeedSaxHandler feed = get(UrlBuilder.playlists(username, false),
        new PlaylistFeedSaxHandler());
    List<PlaylistDescription> playlists = new ArrayList<PlaylistDescription>();
    for (PlaylistFeedSaxHandler.Entry entry : feed.entries) {
      // The station name is the last path segment of the entry's content src; a src ending in
      // /playlists/ABC gives ABC.
      StationId id = new StationId.Builder().setType(StationDescription.Type.PLAYLIST)
          .setUsername(username).setName(entry.source.getLastPathSegment()).build();
      playlists.add(new PlaylistDescription(id, entry.title, entry.source, entry.thumbnail,
          entry.countHint));
    }
    return playlists;
  }

  @Override
  public PlaylistDescription loadMinimalPlaylistContent(PlaylistDescription restoreStation)
      throws BackendUnavailableException, NotFoundException, AuthenticationException {
    PlaylistFeedSaxHandler feed = get(
        UrlBuilder.playlistAdditionalInfo(restoreStation.getSource(), false),
        new PlaylistFeedSaxHandler());
    List<VideoId> videoIds = new ArrayList<VideoId>();
    // Sum of yt:duration seconds over the entries in this one response; an entry without
    // yt:duration adds 0.
    int totalLength = 0;
    for (PlaylistFeedSaxHandler.Entry entry : feed.entries) {
      videoIds.add(entry.videoId);
      totalLength += entry.duration;
    }
    // A feed with no thumbnail yields Uri.EMPTY here, so withAdditionalInfo is never passed null
    // for it.
    return restoreStation.withAdditionalInfo(feed.totalResults, totalLength,
        feed.firstThumbnail == null ? Uri.EMPTY : feed.firstThumbnail, videoIds);
  }

  /**
   * Reads {"playlists":[{id, title}]}; each becomes a station over the playlist's feed. Failures
   * give an empty list.
   */
  @Override
  public List<StationDescription> loadCuratedPlaylists() {
    List<StationDescription> result = new ArrayList<StationDescription>();
    try {
      // Any failure, from a status exception in check to a missing JSON field, lands in the catch,
      // which returns an empty list and drops any stations already added.
      JSONArray playlists = new JSONObject(getString(UrlBuilder.curatedPlaylists()))
          .getJSONArray("playlists");
      for (int i = 0; i < playlists.length(); i++) {
        JSONObject playlist = playlists.getJSONObject(i);
        PlaylistId playlistId = new PlaylistId(playlist.getString("id"));
        StationId id = new StationId.Builder()
            .setType(StationDescription.Type.CURATED_PLAYLIST).setName(playlistId.toString())
            .build();
        result.add(new StationDescription(id, playlist.getString("title"),
            StationDescription.Type.CURATED_PLAYLIST, Uri.parse(UrlBuilder.playlist(playlistId))));
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error loading curated playlists", e);
      return Collections.emptyList();
    }
    return result;
  }

  @Override
  public UserProfile loadCurrentUserProfile() throws BackendUnavailableException,
      NotFoundException, AuthenticationException {
    // Checked up front because execute sends a request without the Authorization header when there
    // are no credentials, and the current-user profile only means something for a signed-in
    // account.
    if (!authenticatedUserService.hasCredentials()) {
      throw new AuthenticationException("No signed-in account");
    }
    return get(UrlBuilder.currentUserProfile(), new UserProfileSaxHandler()).getParsedData();
  }

  /**
   * Creates the playlist, then adds the videos to it in one batch.
   */
  @Override
  public void savePlaylist(String name, List<Video> playlistVideos)
      throws IOException, DuplicatePlaylistException {
    // The name is XML-escaped before it is formatted into the Atom template, so a name holding <
    // or & keeps the body well formed.
    String body = String.format(raw(R.raw.gdata_create_playlist), XmlEscaper.escape(name));
    // If post throws, no response exists yet, which is why this call sits before the try that
    // releases it.
    HttpResponse response = post(UrlBuilder.newPlaylist(), body);
    PlaylistFeedSaxHandler created = new PlaylistFeedSaxHandler();
    try {
      int status = response.getStatusLine().getStatusCode();
      // Only this 400 branch reads the body as a string; on success the entity stays unread for
      // parse below. A 400 that mentions DuplicatePlaylist becomes DuplicatePlaylistException.
      if (status == HttpStatus.SC_BAD_REQUEST
          && Stream.streamToString(response.getEntity().getContent()).contains("DuplicatePlaylist")) {
        throw new DuplicatePlaylistException(name);
      } else if (status != HttpStatus.SC_CREATED && status != HttpStatus.SC_OK) {
        throw new IOException("Creating playlist " + name + " failed: " + status);
      }
      // The answer is parsed to learn the new playlist's content src, from whose last path segment
      // its id is taken below.
      parse(response, created);
    } finally {
      Http.releaseResponse(response);
    }
    // With no videos, or with no entry in the answer to take an id from, the method returns after
    // creating the playlist and sends no batch.
    if (playlistVideos.isEmpty() || created.entries.isEmpty()) {
      return;
    }
    // The body holds one entry per video with only its id; two videos a and b give <feed
    // ...><entry><id>a</id></entry><entry><id>b</id></entry></feed>.
    StringBuilder batch = new StringBuilder("<feed xmlns=\"http://www.w3.org/2005/Atom\">");
    for (Video video : playlistVideos) {
      batch.append("<entry><id>").append(video.getId()).append("</id></entry>");
    }
    PlaylistId playlistId =
        new PlaylistId(created.entries.get(0).source.getLastPathSegment());
    response = post(UrlBuilder.playlistBatch(playlistId), batch.append("</feed>").toString());
    int status = response.getStatusLine().getStatusCode();
    Http.releaseResponse(response);
    // Integer division keeps only the status class, so 200 through 299 all give 2 and pass.
    if (status / 100 != 2) {
      throw new IOException("Adding videos to playlist " + name + " failed: " + status);
    }
  }

  @Override
  public boolean rateVideo(VideoId videoId, boolean like) {
    try {
      // The raw rating template gets "like" or "dislike" in place of its format specifier.
      HttpResponse response = post(UrlBuilder.rating(videoId),
          String.format(raw(R.raw.gdata_rate), like ? "like" : "dislike"));
      int status = response.getStatusLine().getStatusCode();
      Http.releaseResponse(response);
      // False on any non-2xx status. The catch also covers a failure to read the template, not
      // only the request.
      return status / 100 == 2;
    } catch (IOException e) {
      Log.e(LOG_TAG, "Error rating video " + videoId, e);
      return false;
    }
  }

  @Override
  public List<Contact> loadContacts() throws BackendUnavailableException, NotFoundException,
      AuthenticationException {
    return get(UrlBuilder.contacts(), new ContactsSaxHandler()).getParsedData();
  }

  @Override
  public Map<Username, ContactOnlineStatus> loadContactStatus(List<Username> usernames)
      throws BackendUnavailableException {
    try {
      // NotFoundException and AuthenticationException are both folded into
      // BackendUnavailableException, the only one this method declares.
      return new ContactStatusParser(getString(UrlBuilder.contactStatus(usernames))).parse();
    } catch (NotFoundException e) {
      throw new BackendUnavailableException(e);
    } catch (AuthenticationException e) {
      throw new BackendUnavailableException(e);
    }
  }

  @Override
  public void deleteContact(GoogleAccountName account, final Username username) {
    // Callers are on the UI thread and do not wait for the result, so the request runs in the
    // background.
    RcAsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        try {
          // The response is released unread; the status is not checked and only IOExceptions are
          // logged.
          Http.releaseResponse(
              execute(new HttpDelete(escape(UrlBuilder.deleteContact(username)))));
        } catch (IOException e) {
          Log.e(LOG_TAG, "Error deleting contact " + username, e);
        }
      }
    }, RcAsyncTask.Priority.LOW);
  }

  @Override
  public Uri loadThumbnailUri(Contact contact) throws BackendUnavailableException,
      NotFoundException, AuthenticationException {
    return get(UrlBuilder.userProfileThumbnail(contact.getUsername()),
        new PlaylistFeedSaxHandler()).firstThumbnail;
  }

  /**
   * Generic over the handler so callers get their concrete handler type back and can read its
   * fields or getParsedData(). Parse failures, including the SAX errors that parse wraps, become
   * BackendUnavailableException.
   */
  private <T extends DefaultHandler> T get(String url, T handler)
      throws NotFoundException, BackendUnavailableException, AuthenticationException {
    HttpResponse response = check(url);
    try {
      parse(response, handler);
      return handler;
    } catch (IOException e) {
      throw new BackendUnavailableException("GET " + url, e);
    } finally {
      Http.releaseResponse(response);
    }
  }

  private String getString(String url)
      throws NotFoundException, BackendUnavailableException, AuthenticationException {
    HttpResponse response = check(url);
    try {
      return Stream.streamToString(response.getEntity().getContent());
    } catch (IOException e) {
      throw new BackendUnavailableException("GET " + url, e);
    } finally {
      Http.releaseResponse(response);
    }
  }

  /**
   * GETs the URL and returns a 200 response; other statuses become exceptions: 404 NotFound,
   * 401/403 UnlinkedAccount (an account with no channel) or TokenExpired, the rest
   * BackendUnavailable.
   */
  private HttpResponse check(String url)
      throws NotFoundException, BackendUnavailableException, AuthenticationException {
    HttpResponse response;
    try {
      // Transport failures are reported as the backend being unavailable, with the URL in the
      // message.
      response = execute(new HttpGet(escape(url)));
    } catch (IOException e) {
      throw new BackendUnavailableException("GET " + url, e);
    }
    int status = response.getStatusLine().getStatusCode();
    if (status == HttpStatus.SC_OK) {
      return response;
    }
    // Starts empty so that a failed read still builds a message, and the NoLinkedAccount test
    // below then falls through to TokenExpiredException.
    String body = "";
    try {
      body = Stream.streamToString(response.getEntity().getContent());
    } catch (IOException e) {
      Log.w(LOG_TAG, "Error reading the answer of " + url, e);
    } finally {
      // Released here because a non-200 response is never handed back to the caller.
      Http.releaseResponse(response);
    }
    String message = "GET " + url + " failed: " + status + " " + body;
    // For example, a 403 whose body contains NoLinkedAccount gives UnlinkedAccountException, while
    // a 401 without that marker gives TokenExpiredException.
    if (status == HttpStatus.SC_NOT_FOUND) {
      throw new NotFoundException(message);
    } else if (status == HttpStatus.SC_UNAUTHORIZED || status == HttpStatus.SC_FORBIDDEN) {
      if (body.contains("NoLinkedAccount")) {
        throw new UnlinkedAccountException(message);
      }
      throw new TokenExpiredException(message);
    }
    // Every other status, such as a 500 or a 3xx redirect, ends here.
    throw new BackendUnavailableException(message);
  }

  private HttpResponse post(String url, String body) throws IOException {
    HttpPost post = new HttpPost(escape(url));
    // The body is encoded as UTF-8 and labelled with the Atom content type.
    post.setEntity(new StringEntity(body, "UTF-8"));
    post.setHeader("Content-Type", ATOM);
    return execute(post);
  }

  private HttpResponse execute(HttpRequestBase request) throws IOException {
    // Since get, post and deleteContact all send through here, every request carries this version
    // header; the Authorization header is added only while credentials exist, and otherwise the
    // request is sent without it.
    request.setHeader("GData-Version", "2");
    if (authenticatedUserService.hasCredentials()) {
      request.setHeader("Authorization",
          "GoogleLogin auth=" + authenticatedUserService.getCredentials().authToken);
    }
    return httpClient.execute(request);
  }

  private void parse(HttpResponse response, DefaultHandler handler) throws IOException {
    try {
      // Not namespace aware, so the handlers see the qualified names (yt:duration and so on).
      SAXParserFactory.newInstance().newSAXParser()
          .parse(response.getEntity().getContent(), handler);
    } catch (IOException e) {
      // IOExceptions pass through unchanged, and other parser exceptions such as SAXException or
      // ParserConfigurationException are wrapped so that callers handle one type.
      throw e;
    } catch (Exception e) {
      throw new IOException("Error parsing the answer", e);
    }
  }

  private String raw(int id) throws IOException {
    // Reads the whole raw resource into a string, which callers use as a String.format template.
    return Stream.streamToString(context.getResources().openRawResource(id));
  }

  /**
   * Percent-encodes the characters that the URL builders leave in partial field lists but a URI
   * must not hold, such as [ and ].
   */
  private static String escape(String url) {
    StringBuilder result = new StringBuilder();
    for (char c : url.toCharArray()) {
      // "a[0]" becomes "a%5B0%5D", and a character above 127 becomes its UTF-8 percent sequence
      // from Uri.encode. % and # are not in the list, so sequences the builders have already
      // encoded are left as they are.
      result.append(c > 127 || " \"<>[]{}|\\^`".indexOf(c) >= 0 ? Uri.encode(String.valueOf(c))
          : String.valueOf(c));
    }
    return result.toString();
  }

  /**
   * Reads the feeds that have no parser of their own: the playlists feed (title, content@src,
   * yt:countHint, thumbnail), a playlist's videos (openSearch:totalResults, yt:duration,
   * yt:videoid) and thumbnail lookups (the first media:thumbnail).
   */
  private static class PlaylistFeedSaxHandler extends DefaultHandler {

    static class Entry {
      String title;
      /**
       * Both start as Uri.EMPTY rather than null. For thumbnail, EMPTY also marks "not yet set" in
       * startElement.
       */
      Uri source = Uri.EMPTY;
      Uri thumbnail = Uri.EMPTY;
      int countHint;
      int duration;
      VideoId videoId;
    }

    final List<Entry> entries = new ArrayList<Entry>();
    int totalResults;
    /**
     * Null until the first media:thumbnail, which may be at feed level or inside an entry.
     */
    Uri firstThumbnail;
    /**
     * Cleared at every start tag, so at an end tag it holds only the text that came after the last
     * start tag, which is the element's own text for leaf elements.
     */
    private final StringBuilder buffer = new StringBuilder();
    /**
     * Never reset at </entry>, so it points to the last entry opened. Before the first entry it is
     * null, and feed-level elements other than totalResults and thumbnails are ignored.
     */
    private Entry entry;

    @Override
    public void characters(char[] chars, int start, int length) {
      buffer.append(chars, start, length);
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
      buffer.delete(0, buffer.length());
      if (name.equals("entry")) {
        entry = new Entry();
        entries.add(entry);
      } else if (name.equals("media:thumbnail") && attributes.getValue("url") != null) {
        Uri thumbnail = Uri.parse(attributes.getValue("url"));
        // Only the first thumbnail in the document is kept; later ones only fill their own entry.
        firstThumbnail = firstThumbnail == null ? thumbnail : firstThumbnail;
        // Within an entry, only the first thumbnail is kept, since later ones see a non-EMPTY
        // value.
        if (entry != null && Uri.EMPTY.equals(entry.thumbnail)) {
          entry.thumbnail = thumbnail;
        }
      } else if (entry != null && name.equals("content") && attributes.getValue("src") != null) {
        entry.source = Uri.parse(attributes.getValue("src"));
      } else if (entry != null && name.equals("yt:duration")) {
        // A yt:duration without a seconds attribute throws NumberFormatException out of the SAX
        // parse, and parse wraps it as an IOException.
        entry.duration = Integer.parseInt(attributes.getValue("seconds"));
      }
    }

    @Override
    public void endElement(String uri, String localName, String name) {
      String value = buffer.toString().trim();
      // Read before the entry check because totalResults is a feed-level element that usually
      // comes before any entry.
      if (name.equals("openSearch:totalResults")) {
        totalResults = Integer.parseInt(value);
      } else if (entry == null) {
        return;
      } else if (name.equals("title")) {
        // The feed's own title comes before the first entry, while entry is still null, so it is
        // skipped above.
        entry.title = value;
      } else if (name.equals("yt:countHint")) {
        entry.countHint = Integer.parseInt(value);
      } else if (name.equals("yt:videoid")) {
        entry.videoId = new VideoId(value);
      }
    }
  }
}
