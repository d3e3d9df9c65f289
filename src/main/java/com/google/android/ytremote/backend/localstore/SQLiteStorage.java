/*
 * Keeps the remote app's local cache and settings in an on-device SQLite database: play state,
 * known screens, the last used screen, contacts, blocked users, and expiring copies of station
 * videos and playlists. The constructor opens the database on a background thread, and every
 * public method first waits on initializerLatch, so no call touches db before it is ready. Methods
 * returning Future run on one single-thread executor, in the order they were submitted; the others
 * run on the caller's thread. Expiring tables are listed in an expiration table and mirrored in
 * the expiryTime map, and reads treat a table with no live entry there as missing.
 */
package com.google.android.ytremote.backend.localstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.youtube.utils.Clock;
import com.google.android.youtube.utils.Util;
import com.google.android.ytremote.backend.logic.LocalStorage;
import com.google.android.ytremote.model.Contact;
import com.google.android.ytremote.model.Contacts;
import com.google.android.ytremote.model.GoogleAccountName;
import com.google.android.ytremote.model.PlayState;
import com.google.android.ytremote.model.PlaylistDescription;
import com.google.android.ytremote.model.Screen;
import com.google.android.ytremote.model.ScreenId;
import com.google.android.ytremote.model.ScreenInfo;
import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.model.Username;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.util.VisibleForTesting;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Implementation of the {@link LocalStorage} interface that is backed by an
 * SQLite database.
 */
public class SQLiteStorage implements LocalStorage {

  public static enum ContactMergeStrategy {
    ADD,
    REPLACE,
  }

  private static final String LOG_TAG = SQLiteStorage.class.getCanonicalName();

  /**
   * Name of the database file; a different name makes the helper start from a new, empty file.
   */
  private static final String DATABASE_NAME = "ytremote_v15.db";

  /**
   * Schema version passed to SQLiteOpenHelper; raising it makes OpenHelper.onUpgrade run on the
   * next open, and that wipes the cache through clearAll.
   */
  private static final int DATABASE_VERSION = 1;

  private static final String PLAYSTATE = "playstate";

  private static final String SCREEN_INFO = "screen_info";

  private static final String LAST_SCREEN_INFO = "last_screen_info";

  private static final String CONTACTS = "contacts";

  private static final String BLOCKED_USERS = "blocked_users";

  /**
   * A contact is unique per (account, username): inserting the same pair again makes SQLite delete
   * the old row and insert the new one, so addContact also serves as an update.
   */
  private static final String CONTACTS_SCHEMA = "(pkey INTEGER PRIMARY KEY, account TEXT, username TEXT, thumbnailUri TEXT, relationship TEXT, partyStatus TEXT, UNIQUE (account, username) ON CONFLICT REPLACE)";

  /**
   * Blocking a user twice leaves a single row, because the conflict on username replaces the
   * earlier row.
   */
  private static final String BLOCKED_USERS_SCHEMA = "(pkey INTEGER PRIMARY KEY, username TEXT UNIQUE ON CONFLICT REPLACE)";

  /**
   * One row per cached table: id is the table name and expiration is the epoch-millisecond time
   * after which the table counts as stale. A unique id means a table has at most one expiration.
   */
  private static final String EXPIRATION_SCHEMA = "(pkey INTEGER PRIMARY KEY, id TEXT UNIQUE ON CONFLICT REPLACE, expiration INTEGER)";

  /**
   * Column order matters: getPlayState reads columns by index (1 videoId, 2 position, 3
   * isPlaying), with index 0 being pkey.
   */
  private static final String PLAYSTATE_SCHEMA = "(pkey INTEGER PRIMARY KEY, videoId TEXT, position REAL, isPlaying INTEGER)";

  /**
   * Shared by screen_info and last_screen_info, and getScreenInfo reads these columns by index 1
   * to 5 in exactly this order.
   */
  private static final String SCREEN_INFO_SCHEMA = "(pkey INTEGER PRIMARY KEY, accessType INTEGER, screenId TEXT, loungeToken TEXT, name TEXT, dateAdded LONG)";

  private static final String PLAYSTATE_INSERT = "insert into playstate(videoId, position, isPlaying) VALUES (?, ?, ?)";

  private static final String SCREEN_INFO_INSERT = "insert into screen_info(accessType, screenId, loungeToken, name, dateAdded) VALUES (?, ?, ?, ?, ?)";

  private static final String LAST_SCREEN_INFO_INSERT = "insert into last_screen_info(accessType, screenId, loungeToken, name, dateAdded) VALUES (?, ?, ?, ?, ?)";

  private static final String SCREEN_INFO_DELETE_BY_ID = "delete from screen_info where screenId = (?)";

  private static final String SCREEN_INFO_DELETE_BY_TOKEN = "delete from screen_info where loungeToken = (?)";

  /**
   * Rows are keyed by playlist id; storing a playlist whose id already exists replaces that row
   * instead of adding a second one.
   */
  private static final String USER_PLAYLISTS_SCHEMA = "(pkey INTEGER PRIMARY KEY, id TEXT UNIQUE ON CONFLICT REPLACE, name TEXT, url TEXT, videoCount INTEGER, totalLength INTEGER, thumbnailUrl TEXT, videoids TEXT)";

  /**
   * Unlike the user playlists schema, id is not unique here, so doStoreStationList empties the
   * table before each write.
   */
  private static final String STATION_DESCRIPTION_SCHEMA = "(pkey INTEGER PRIMARY KEY, id TEXT, name TEXT, type TEXT, sources TEXT)";

  /**
   * Layout of each per-station video table; getStation looks columns up by name, and
   * bindVideoToStatement fills them in this order.
   */
  private static final String VIDEOS_SCHEMA = "(pkey INTEGER PRIMARY KEY, id TEXT, author TEXT, title TEXT, duration INTEGER, format2Url TEXT, format3Url TEXT, format6Url TEXT, format9Url TEXT, thumbnailUrl TEXT, publicationTime LONG, viewCount LONG, autoPlayModerated INTEGER,loadingState TEXT)";

  /**
   * Stands in for a user so that curated playlists share playlistsTableFor's naming and the
   * expiration handling of user playlists.
   */
  private static final Username CURATED_USERNAME = new Username("__CURATED_USER__");

  /**
   * Prefix of the per-station video tables; the station id is run through Util.scrub and appended
   * to it.
   */
  private static final String STATION_CONTENT_TABLE = "station_";

