package com.google.android.ytremote.backend.station;

import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.ytremote.model.Page;
import com.google.android.ytremote.model.PlaylistId;
import com.google.android.ytremote.model.TopicId;
import com.google.android.ytremote.model.Username;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.util.Join;
import com.google.android.ytremote.util.Nullable;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A collection of functions to build the various URLs needed to access station
 * resources.
 * 
 */
public class UrlBuilder {

  private static final String BASE_URL = "https://gdata.youtube.com/feeds/api/";

  /**
   * Regions that get a region-specific standard feed.
   */
  public static final Set<String> SUPPORTED_REGIONS = new HashSet<String>(
      Arrays.asList("AU", "BR", "CA", "CZ", "DE", "DK", "ES", "FI", "FR", "GB",
          "GR", "HK", "HU", "IE", "IL", "IN", "IT", "JP", "KR", "MX", "NL",
          "NO", "NZ", "PL", "PT", "RU", "SE", "TW", "US"));

  private static final String PARTY_QR_CODE_URL =
      "http://chart.apis.google.com/chart?cht=qr&chs=350x350&chl=";

  /**
   * Partial response fields with thumbnail information (URLs, etc.) about the
   * videos in a playlist.
   */
  private static final String PLAYLIST_VIDEOS_PARTIAL_GET =
      "openSearch:totalResults,entry(media:group(yt:duration," +
      "yt:videoid,media:thumbnail[@yt:name='%s'](@url)))";

  /**
   * Partial response fields for playlists: content source, title, publication
   * date, video count and thumbnail.
   */
  private static final String PLAYLIST_PARTIAL_GET =
      "entry(content(@src),title,published,yt:countHint,media:group("
      + "media:thumbnail[@yt:name='%s'](@url)))";

  private static final String THUMBNAIL_PARTIAL_GET =
      "entry(media:group(media:thumbnail[@yt:name='%s'](@url)))";

  /**
   * Assigned once in the static block below. The entry list must be built first, because the feed
   * list is derived from it.
   */
  private static final String VIDEO_ENTRY_PARTIAL_GET;
  private static final String VIDEO_FEED_PARTIAL_GET;

  static {
    // media:content excludes formats 1, 5 and 10
    StringBuilder builder = new StringBuilder();
    // VideoFeedSaxHandler drops every entry without yt:duration, so removing that field here would
    // empty every parsed feed. The single %s is the thumbnail size filled in by
    // formatForThumbnail, so any literal percent sign added to this template would have to be
    // written as %%.
    builder
        .append("title,app:control(yt:state),media:group(")
        .append("media:credit[@role='uploader'](),")
        .append("media:restriction(@relationship),")
        .append("media:thumbnail[@yt:name='%s'](@url),")
        .append("media:content[not(@yt:format='1')")
        .append(" and not(@yt:format='10') and not(@yt:format='5')](@url,@yt:format),")
        .append("yt:duration,yt:videoid,yt:uploaded),")
        .append("yt:statistics(@viewCount),")
        .append("yt:accessControl[@action='autoPlay']");
    VIDEO_ENTRY_PARTIAL_GET = builder.toString();
    // Wrapping the list in entry(...) applies the per-video fields to every entry of a feed
    // response.
    VIDEO_FEED_PARTIAL_GET =
        "entry(" + VIDEO_ENTRY_PARTIAL_GET.replace("media:description,", "") + ")";
  }

  // the URL where topics of a given video are available. there are two
  // parameters to fill
  private static final String VIDEO_TOPICS_URL =
      "https://www.youtube.com/api/lounge/data/videotopics?videoid=%s&language=%s";

  private static final String TOPIC_URL =
      "https://www.youtube.com/api/lounge/data/topic?topicid=%s&language=%s&country=%s";

  private static final String THUMBNAIL_SIZE_DEFAULT = "default";

  private static final String THUMBNAIL_SIZE_HQ = "hqdefault";

  /**
   * Partial response fields for the current user's profile.
   * 
   * <pre>
   * Format of profile partial:
   *    gd:feedLink extracts the number of subscriptions and favorites
   *    yt:username extracts user's username
   * </pre>
   */
  private static final String USER_PROFILE_PARTIAL_GET =
      "gd:feedLink(@rel,@countHint),yt:username";

  private static final String TWITTER_BASE =
      "http://search.twitter.com/search.json?rpp=3&q=from:";

  /**
   * Twitter for the user
   */
  public static Uri twitterFeed(final Username username) {
    return Uri.parse(TWITTER_BASE + username.toString());
  }

  /**
   * Location that allows to see what the user has been posting recently on
   * Twitter.
   */
  public static Uri twitterLink(final String twitterId) {
    return Uri.parse("http://mobile.twitter.com/" + twitterId);
  }

