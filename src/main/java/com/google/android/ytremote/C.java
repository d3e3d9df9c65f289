/*
 * Holds app-wide configuration constants in nested classes: pref keys, dialog ids, hosts,
 * timeouts, discovery targets and cache settings. Only gdata computes a value at runtime: its
 * client string comes from the installed package's versionCode, read through the Context stored by
 * init. Because of that, init must be called before anything reads gdata.client. Every other
 * member is a fixed value.
 */
package com.google.android.ytremote;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.ytremote.util.Preconditions;

/**
 * Application configuration.
 */
public final class C {
  private static final String LOG_TAG = C.class.getCanonicalName();

  public enum request {
    PAIR_WITH_SCREEN,
    PREFERENCES,
    SELECT_ACCOUNT,
  }

  // Minimal context dependency. Call init before using.
  private static Context context;
  /**
   * Must run before gdata.client is first read, since gdata's static initializer reads this
   * context; the passed Context is kept in a static field for as long as C stays loaded.
   */
  public static void init(Context toInit) {
    context = toInit;
  }

  public static final class auth {
    // SharedPrefs key for auth settings.
    public static final String pref_key = "auth";
    // SharedPrefs key for device key.
    public static final String device_key = "device_key";
    // SharedPrefs key for device id.
    public static final String device_id = "device_id";

  }

  /**
   * Each number from 1000 to 1024 is used exactly once here; a new entry should take an unused
   * value such as 1025.
   */
  public static final class dialog {
    public static final int confirm_delete = 1004;
    public static final int account_chooser = 1000;
    public static final int error_duplicate_screen_name = 1011;
    public static final int error_failed_to_pair_with_screen = 1013;
    public static final int error_connecting_to_the_screen = 1010;
    public static final int error_authentication_failed = 1009;
    public static final int duplicate_playlist = 1006;
    public static final int clear_history_confirmation = 1003;
    public static final int enter_playlist_name = 1007;
    public static final int invalid_pairing_code = 1016;
    public static final int screen_name = 1022;
    public static final int choose_screen = 1002;
    public static final int no_screen_detected = 1020;
    public static final int connecting_to_lounge_server = 1005;
    public static final int authorizing = 1001;
    public static final int error_saving_playlist = 1015;
    public static final int error_empty_screen_name = 1012;
    public static final int error_network_not_available = 1014;
    public static final int error = 1008;
    public static final int mobile_tos = 1019;
    public static final int tos_and_privacy = 1024;
    public static final int loading = 1017;
    public static final int loading_leanback = 1018;
    public static final int show_me_how = 1023;
    public static final int progress = 1021;
  }

  /**
   * Nested classes initialise lazily, so this block runs on the first read of client; constant
   * fields such as host are inlined by the compiler and do not trigger it.
   */
  public static final class gdata {
    public static final String host = "https://gdata.youtube.com";
    public static String client;
    static {
      // Kept when the package lookup fails; on success e.g. versionCode 12 gives yt-remote-v12.
      client = "yt-remote-v0";
      // Rejects a null context, with this message, when init has not been called before first use.
      Preconditions.checkNotNull(context, "Please call init() before using C.java");
      PackageManager pm = context.getPackageManager();
      try {
        // Looks up this fixed package name rather than the running app's own, so an install under
        // another package name hits NameNotFoundException and keeps yt-remote-v0.
        PackageInfo info = pm.getPackageInfo("com.google.android.ytremote", 0);
        int client_versionNo = info.versionCode;
        client = "yt-remote-v" + client_versionNo;
      } catch (PackageManager.NameNotFoundException e) {
        Log.e(LOG_TAG, "Error retrieving app version", e);
      }
    }
    public static final String developer_key = "YOUR_DEVELOPER_KEY";
    public static final String developer_secret = "YOUR_DEVELOPER_SECRET";
  }

  public static final class youtube {
    public static final String host = "https://www.youtube.com";
    public static final String dev_host = "http://dev.gdata.youtube.com";
  }

  public static final class http {
    // HTTP message timeouts
    public static final int CONNECT_TIMEOUT_MS = 1000;
    /**
     * Connection attempts give up after 1 s, while a read after connecting may wait up to 5 s.
     */
    public static final int READ_TIMEOUT_MS = 5000;
  }

  public static final class dlna {
    /**
     * A static final false is a compile-time constant, so branches guarded by it can be removed at
     * compile time.
     */
    public static final boolean ENABLED = false;
  }