  /**
   * Passed to clearExpiredTables by clearAll. Since now > expiration must hold for a drop, and
   * every stored expiration is at most END_OF_UNIVERSE (MAX - 1), all registered tables are
   * dropped.
   */
  private static final long AFTER_END_OF_UNIVERSE = Long.MAX_VALUE;

  /**
   * Expiration used for tables that should outlive any real clock time. clearExpirable passes this
   * value as "now": a table expiring at END_OF_UNIVERSE survives (MAX - 1 > MAX - 1 is false),
   * while one expiring at, say, 5_000 is dropped.
   */
  private static final long END_OF_UNIVERSE = Long.MAX_VALUE - 1;

  private static final String EXPIRATION = "expiration";

  private static final String USER_PLAYLSITS_TABLE = "playlists";

  /**
   * The %s placeholders in these templates are filled with the target table name by String.format
   * before the statement is compiled.
   */
  private static final String USER_PLAYLISTS_INSERT = "insert into %s (id, name, url, videoCount, totalLength, thumbnailUrl, videoids) values (?, ?, ?, ?, ?, ?, ?)";

  private static final String STATION_DESCRIPTION_INSERT = "insert into %s (id, name, type, sources) values (?, ?, ?, ?)";

  private static final String VIDEOS_INSERT = "insert into %s (id, author, title, duration, format2Url, format3Url, format6Url, format9Url, thumbnailUrl, publicationTime, viewCount, autoPlayModerated, loadingState) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

  /**
   * The first 13 placeholders follow the same order as VIDEOS_INSERT, so bindVideoToStatement
   * serves both. The 14th, in the where clause, is the id of the row to update.
   */
  private static final String VIDEOS_UPDATE = "update %s set id=?, author=?, title=?, duration=?, format2Url=?, format3Url=?, format6Url=?, format9Url=?, thumbnailUrl=?, publicationTime=?, viewCount=?, autoPlayModerated=?, loadingState=? where id=?";

  /**
   * In-memory copy of the expiration table (table name to epoch-millisecond expiry) that
   * expiredOrNotExist reads. It is filled from disk by clearExpiredTables during initDb and
   * updated by addCacheExpiration; the methods that touch it synchronize on this.
   */
  private final Map<String, Long> expiryTime;

  /**
   * A single worker thread, so asynchronous writes run one at a time in submission order; for
   * example, a storeStation followed by updateStationVideo updates the freshly stored table.
   */
  private final ExecutorService executor;

  private final Context context;

  private final OpenHelper openHelper;

  /**
   * Assigned by the initializer thread; other threads read it only after awaitInitialization,
   * whose latch makes that assignment visible to them.
   */
  private SQLiteDatabase db;

  private SQLiteStatement insertScreenStatement;

  /**
   * Prepared statements compiled once in initDb and reused; each use clears or rebinds its
   * arguments first so values from the previous call are not carried over.
   */
  private SQLiteStatement insertScreenInfoStatement;

  private SQLiteStatement insertLastScreenInfoStatement;

  private SQLiteStatement deletePermanentScreenStatement;

  private SQLiteStatement deleteTemporaryScreenStatement;

  private SQLiteStatement insertPlayStateStatement;

  // Initialization of the DB occurs out of the critical path.
  private final CountDownLatch initializerLatch;

  /**
   * Source of the current time, used for expiration stamps and for expiry checks.
   */
  private final Clock clock;

  /**
   * Lifetime given to playlist and station-description tables on each store, counted from the
   * store time.
   */
  private final long stationExpirationMillis;

  /**
   * Lifetime of a station's video table when storeStation is called with expires set to true.
   */
  private final long stationContentExpirationMillis;

  /**
   * Opening the database through this helper runs onCreate for a new file and onUpgrade when
   * DATABASE_VERSION differs from the stored version.
   */
  private class OpenHelper extends SQLiteOpenHelper {
    OpenHelper(Context context, Clock clock) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      createStaticTables(db);
    }

    /**
     * Version changes are not migrated: every registered table is dropped and the static tables
     * are created again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
          + ", which will destroy all old data");
      clearAll(db);
    }
  }

  /**
   * Returns at once; opening and preparing the database happen on a separate thread, and methods
   * called before that finishes block in awaitInitialization.
   */
  public SQLiteStorage(Context context, Clock clock, long stationMetadataExpirationMillis,
      long stationContentExpirationMillis) {
    this.expiryTime = new HashMap<String, Long>();
    this.context = context;
    this.openHelper = new OpenHelper(context, clock);
    this.stationExpirationMillis = stationMetadataExpirationMillis;
    this.stationContentExpirationMillis = stationContentExpirationMillis;
    this.clock = clock;
    this.initializerLatch = new CountDownLatch(1);
    // countDown follows initDb whether initDb finishes normally or returns early after a failed
    // open, so waiting methods are released in both cases.
    new Thread("SQLiteStorage Initializer") {
      @Override
      public void run() {
        initDb();
        initializerLatch.countDown();
      }
    }.start();
    this.executor = Executors.newSingleThreadExecutor();
  }

  @Override
  public void addScreen(ScreenId id, String name) {
    awaitInitialization();
    try {
      insertScreenStatement.clearBindings();
      insertScreenStatement.bindString(1, id.toString());
      insertScreenStatement.bindString(2, name);
      insertScreenStatement.executeInsert();
    } catch (Exception e) {
      Log.w(LOG_TAG, "Error storing screen: " + name, e);
    }
  }

  /**
   * Runs on the executor, and the returned Future completes after the insert or after a logged
   * SQLException. A thumbnail URI that is null is stored as SQL NULL, which getContacts turns back
   * into a null Uri.
   */
  @Override
  public Future<?> addContact(final GoogleAccountName account, final Contact contact) {
    return executor.submit(new Runnable() {
      @Override
      public void run() {
        awaitInitialization();
        try {
          db.execSQL("INSERT INTO " + CONTACTS
              + "(account, username, thumbnailUri, relationship, partyStatus) VALUES(?, ?, ?, ?, ?)",
              new Object[] {account.toString(), contact.getUsername().toString(),
                  contact.getThumbnailUri() == null ? null : contact.getThumbnailUri().toString(),
                  contact.getRelationship().name(), contact.getPartyStatus().name()});
        } catch (SQLException e) {
          Log.w(LOG_TAG, "Error storing contact: " + contact, e);
        }
      }
    });
  }