  /**
   * Videos from the user's subscriptions
   */
  public static String newSubscriptionVideos() {
    return BASE_URL + "users/default/newsubscriptionvideos?v=2";
  }

  /**
   * Videos that YouTube recommends to the user
   */
  public static String recommended() {
    return BASE_URL + "users/default/recommendations?v=2";
  }

  /**
   * User's favorite videos
   */
  public static String favorites() {
    return BASE_URL + "users/default/favorites?v=2";
  }

  /**
   * This URL returns the username and status of each contact.
   */
  public static String contacts() {
    return BASE_URL + "users/default/contacts?v=2&max-results=50&fields=entry("
      + "yt:username," + "yt:status)";
  }

  /**
   * The URL for purposes of contact status update
   */
  public static String contactStatus(final List<Username> usernames) {
    // %2C is a percent-encoded comma, so usernames a and b become contacts=a%2Cb.
    return "https://www.youtube.com/api/lounge/data/contacts?contacts="
      + Join.join("%2C", usernames);
  }

  /**
   * Curated playlists
   */
  public static String curatedPlaylists() {
    return "https://www.youtube.com/api/lounge/data/curated_playlists";
  }

  /**
   * User's playlists
   */
  public static String curatedPlaylists(final Username username) {
    return "https://www.youtube.com/console_profile_playlists?user="
        + username
        + "&order_by=name";
  }

  /**
   * The current user's playlists with title, publication date, video count,
   * content source and thumbnail.
   * 
   * <pre>
   * Format of playlist partial:
   *  v            - version 2;
   *  max-results  - at most 50 playlists
   *  fields       - lists the fields to be returned (simulating a "partial GET")
   * </pre>
   */
  public static String playlists(final Username username, boolean highRes) {
    String baseUrl = BASE_URL + "users/default/playlists?v=2&max-results=50&fields=";
    return baseUrl + formatForThumbnail(PLAYLIST_PARTIAL_GET, highRes);
  }

  /**
   * URL to store new playlist
   */
  public static String newPlaylist() {
    return BASE_URL + "users/default/playlists";
  }

  /**
   * Thumbnail information (URLs, etc.) about the videos in a given playlist.
   * <br/>
   * Version 2;
   */
  public static String playlistAdditionalInfo(Uri uri, boolean highRes) {
    // The query is appended after a literal ?, so the given URI must not already carry a query.
    return uri.toString() + "?v=2&max-results=50&fields="
      + formatForThumbnail(PLAYLIST_VIDEOS_PARTIAL_GET, highRes);
  }

  /**
   * URL of playlist item to modify (delete etc)
   */
  public static String playlist(final PlaylistId playlistId) {
    return BASE_URL + "playlists/" + playlistId;
  }

  public static String playlistBatch(final PlaylistId playlistId) {
    return playlist(playlistId) + "/batch";
  }

  /**
   * Videos that the user has saved to watch later
   */
  public static String watchLater() {
    return BASE_URL + "users/default/watch_later";
  }

  /**
   * Returns the URL of a page of videos for a given backend feed.
   *
   * @param feedUrl the URL of the feed
   * @param page the page offset and size (number of elements)
   * @return the page of videos in the feed starting at the page offset
   *         formatted as a GData partial response
   */
  public static String videos(final Uri feedUrl, final Page page, boolean highRes) {
    // buildUpon keeps any query already on the feed URL. appendQueryParameter percent-encodes each
    // value, so here the partial field list is sent encoded, unlike the string-built URLs in this
    // class.
    Uri.Builder builder = feedUrl.buildUpon();

    builder.appendQueryParameter("start-index", String.valueOf(page.getStart()));
    builder.appendQueryParameter("max-results", String.valueOf(page.size()));
    builder.appendQueryParameter("fields", formatForThumbnail(VIDEO_FEED_PARTIAL_GET, highRes));

    return builder.build().toString();
  }

  /**
   * Videos related to the given one
   */
  public static String related(final VideoId videoId) {
    return BASE_URL + "videos/" + videoId + "/related?v=2";
  }

  /**
   * Videos uploaded by the given user
   */
  public static Uri userUploads(final Username username) {
    return Uri.parse(BASE_URL + "users/" + username + "/uploads?v=2");
  }

  /**
   * One video, with the same partial response fields as a video of a feed
   */
  public static String video(final VideoId videoId, boolean highRes) {
    return BASE_URL + "videos/" + videoId + "?v=2&fields="
      + formatForThumbnail(VIDEO_ENTRY_PARTIAL_GET, highRes);
  }

  /**
   * URL to post the current user's rating of a video to
   */
  public static String rating(final VideoId videoId) {
    return BASE_URL + "videos/" + videoId + "/ratings";
  }