  public static final class ssdp {
    // The UPnP Search Target for a video playback device
    public static final String PRESENTATION_DEVICE_TARGET =
        "urn:schemas-upnp-org:service:AVTransport:1";

    public static final String LEANBACK_SSDP_TARGET = "urn:restful-tv-org:service:launcher:1";

    public static final boolean ENABLED = false;
  }

  /**
   * All keys below share the preferences file named by name.
   */
  public static final class pref {
    // SharedPrefs name for all:
    public static final String name = "lounge";

    public static final String user_account = "user_account";
    public static final String username = "username";

    public static final String prefkey_hide_online_status = "hide_online_status";

    public enum CuratedPlayilistSource {
      CONSOLE, SERVLET
    }

    /**
     * Fixed at compile time to SERVLET; nothing here ever selects CONSOLE.
     */
    public static final CuratedPlayilistSource curated_playlist_source =
        CuratedPlayilistSource.SERVLET;

    public static final String connect_to_screen = "connect_to_screen";
    public static String screen_id = "screen_id";

    public static String welcome_screen = "welcome_screen_v3";

    public static String tos_accepted = "tos_accepted";

    public static String dont_show_slow_network_warning = "slow_network_warning";
    public static String dont_show_nfc_disabled_warning = "nfc_disabled_warning";
    public static String dont_show_volume_promo = "volume_promo";

    /**
     * These two URIs carry a %s slot for the hl parameter, so they need String.format with one
     * argument before use.
     */
    public static String faq_uri = "http://www.google.com/support/youtube/?hl=%s&p=ytremote_all";
    public static String tips_uri = "http://www.google.com/support/youtube/?hl=%s&p=ytremote_tips";

    public static String uri_youtube_terms = "http://www.google.com/gwt/x?u=" +
        "http://www.youtube.com/t/terms";
    public static String uri_youtube_privacy = "http://www.google.com/gwt/x?u=" +
        "http://www.youtube.com/t/privacy";
    public static String uri_mobile_terms = "http://m.google.com/tos";
    public static String uri_mobile_privacy = "http://m.google.com/privacy";


    public static String hq = "player_hq";
  }

  public static final class station {
    // StationIds prefixes:
    public static final String PLAYLIST_STATION_ID_PREFIX = "playlist";
    public static final String PERSONALIZED_STATION_ID_PREFIX = "personalized";
    public static final String PERSONALIZED_CHANNEL_PREFERENCES_PREFIX = "showPersonalized";

    // Used when category is not defined for a station.
    public static final String CATEGORY_ALL = "All";

    // Maximum playlist count retrieved from the server per request.
    public static final int PLAYLISTS_LOAD_COUNT = 50;
    /**
     * Personalized channels are requested 10 at a time against 50 for playlists, while both
     * default maximums below are 3.
     */
    public static final int PERSONALIZED_CHANNELS_LOAD_COUNT = 10;

    public static final int MAX_PLAYLISTS_DEFAULT = 3;
    public static final int MAX_PERSONALIZED_CHANNELS_DEFAULT = 3;
  }

  /**
   * Unlike the https hosts above, this endpoint uses port 80, the standard plain HTTP port.
   */
  public static final class browser_channel {
    public static final String SERVER_TYPE = "youtube_lounge_remote";
    public static final String DEVICE_TYPE = "REMOTE_CONTROL";
    public static final String lounge_server = "www.youtube.com";
    public static final String path = "/api/lounge/bc/";
    public static final int port = 80;
  }

  public static final class analytics {
    public static final String dogfood_property_id = "YOUR_DOGFOOD_PROPERTY_ID";
    public static final String test_property_id = "YOUR_TEST_PROPERTY_ID";
  }

  public static final class cache {
    // Stations Cache:
    public static final long station_description_cache_expiry_ms = 24 * 60 * 60 * 1000; // a day.
    public static final String station_description_cache = "station_description";
    /**
     * These products are computed in int before widening to long: a day is 86,400,000 and 6 hours
     * 21,600,000, but a span of 25 days or more exceeds 2,147,483,647 and would overflow unless
     * one factor is written as a long, e.g. 30L.
     */
    public static final long station_content_cache_expiry_ms = 6 * 60 * 60 * 1000; // 6 hours.
    public static final String station_content_cache = "station_content";
    public static final String playlists_cache = "playlists";
    public static final int topic_in_memory_cache_size = 20;
    public static final int video_in_memory_cache_size = 100;
    public static final int topic_snippet_in_memory_cache_size = 10;
  }
}