  /**
   * Runs synchronously on the caller's thread; a duplicate username replaces its existing row, so
   * blocking is idempotent.
   */
  @Override
  public void addBlockedUser(Username username) {
    awaitInitialization();
    try {
      db.execSQL("INSERT INTO " + BLOCKED_USERS + "(username) VALUES(?)",
          new Object[] {username.toString()});
    } catch (SQLException e) {
      Log.w(LOG_TAG, "Error blocking user: " + username, e);
    }
  }

  @Override
  public Future<?> addStationVideo(final StationId station, final Video video) {
    return executor.submit(new Runnable() {
      @Override
      public void run() {
        doAddStationVideo(station, video);
      }
    });
  }

  /**
   * Synchronizes on this so the drop-and-recreate cannot interleave with addCacheExpiration or
   * expiry checks from other threads.
   */
  @Override
  public void clearAll() {
    awaitInitialization();
    synchronized (this) {
      clearAll(db);
    }
  }

  /**
   * Drops only tables with a finite expiration, leaving those stamped END_OF_UNIVERSE, regardless
   * of the actual clock time.
   */
  @Override
  public void clearExpirable() {
    awaitInitialization();
    synchronized (this) {
      clearExpiredTables(db, END_OF_UNIVERSE);
    }
  }

  /**
   * The table itself is dropped, so later reads fail on the missing table and getLastScreenInfo
   * returns null until storeLastScreenInfo recreates it.
   */
  @Override
  public Future<?> clearLastScreenInfo() {
    return executor.submit(new Runnable() {
      @Override
      public void run() {
        doClearLastScreenInfo();
      }
    });
  }

  @VisibleForTesting(productionVisibility = VisibleForTesting.Visibility.PRIVATE)
  public void closeDb() {
    this.db.close();
  }