  /**
   * Returns search URL for a {@link String}
   */
  public static Uri search(final String queryString) {
    // Uri.encode escapes spaces, & and =, so the whole text stays one q parameter. For example,
    // "cats & dogs" becomes cats%20%26%20dogs.
    return Uri.parse(BASE_URL + "videos?v=2&q=" + Uri.encode(queryString));
  }

  /**
   * Returns the URL at which topics of the given video are available.
   */
  public static String videoTopics(final VideoId videoId, final String language) {
    return String.format(VIDEO_TOPICS_URL, videoId, language);
  }

  /**
   * Returns the URL at which videos related to the given topic are available.
   */
  public static String topic(final TopicId topicId, final String language,
      final String country, @Nullable Location location) {
    // String.format inserts the toString of each id. Language and country go in unencoded.
    String result = String.format(TOPIC_URL, topicId, language, country);
    if (location != null) {
      // Coordinates are written with Double.toString, so very small values appear in exponent
      // form. For example, 0.0001 becomes 1.0E-4.
      result += "&latitude=" + location.getLatitude() + "&longitude=" + location.getLongitude();
    } else {
      result += "&latitude=0&longitude=0"; // Default values when no location is known
    }
    return result;
  }

  /**
   * Returns the URL of a QR code image for the given party code.
   */
  public static String partyQrCode(final String qrCode) {
    // The single-argument URLEncoder.encode uses the platform default charset and turns spaces
    // into +. For example, "a b" becomes a+b.
    return PARTY_QR_CODE_URL + URLEncoder.encode(qrCode);
  }

  /**
   * Generates the current user's profile URL
   */
  public static String currentUserProfile() {
    return BASE_URL + "users/default?fields=" + USER_PROFILE_PARTIAL_GET;
  }

  /**
   * Generates a user's profile thumbnail URL
   */
  public static String userProfileThumbnail(final Username userId) {
    final StringBuilder builder = new StringBuilder();
    builder.append(BASE_URL)
        .append("users/")
        .append(userId.toString())
        .append("?v=2&fields=")
        .append("media:thumbnail");
    return builder.toString();
  }

  /**
   * The URL for purposes of deleting a contact.
   */
  public static String deleteContact(final Username username) {
    return BASE_URL + "users/default/contacts/" + username.toString();
  }

  /**
   * Returns the default thumbnail URL for a video.
   */
  public static Uri thumbnail(final VideoId videoId) {
    return Uri.parse("http://i.ytimg.com/vi/" + videoId.toString() + "/default.jpg");
  }

  /**
   * The following URL results in a feed with the following information about
   * three videos in the given feed: thumbnail URLs for the three videos at a
   * fixed resolution to avoid mixing and matching
   */
  public static String threeVideoThumbnails(final Uri url, boolean highRes) {
    // As in playlistAdditionalInfo, the URI must have no query yet. max-results=3 limits the feed
    // to three entries.
    return url.toString() + "?v=2&max-results=3&fields="
      + formatForThumbnail(THUMBNAIL_PARTIAL_GET, highRes);
  }

  private static String formatForThumbnail(String partialGet, boolean highRes) {
    String thumbNailSize = highRes ? THUMBNAIL_SIZE_HQ : THUMBNAIL_SIZE_DEFAULT;
    return String.format(partialGet, thumbNailSize);
  }

  /**
   * Returns a URL of today's most viewed videos standard feed.
   *
   * @param category one of the supported video update categories or "All"
   * @param regionId a two letter region identifier (ISO 3166-1) or a null value
   * @return url for the standard feed
   */
  public static Uri standardFeed(final String category, final String regionId) {
    final String mostViewed = "most_viewed";

    // standardFeed("Music", "gb") yields .../standardfeeds/GB/most_viewed_Music?time=today.
    // standardFeed("All", null) yields .../standardfeeds/most_viewed?time=today.
    Uri.Builder builder = Uri.parse(BASE_URL).buildUpon().appendPath("standardfeeds");

    // check if the given region is a supported one, in which case the feed's url
    // contains it
    if (!TextUtils.isEmpty(regionId)) {
      // Locale.US keeps the upper-casing independent of the device locale, so "in" always becomes
      // "IN". A null, empty or unlisted region leaves the region segment out.
      String uppercaseRegion = regionId.toUpperCase(Locale.US);
      if (SUPPORTED_REGIONS.contains(uppercaseRegion)) {
        builder.appendPath(uppercaseRegion);
      }
    }

    // Only the exact, case-sensitive string "All" selects the plain feed. Any other value, null
    // included, is appended after an underscore.
    if ("All".equals(category)) {
      builder.appendPath(mostViewed);
    } else {
      builder.appendPath(mostViewed + "_" + category);
    }
    builder.appendQueryParameter("time", "today");
    return builder.build();
  }
}