  /**
   * Returns an empty set when the table has no rows or the query fails.
   */
  @Override
  public Set<Username> getBlockedUsers() {
    awaitInitialization();
    Set<Username> result = new HashSet<Username>();
    Cursor cursor = null;
    try {
      cursor = db.query(BLOCKED_USERS, new String[] {"username"}, null, null, null, null, null);
      while (cursor.moveToNext()) {
        result.add(new Username(cursor.getString(0)));
      }
    } catch (SQLiteException e) {
      Log.w(LOG_TAG, "Error reading blocked users", e);
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Ordering by pkey returns contacts in the order they were inserted. Relationship and party
   * status are stored as enum names by addContact, and valueOf maps them back.
   */
  @Override
  public Contacts getContacts() {
    awaitInitialization();
    Contacts result = new Contacts();
    Cursor cursor = null;
    try {
      cursor = db.query(CONTACTS, new String[] {
          "account", "username", "thumbnailUri", "relationship", "partyStatus"
          }, null, null, null, null, "pkey");
      while (cursor.moveToNext()) {
        String thumbnailUri = cursor.getString(2);
        result.add(new GoogleAccountName(cursor.getString(0)), new Contact(
            new Username(cursor.getString(1)), thumbnailUri == null ? null : Uri.parse(thumbnailUri),
            Contact.Relationship.valueOf(cursor.getString(3)),
            Contact.PartyStatus.valueOf(cursor.getString(4))));
      }
    } catch (SQLiteException e) {
      Log.w(LOG_TAG, "Error reading contacts", e);
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Reads the curated list through the same path as station descriptions; it is null when the list
   * has expired, was never stored, or is empty.
   */
  @Override
  public List<StationDescription> getCuratedPlaylists() {
    awaitInitialization();
    return getPlaylists(CURATED_USERNAME);
  }

  /**
   * Gives callers the raw database, but only once initialization has finished.
   */
  public SQLiteDatabase getDatabase() {
    awaitInitialization();
    return db;
  }

  /**
   * storeLastScreenInfo drops and recreates the table before each insert, so it holds at most one
   * row and only the first row is read. A failed query, for example after clearLastScreenInfo
   * dropped the table, yields null.
   */
  @Override
  public ScreenInfo getLastScreenInfo() {
    awaitInitialization();
    Cursor cursor = null;
    try {
      cursor = db.query(LAST_SCREEN_INFO, null, null, null, null, null, null);
      if (!cursor.isAfterLast() && cursor.moveToFirst()) {
        // One screen info at a time.
        return getScreenInfo(cursor);
      }
    } catch (SQLiteException e) {
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return null;
  }

  /**
   * doStorePlayState keeps a single row, and this reads it by column index. Any nonzero isPlaying
   * value counts as playing, and an empty table or a failed query yields null.
   */
  @Override
  public PlayState getPlayState() {
    awaitInitialization();
    Cursor cursor = null;
    try {
      cursor = db.query(PLAYSTATE, null, null, null, null, null, null);
      if (!cursor.isAfterLast() && cursor.moveToFirst()) {
        PlayState.Builder result = new PlayState.Builder();
        result.setVideo(new VideoId(cursor.getString(1)));
        result.setPlaybackPosition(cursor.getDouble(2));
        result.setPlaying(cursor.getInt(3) != 0);
        return result.build();
      }
    } catch (SQLiteException e) {
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return null;
  }

  /**
   * Returns every stored screen in table order; an empty table or a failed query yields an empty
   * list, not null.
   */
  @Override
  public Collection<ScreenInfo> getScreens() {
    awaitInitialization();
    List<ScreenInfo> result = new ArrayList<ScreenInfo>();
    Cursor cursor = null;
    try {
      cursor = db.query(SCREEN_INFO, null, null, null, null, null, null);
      if (!cursor.isAfterLast() && cursor.moveToFirst()) {
        do {
          result.add(getScreenInfo(cursor));
        } while (cursor.moveToNext());
      }
    } catch (SQLiteException e) {
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Returns null in three cases: the table has no live expiration entry, it has no rows, or the
   * query throws. Otherwise it returns one Video per row.
   */
  @Override
  public List<Video> getStation(StationId station) {
    awaitInitialization();
    List<Video> result = new ArrayList<Video>();
    // Must build the same table name as doStoreStation, doAddStationVideo and doUpdateStation, or
    // this lookup misses their data.
    String stationTable = STATION_CONTENT_TABLE + Util.scrub(station.toString());
    // This checks the in-memory expiry map, not the table itself: a table created by
    // doUpdateStation alone, without any expiration registered, still counts as missing.
    if (expiredOrNotExist(stationTable)) {
      return null;
    }
    Cursor cursor = null;
    try {
      cursor = db.query(stationTable, null, null, null, null, null, null);
      if (!cursor.isAfterLast() && cursor.moveToFirst()) {
        do {
          Video.Builder builder = new Video.Builder();
          builder.setId(new VideoId(cursor.getString(cursor.getColumnIndex("id"))));

          // A missing loading state is treated as EMPTY.
          String strLoadingState = cursor.getString(cursor.getColumnIndex("loadingState"));
          Video.LoadingState loadingState = TextUtils.isEmpty(strLoadingState) ? Video.LoadingState.EMPTY : Video.LoadingState.valueOf(strLoadingState);
          builder.setLoadingState(loadingState);
          // An EMPTY row carries only its id, because only id and loadingState are meaningful for
          // a video that has not been loaded.
          if (loadingState != Video.LoadingState.EMPTY) {
            builder.setAuthor(new Username(cursor.getString(cursor.getColumnIndex("author"))));
            builder.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            builder.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
            builder.setFormat2Url(safeUri(cursor.getString(cursor.getColumnIndex("format2Url"))));
            builder.setFormat3Url(safeUri(cursor.getString(cursor.getColumnIndex("format3Url"))));
            builder.setFormat6Url(safeUri(cursor.getString(cursor.getColumnIndex("format6Url"))));
            builder.setFormat9Url(safeUri(cursor.getString(cursor.getColumnIndex("format9Url"))));
            builder.setThumbnailUrl(safeUri(cursor.getString(cursor.getColumnIndex("thumbnailUrl"))));
            // publicationTime is epoch milliseconds; a video stored without a date was written as
            // 0 and comes back as the epoch.
            builder.setPublicationDateTime(new Date(cursor.getLong(cursor.getColumnIndex("publicationTime"))));
            builder.setViewCount(cursor.getLong(cursor.getColumnIndex("viewCount")));
            builder.setAutoPlayModerated(cursor.getInt(cursor.getColumnIndex("autoPlayModerated")) == 1);
          }
          result.add(builder.build());
        } while (cursor.moveToNext());
      } else {
        // An existing but empty station table is reported the same way as a missing one, with
        // null.
        result = null;
      }
    } catch (SQLiteException e) {
      result = null;
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Returns null if the playlist table has expired, was never stored, is empty, or cannot be read.
   */
  @Override
  public List<PlaylistDescription> getUserPlaylists(Username username) {
    awaitInitialization();
    String tableName = playlistsTableFor(username);
    return loadPlaylists(tableName);
  }

  /**
   * Runs on the caller's thread and deletes every row with that username; unblocking a user who is
   * not blocked changes nothing.
   */
  @Override
  public void removeBlockedUser(Username username) {
    awaitInitialization();
    try {
      db.delete(BLOCKED_USERS, "username=?", new String[] {username.toString()});
    } catch (SQLiteException e) {
      Log.w(LOG_TAG, "Error unblocking user: " + username, e);
    }
  }

  /**
   * Deletes only the row for this account and username, so the same username under other accounts
   * is kept.
   */
  @Override
  public Future<?> removeContact(final GoogleAccountName account, final Contact contact) {
    return executor.submit(new Runnable() {
      @Override
      public void run() {
        awaitInitialization();
        try {
          db.delete(CONTACTS, "account=? AND username=?",
              new String[] {account.toString(), contact.getUsername().toString()});
        } catch (SQLiteException e) {
          Log.w(LOG_TAG, "Error removing contact: " + contact, e);
        }
      }
    });
  }

  /**
   * The work is in doRemoveScreen, run on the executor.
   */
  @Override
  public Future<?> removeScreen(final ScreenInfo screenInfo) {
    return executor.submit(new Runnable() {
      @Override
      public void run() {
        doRemoveScreen(screenInfo);
      }
    });
  }

  /**
   * Replaces the curated list and restarts its expiration window, in doStoreStationList on the
   * executor.
   */
  @Override
  public Future<?> storeCuratedPlaylists(final List<StationDescription> playlists) {
    return executor.submit(new Runnable() {
      @Override
      public void run() {
        doStoreStationList(playlistsTableFor(CURATED_USERNAME), playlists);
      }
    });
  }

  /**
   * Replaces any previous last-screen row on the executor.
   */
  @Override
  public Future<?> storeLastScreenInfo(final ScreenInfo screenInfo) {
    return executor.submit(new Runnable() {
      @Override
      public void run() {
        doStoreLastScreenInfo(screenInfo);
      }
    });
  }

  /**
   * Overwrites the single stored play state on the executor.
   */
  @Override
  public Future<?> storePlayState(final PlayState playState) {
    return executor.submit(new Runnable() {
      @Override
      public void run() {
        doStorePlayState(playState);
      }
    });
  }

  /**
   * Appends a row to screen_info without checking for duplicates, since that schema has no unique
   * column besides pkey.
   */
  @Override
  public Future<?> storeScreen(final ScreenInfo screen) {
    return executor.submit(new Runnable() {
      @Override
      public void run() {
        awaitInitialization();
        insertScreenInfo(insertScreenInfoStatement, screen);
      }
    });
  }

  /**
   * When expires is false the station is stamped END_OF_UNIVERSE, so only clearAll removes it;
   * when true it lives for stationContentExpirationMillis from now.
   */
  @Override
  public Future<?> storeStation(final StationId station, final List<Video> videos, final boolean expires) {
    return executor.submit(new Runnable() {
      @Override
      public void run() {
        doStoreStation(station, videos, expires);
      }
    });
  }

  /**
   * Writes or replaces the user's playlists by id and restarts the table's expiration window.
   */
  @Override
  public Future<?> storeUserPlaylists(final Username username, final List<PlaylistDescription> playlists) {
    return executor.submit(new Runnable() {
      @Override
      public void run() {
        doStoreUserPlaylists(username, playlists);
      }
    });
  }

  /**
   * Changes the stored row with the same video id; updates for EMPTY videos are ignored.
   */
  @Override
  public Future<?> updateStationVideo(final StationId station, final Video video) {
    return executor.submit(new Runnable() {
      @Override
      public void run() {
        doUpdateStation(station, video);
      }
    });
  }

  /**
   * Changes an already stored playlist row by id; it inserts nothing, and it leaves the expiration
   * unchanged.
   */
  @Override
  public Future<?> updateUserPlaylist(final Username username, final PlaylistDescription playlist) {
    return executor.submit(new Runnable() {
      @Override
      public void run() {
        doUpdateUserPlaylist(username, playlist);
      }
    });
  }

  /**
   * Records a table's expiry on disk and in expiryTime. The delete before the insert means a table
   * never has two rows, and synchronizing on this keeps the table and the map in step with
   * readers.
   */
  private synchronized void addCacheExpiration(String tableName, long expiration) {
    db.execSQL("DELETE FROM " + EXPIRATION + " WHERE id=?", new Object[] {tableName});
    db.execSQL("INSERT INTO " + EXPIRATION + "(id, expiration) VALUES(?, ?)",
        new Object[] {tableName, expiration});
    expiryTime.put(tableName, expiration);
  }

  /**
   * On interrupt it logs and returns without waiting further, so the caller continues even if
   * initialization is unfinished.
   */
  private void awaitInitialization() {
    try {
      initializerLatch.await();
    } catch (InterruptedException e) {
      Log.e(LOG_TAG, "Interrupted waiting for DB initialization");
    }
  }

  /**
   * Binds the values of the Video to insert/update in the DB.
   */
  private void bindVideoToStatement(SQLiteStatement statement, Video video) {
    statement.bindString(1, video.getId().toString());
    safeBind(statement, 2, video.getAuthor() != null ? video.getAuthor().toString() : "");
    safeBind(statement, 3, video.getTitle());
    statement.bindLong(4, video.getDuration());
    safeBind(statement, 5, safeString(video.getFormat2Url()));
    safeBind(statement, 6, safeString(video.getFormat3Url()));
    safeBind(statement, 7, safeString(video.getFormat6Url()));
    safeBind(statement, 8, safeString(video.getFormat9Url()));
    safeBind(statement, 9, safeString(video.getThumbnailUri()));
    // A missing publication date is stored as 0, which getStation reads back as the epoch.
    statement.bindLong(10, video.getPublicationDateTime() != null ? video.getPublicationDateTime().getTime() : 0);
    statement.bindLong(11, video.getViewCount());
    statement.bindLong(12, video.isAutoPlayModerated() ? 1 : 0);
    // A null loading state is stored as EMPTY, matching how getStation treats a missing one and
    // how doUpdateStation skips EMPTY updates.
    if (video.getLoadingState() != null) {
      statement.bindString(13, video.getLoadingState().name());
    } else {
      statement.bindString(13, Video.LoadingState.EMPTY.name());
    }
  }

  /**
   * Drops every registered table (see AFTER_END_OF_UNIVERSE), then recreates the static tables and
   * registers playstate again. Contacts, blocked users and the screen tables are not registered in
   * expiration, so they stay.
   */
  private synchronized void clearAll(SQLiteDatabase database) {
    clearExpiredTables(database, AFTER_END_OF_UNIVERSE);
    createStaticTables(database);
  }

  /**
   * Walks the expiration table, drops each table whose time is before now, and copies the
   * survivors into expiryTime. It then rewrites the expiration table from that map. Example: with
   * now = 2_000, a row expiring at 1_500 is dropped and one expiring at 3_000 is kept.
   */
  private synchronized void clearExpiredTables(SQLiteDatabase database, long now) {
    Cursor cursor = null;
    try {
      cursor = database.query(EXPIRATION, new String[] {
          "id", "expiration"
          }, null, null,
          null, null, null);
      if (cursor.moveToFirst()) {
        do {
          try {
            String table = cursor.getString(0);
            Long expirationTime = cursor.getLong(1);
            // Strictly greater, so a table expiring exactly at now is kept; this matches
            // expiredOrNotExist, which treats expiry >= now as live.
            if (now > expirationTime) {
              database.execSQL("DROP TABLE IF EXISTS " + table);
            } else {
              expiryTime.put(table, expirationTime);
            }
          } catch (SQLiteException e) {
            Log.e(LOG_TAG, "Error removing table, will skip", e);
          }
        } while (cursor.moveToNext());
        // Clears every expiration row and re-adds them from expiryTime, so expired entries no
        // longer come back from disk on a later start.
        database.execSQL("DELETE FROM " + EXPIRATION);
        for (Map.Entry<String, Long> expiration : expiryTime.entrySet()) {
          addCacheExpiration(expiration.getKey(),
              expiration.getValue().longValue());
        }
      }
    } catch (SQLiteException e) {
      Log.w(LOG_TAG, "Cannot read " + EXPIRATION);
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
  }

  /**
   * Used by onCreate for a new file and by clearAll afterwards; initDb creates the same tables
   * plus contacts and blocked users.
   */
  private void createStaticTables(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS " + EXPIRATION + EXPIRATION_SCHEMA);
    db.execSQL("CREATE INDEX IF NOT EXISTS id_idx ON " + EXPIRATION + "(id)");
    db.execSQL("CREATE TABLE IF NOT EXISTS " + PLAYSTATE + PLAYSTATE_SCHEMA);
    db.execSQL("CREATE TABLE IF NOT EXISTS " + SCREEN_INFO + SCREEN_INFO_SCHEMA);
    db.execSQL("CREATE TABLE IF NOT EXISTS " + LAST_SCREEN_INFO + SCREEN_INFO_SCHEMA);
    ContentValues values = new ContentValues();
    // Registers playstate with END_OF_UNIVERSE, so clearExpirable keeps the stored play state and
    // only clearAll drops it.
    values.put("expiration", END_OF_UNIVERSE);
    db.insert(EXPIRATION, "", values);
    values.put("id", PLAYSTATE);
    db.insert(EXPIRATION, "", values);
  }

  private void createStationDescriptionTableIfNotExists(String tableName) {
    db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + STATION_DESCRIPTION_SCHEMA);
  }

  private void createUserPlaylistsTableIfNotExists(String tableName) {
    db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + USER_PLAYLISTS_SCHEMA);
  }

  /**
   * Appends one video without replacing the station's existing rows; a statement is compiled and
   * closed for each call, because the table name varies.
   */
  private void doAddStationVideo(StationId station, Video video) {
    awaitInitialization();
    try {
      clock.currentTimeMillis();
      String stationTable = STATION_CONTENT_TABLE + Util.scrub(station.toString());
      // This creates the table if needed. A station without an expiration yet is registered as
      // storeStation(station, videos, false) does, so that getStation finds it.
      if (!expiryTime.containsKey(stationTable)) {
        addCacheExpiration(stationTable, END_OF_UNIVERSE);
      }
      db.execSQL("CREATE TABLE IF NOT EXISTS " + stationTable + VIDEOS_SCHEMA);
      SQLiteStatement insertVideoStatement = db.compileStatement(String.format(VIDEOS_INSERT, stationTable));
      bindVideoToStatement(insertVideoStatement, video);
      insertVideoStatement.executeInsert();
      insertVideoStatement.close();
    } catch (SQLiteException e) {
      Log.w(LOG_TAG, "Error updating station: " + station, e);
    }
  }

  /**
   * Runs on the executor; a failure is logged, and the Future still completes normally.
   */
  private void doClearLastScreenInfo() {
    awaitInitialization();
    try {
      db.execSQL("DROP TABLE IF EXISTS " + LAST_SCREEN_INFO);
    } catch (SQLException e) {
      Log.w(LOG_TAG, "Error clearing last screen info.", e);
    }
  }

  /**
   * Permanent screens are matched by screen id and temporary ones by lounge token, which mirrors
   * the two identifiers a ScreenInfo can carry.
   */
  private void doRemoveScreen(ScreenInfo screenInfo) {
    awaitInitialization();
    if (screenInfo.getAccessType() == ScreenInfo.AccessType.PERMANENT) {
      try {
        deletePermanentScreenStatement.clearBindings();
        deletePermanentScreenStatement.bindString(1, screenInfo.getScreenId().toString());
        deletePermanentScreenStatement.execute();
      } catch (SQLiteException e) {
        Log.w(LOG_TAG, "Error deleting screen: " + screenInfo);
      }
    } else {
      try {
        deleteTemporaryScreenStatement.clearBindings();
        deleteTemporaryScreenStatement.bindString(1, screenInfo.getLoungeToken().toString());
        deleteTemporaryScreenStatement.execute();
      } catch (SQLiteException e) {
        Log.w(LOG_TAG, "Error deleting screen: " + screenInfo);
      }
    }
  }

  /**
   * Dropping and recreating the table before the insert leaves exactly one row, which
   * getLastScreenInfo relies on.
   */
  private void doStoreLastScreenInfo(ScreenInfo lastScreenInfo) {
    awaitInitialization();
    try {
      db.execSQL("DROP TABLE IF EXISTS " + LAST_SCREEN_INFO);
      db.execSQL("CREATE TABLE IF NOT EXISTS " + LAST_SCREEN_INFO + SCREEN_INFO_SCHEMA);
      insertScreenInfo(insertLastScreenInfoStatement, lastScreenInfo);
    } catch (Exception e) {
      Log.w(LOG_TAG, "Error storing last screen info: [" + lastScreenInfo + "]", e);
    }
  }

  /**
   * Drop and recreate guarantee that the next insert is the only row, so getPlayState's first-row
   * read returns the latest state.
   */
  private void doStorePlayState(PlayState playstate) {
    awaitInitialization();
    try {
      db.execSQL("DROP TABLE IF EXISTS " + PLAYSTATE);
      db.execSQL("CREATE TABLE IF NOT EXISTS " + PLAYSTATE + PLAYSTATE_SCHEMA);
      insertPlayStateStatement.clearBindings();
      insertPlayStateStatement.bindString(1, playstate.getVideo().toString());
      insertPlayStateStatement.bindDouble(2, playstate.getPlaybackPosition());
      insertPlayStateStatement.bindLong(3, playstate.isPlaying() ? 1 : 0);
      insertPlayStateStatement.executeInsert();
    } catch (Exception e) {
      Log.w(LOG_TAG, "Error storing playstate: [" + playstate + "]", e);
    }
  }

  /**
   * Replaces a station's whole video list; the expiration is written before the table is rebuilt.
   * Example: with now = 10_000 and a content lifetime of 3_600_000, expiry becomes 3_610_000.
   */
  private void doStoreStation(StationId station, List<Video> content, boolean shouldExpire) {
    awaitInitialization();
    try {
      long now = clock.currentTimeMillis();
      String stationTable = STATION_CONTENT_TABLE + Util.scrub(station.toString());
      if (shouldExpire) {
        addCacheExpiration(stationTable, now + stationContentExpirationMillis);
      } else {
        addCacheExpiration(stationTable, END_OF_UNIVERSE);
      }
      // Dropping first means videos missing from the new list do not linger from an earlier store.
      db.execSQL("DROP TABLE IF EXISTS " + stationTable);
      db.execSQL("CREATE TABLE IF NOT EXISTS " + stationTable + VIDEOS_SCHEMA);
      SQLiteStatement insertVideoStatement = db.compileStatement(String.format(VIDEOS_INSERT, stationTable));
      // Bindings are cleared for each video so no value from the previous row carries over.
      for (Video video : content) {
        insertVideoStatement.clearBindings();
        bindVideoToStatement(insertVideoStatement, video);
        insertVideoStatement.executeInsert();
      }
      insertVideoStatement.close();
    } catch (SQLiteException e) {
      Log.w(LOG_TAG, "Error caching station: " + station, e);
    }
  }

  private void doStoreStationList(String tableName, List<StationDescription> playlists) {
    awaitInitialization();
    SQLiteStatement insertStationDescriptionStatement = null;
    try {
      long now = clock.currentTimeMillis();
      // The schema has no unique id, so the table is emptied first and every call replaces its
      // rows. Each call also pushes the expiration forward by stationExpirationMillis from now.
      createStationDescriptionTableIfNotExists(tableName);
      db.delete(tableName, null, null);
      addCacheExpiration(tableName, now + stationExpirationMillis);
      insertStationDescriptionStatement = db.compileStatement(String.format(STATION_DESCRIPTION_INSERT, tableName));
      for (StationDescription playlistsStationDescription : playlists) {
        insertStationDescriptionStatement.clearBindings();
        insertStationDescriptionStatement.bindString(1, playlistsStationDescription.getId().toString());
        insertStationDescriptionStatement.bindString(2, playlistsStationDescription.getName());
        insertStationDescriptionStatement.bindString(3, playlistsStationDescription.getType().name());
        insertStationDescriptionStatement.bindString(4, playlistsStationDescription.getSource().toString());
        insertStationDescriptionStatement.executeInsert();
      }
    } catch (SQLiteException e) {
      Log.w(LOG_TAG, "Error caching station descriptions: " + playlists, e);
    } finally {
      if (insertStationDescriptionStatement != null) {
        insertStationDescriptionStatement.close();
      }
    }
  }

  /**
   * Upserts playlists by id. The table is not emptied, so playlists stored earlier but missing
   * from this list stay until the table expires.
   */
  private void doStoreUserPlaylists(Username username, List<PlaylistDescription> playlists) {
    awaitInitialization();
    SQLiteStatement insertUserPlaylistStatement = null;
    try {
      long now = clock.currentTimeMillis();
      String tableName = playlistsTableFor(username);
      createUserPlaylistsTableIfNotExists(tableName);
      // Each store restarts the window: with now = 50_000 and stationExpirationMillis = 10_000,
      // loads succeed until 60_000.
      addCacheExpiration(tableName, now + stationExpirationMillis);
      insertUserPlaylistStatement = db.compileStatement(String.format(USER_PLAYLISTS_INSERT, tableName));
      for (PlaylistDescription playlistsStationDescription : playlists) {
        insertUserPlaylistStatement.clearBindings();
        insertUserPlaylistStatement.bindString(1, playlistsStationDescription.getId().toString());
        insertUserPlaylistStatement.bindString(2, playlistsStationDescription.getName());
        insertUserPlaylistStatement.bindString(3, playlistsStationDescription.getSource().toString());
        insertUserPlaylistStatement.bindLong(4, playlistsStationDescription.getVideoCount());
        insertUserPlaylistStatement.bindLong(5, playlistsStationDescription.getTotalDurationSeconds());
        insertUserPlaylistStatement.bindString(6, safeString(playlistsStationDescription.getThumbnailUri()));
        insertUserPlaylistStatement.bindString(7, videoIdsToString(playlistsStationDescription.getVideoIds()));
        insertUserPlaylistStatement.executeInsert();
      }
    } catch (SQLiteException e) {
      Log.w(LOG_TAG, "Error caching station descriptions: " + playlists, e);
    } finally {
      if (insertUserPlaylistStatement != null) {
        insertUserPlaylistStatement.close();
      }
    }
  }

  /**
   * Returns before touching the database for EMPTY updates, so a fully loaded row is never
   * overwritten by a placeholder.
   */
  private void doUpdateStation(StationId station, Video updatedVideo) {
    awaitInitialization();
    if (updatedVideo.getLoadingState() == Video.LoadingState.EMPTY) {
      return;
    }
    try {
      clock.currentTimeMillis();
      String stationTable = STATION_CONTENT_TABLE + Util.scrub(station.toString());
      db.execSQL("CREATE TABLE IF NOT EXISTS " + stationTable + VIDEOS_SCHEMA);
      SQLiteStatement updateVideoStatement = db.compileStatement(String.format(VIDEOS_UPDATE, stationTable));
      bindVideoToStatement(updateVideoStatement, updatedVideo);
      // Position 14 is the where-clause id; a video with no matching row updates nothing.
      updateVideoStatement.bindString(14, updatedVideo.getId().toString());
      updateVideoStatement.execute();
      updateVideoStatement.close();
    } catch (SQLiteException e) {
      Log.w(LOG_TAG, "Error updating station: " + station, e);
    }
  }

  /**
   * Creating the table first keeps the update from failing on a missing table; the update then
   * matches no rows and leaves the table empty.
   */
  private void doUpdateUserPlaylist(Username username, PlaylistDescription updatedPlaylist) {
    awaitInitialization();
    String stationTable = playlistsTableFor(username);
    createUserPlaylistsTableIfNotExists(stationTable);
    ContentValues values = new ContentValues();
    values.put("name", updatedPlaylist.getName());
    values.put("url", updatedPlaylist.getSource().toString());
    values.put("videoCount", updatedPlaylist.getVideoCount());
    values.put("totalLength", updatedPlaylist.getTotalDurationSeconds());
    values.put("thumbnailUrl", safeString(updatedPlaylist.getThumbnailUri()));
    values.put("videoids", videoIdsToString(updatedPlaylist.getVideoIds()));
    // No exception is caught here, so an SQLiteException surfaces through the Future returned by
    // updateUserPlaylist.
    db.update(stationTable, values, "id=?", new String[] {updatedPlaylist.getId().toString()});
  }

  /**
   * A table is live only if it has an entry with expiry >= now. Example: an expiry of 1_500 counts
   * as live at 1_500 and as expired at 1_501; a table with no entry counts as expired.
   */
  private boolean expiredOrNotExist(String table) {
    synchronized (this) {
      return !(expiryTime.containsKey(table) && expiryTime.get(table) >= clock.currentTimeMillis());
    }
  }

  private List<StationDescription> getPlaylists(Username username) {
    awaitInitialization();
    String tableName = playlistsTableFor(username);
    return loadStationList(tableName);
  }

  /**
   * Reads a row of screen_info or last_screen_info by the column positions in SCREEN_INFO_SCHEMA.
   */
  private ScreenInfo getScreenInfo(Cursor cursor) {
    ScreenInfo.Builder builder = new ScreenInfo.Builder();
    // Only the stored value 1 means permanent; any other value, including 0 as written for
    // temporary screens, maps to TEMPORARY.
    builder.setAccessType(cursor.getInt(1) == 1 ? ScreenInfo.AccessType.PERMANENT : ScreenInfo.AccessType.TEMPORARY);
    String screenIdValue = cursor.getString(2);
    if (screenIdValue != null) {
      builder.setScreenId(new ScreenId(screenIdValue));
    }
    builder.setLoungeToken(cursor.getString(3));
    builder.setScreenName(cursor.getString(4));
    builder.setDateCreated(cursor.getLong(5));
    // Every restored screen gets this type, because the schema has no column for it.
    builder.setType(Screen.Type.LEANBACK_CLOUD);
    return builder.build();
  }

  /**
   * Runs once on the initializer thread. If the database cannot be opened it logs and returns with
   * db unset; otherwise it ensures the tables exist, compiles the shared statements, and loads
   * live expirations.
   */
  private void initDb() {
    try {
      // Opening here triggers OpenHelper.onCreate or onUpgrade as needed, before the statements
      // below are compiled against the tables.
      db = openHelper.getWritableDatabase();
    } catch (SQLiteException e) {
      Log.e(LOG_TAG, "Error initializing cache database. No caching for you!", e);
      return;
    }
    try {
      db.execSQL("CREATE TABLE IF NOT EXISTS " + EXPIRATION + EXPIRATION_SCHEMA);
      db.execSQL("CREATE INDEX IF NOT EXISTS id_idx ON " + EXPIRATION + "(id)");
      db.execSQL("CREATE TABLE IF NOT EXISTS " + PLAYSTATE + PLAYSTATE_SCHEMA);
      db.execSQL("CREATE TABLE IF NOT EXISTS " + SCREEN_INFO + SCREEN_INFO_SCHEMA);
      db.execSQL("CREATE TABLE IF NOT EXISTS " + LAST_SCREEN_INFO + SCREEN_INFO_SCHEMA);
      // Contacts and blocked users are created only here, not in createStaticTables, so clearAll's
      // rebuild does not recreate them.
      db.execSQL("CREATE TABLE IF NOT EXISTS " + CONTACTS + CONTACTS_SCHEMA);
      db.execSQL("CREATE TABLE IF NOT EXISTS " + BLOCKED_USERS + BLOCKED_USERS_SCHEMA);
      insertPlayStateStatement = db.compileStatement(PLAYSTATE_INSERT);
      insertScreenInfoStatement = db.compileStatement(SCREEN_INFO_INSERT);
      insertLastScreenInfoStatement = db.compileStatement(LAST_SCREEN_INFO_INSERT);
      deletePermanentScreenStatement = db.compileStatement(SCREEN_INFO_DELETE_BY_ID);
      deleteTemporaryScreenStatement = db.compileStatement(SCREEN_INFO_DELETE_BY_TOKEN);
    } catch (SQLException e) {
      Log.w(LOG_TAG, "Error initializing prepared statements", e);
    }
    // Drops tables that expired while the app was not running and fills expiryTime, without which
    // every cached table would read as missing.
    clearExpiredTables(db, clock.currentTimeMillis());
  }

  /**
   * Shared by storeScreen and doStoreLastScreenInfo, which pass the statement for their own table.
   * Null string fields are bound through safeBind, and access type is stored as 1 for permanent
   * and 0 otherwise.
   */
  private void insertScreenInfo(SQLiteStatement insertStatement, ScreenInfo screen) {
    awaitInitialization();
    try {
      insertStatement.clearBindings();
      insertStatement.bindLong(1, screen.getAccessType() == ScreenInfo.AccessType.PERMANENT ? 1 : 0);
      safeBind(insertStatement, 2, screen.getScreenId());
      safeBind(insertStatement, 3, screen.getLoungeToken());
      safeBind(insertStatement, 4, screen.getScreenName());
      insertStatement.bindLong(5, screen.getDateCreated());
      insertStatement.executeInsert();
    } catch (Exception e) {
      Log.w(LOG_TAG, "Error storing screen: " + screen, e);
    }
  }

  /**
   * Columns are read by index in USER_PLAYLISTS_SCHEMA order (1 id through 7 videoids); an empty
   * table or a failed query gives null.
   */
  private List<PlaylistDescription> loadPlaylists(String table) {
    if (expiredOrNotExist(table)) {
      return null;
    }
    List<PlaylistDescription> result = new ArrayList<PlaylistDescription>();
    Cursor cursor = null;
    try {
      cursor = db.query(table, null, null, null, null, null, null);
      if (cursor.moveToFirst()) {
        do {
          // Thumbnail and url go through safeUri, so a null column becomes Uri.EMPTY instead of a
          // null Uri.
          result.add(new PlaylistDescription(new StationId(cursor.getString(1)), cursor.getString(2), safeUri(cursor.getString(3)), cursor.getInt(4), cursor.getInt(5), safeUri(cursor.getString(6)), stringToVideoIds(cursor.getString(7))));
        } while (cursor.moveToNext());
      } else {
        result = null;
      }
    } catch (SQLiteException e) {
      return null;
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Reads the station-description tables written by doStoreStationList, returning null when the
   * table is expired, missing, empty or unreadable.
   */
  private List<StationDescription> loadStationList(String stationTable) {
    if (expiredOrNotExist(stationTable)) {
      return null;
    }
    List<StationDescription> stationDescriptions = new ArrayList<StationDescription>();
    Cursor cursor = null;
    try {
      cursor = db.query(stationTable, new String[] {
          "id", "name", "type", "sources"
          }, null, null,
          null, null, null);
      if (cursor.moveToFirst()) {
        do {
          stationDescriptions.add(new StationDescription(new StationId(cursor.getString(0)), cursor.getString(1),
              StationDescription.Type.valueOf(cursor.getString(2)), Uri.parse(cursor.getString(3))));
        } while (cursor.moveToNext());
      } else {
        stationDescriptions = null;
      }
    } catch (SQLiteException e) {
      return null;
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return stationDescriptions;
  }

  /**
   * Every user's playlists live in their own table, named from the username's string form followed
   * by _playlists; curated lists use CURATED_USERNAME in the same way.
   */
  private String playlistsTableFor(Username username) {
    return username + "_" + USER_PLAYLSITS_TABLE;
  }

  /**
   * Perform a binding operation, guarding against potential nulls in the object
   * being bound.
   */
  private void safeBind(SQLiteStatement statement, int position, Object o) {
    if (o == null) {
      statement.bindString(position, "");
    } else {
      statement.bindString(position, o.toString());
    }

  }

  /**
   * String overload, chosen over the Object one for String arguments; it binds the string itself,
   * or an empty string for null.
   */
  private void safeBind(SQLiteStatement statement, int position, String s) {
    if (s == null) {
      statement.bindString(position, "");
    } else {
      statement.bindString(position, s);
    }

  }

  /**
   * Writes Uri.EMPTY's string form for null, so URI columns are never bound as null.
   */
  private String safeString(Uri uri) {
    return uri == null ? Uri.EMPTY.toString() : uri.toString();
  }

  /**
   * Reading back gives Uri.EMPTY for a NULL column, so callers always receive a Uri object.
   */
  private Uri safeUri(String s) {
    return s == null ? Uri.EMPTY : Uri.parse(s);
  }

  /**
   * Inverse of videoIdsToString: "a,b" becomes [a, b], and a null or empty string becomes an
   * immutable empty list.
   */
  private List<VideoId> stringToVideoIds(String strVideoIds) {
    if (TextUtils.isEmpty(strVideoIds)) {
    	return Collections.<VideoId>emptyList();
    }
    // Ids are split on commas, so the round trip holds only for ids that contain no comma.
    String[] stringIds = strVideoIds.split(",");
    List<VideoId> ids = new ArrayList<VideoId>(stringIds.length);
    for (String s : stringIds) {
     ids.add(new VideoId(s));
    }
    return ids;
  }

  /**
   * Joins each id's string form with commas; a null or empty list yields an empty string, which
   * stringToVideoIds reads back as an empty list.
   */
  private String videoIdsToString(List<VideoId> videoIds) {
	StringBuffer sb = new StringBuffer();
	String result;
	if(videoIds == null || videoIds.isEmpty()) {
		result = sb.toString();
	} else {
		for (VideoId id : videoIds) {
			sb.append(id);
			sb.append(',');
		}
		// Each id is followed by a comma, so the last character is dropped: for [a, b, c] the
		// buffer holds "a,b,c," and the result is "a,b,c".
		result = sb.substring(0, sb.length() - 1);
	}
	return result;
  }
}
