/*
 * Plays the host's part for the phone watch screen. setUp registers a fixed-length media entry for
 * every stream URL built from stubs/data/videos.json, records each media player the app creates,
 * and reports a connected Wi-Fi network. The tests then search, queue and play videos and drive
 * the player and queue screens with synthetic touches. playing() checks the played stream by
 * mapping the newest player's data source back to a URL. idle moves the main looper and the system
 * clock together, one millisecond per task, and await polls with it for up to ten seconds, so
 * timed behaviour such as a stream's end can be reached.
 */
package com.google.android.ytremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.auth.UserAuthorizer;
import com.google.android.youtube.player.ControllerOverlay;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.ui.DragAndDropListView;
import com.google.android.youtube.utils.RealClock;
import com.google.android.ytremote.backend.RemoteQueueManager;
import com.google.android.ytremote.backend.SharedPlaylistContentService;
import com.google.android.ytremote.backend.localstore.SQLiteStorage;
import com.google.android.ytremote.backend.logic.LocalStorage;
import com.google.android.ytremote.model.PlayState;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.model.Video;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import standin.StandIn;

/** Watch on the phone, the queue, rate, share and flag; all from the watch screen. */
@RunWith(RobolectricTestRunner.class)
public class WatchOnPhoneTest {
  /** Each stream the host can play lasts this long. */
  private static final int STREAM_MS = 20000;
  /**
   * The account name used on the device, in the stored preference when signed in, and in the
   * account chooser's result.
   */
  private static final String ACCOUNT = "alice@example.com";

  /**
   * Every stream URL registered in setUp, in file order. playing() searches it to turn a data
   * source back into its URL.
   */
  private final List<String> streams = new ArrayList<String>();
  /**
   * Filled by the create listener as the app makes players. The last entry is taken to be the
   * current player.
   */
  private final List<ShadowMediaPlayer> mediaPlayers = new ArrayList<ShadowMediaPlayer>();
  private AppRun run;
  /**
   * Each test sets this before calling search(), which uses it as the intent's context and to find
   * the workspace.
   */
  private WatchActivity watch;

  @BeforeClass
  public static void startStandIn() {
    StandIn.port();
  }

  /** The host's part: media info for every stream the stand-in offers, and a Wi-Fi network. */
  @Before
  public void setUp() throws Exception {
    // Reads the video list from the working directory. If the file is missing, setUp fails before
    // any test body runs.
    JSONArray videos = new JSONArray(new String(Files.readAllBytes(
        new File("stubs/data/videos.json").toPath()), StandardCharsets.UTF_8));
    for (int i = 0; i < videos.length(); i++) {
      JSONObject video = videos.getJSONObject(i);
      JSONArray formats = video.getJSONArray("formats");
      for (int j = 0; j < formats.length(); j++) {
        // One URL per video and format. For example, id hrbTrailer1 with format 3 gives
        // .../videoplayback/hrbTrailer1/3.
        streams.add(stream(video.getString("id"), formats.getInt(j)));
        // Registers a duration of STREAM_MS and a preparation delay of 0 for that URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streams.get(streams.size() - 1)),
            new ShadowMediaPlayer.MediaInfo(STREAM_MS, 0));
      }
    }
    // Has to be set before the app creates a player, or playing() would find no shadow to read.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayers.add(shadow));
    ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // Reports an active, connected Wi-Fi network to the app.
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
        NetworkInfo.State.CONNECTED));
    run = new AppRun();
  }

  @Test
  public void watchOnThePhone() {
    watch = run.launch();
    List<View> rows = search("harbour");
    YouTubePlayer player = (YouTubePlayer) watch.findViewById(R.id.player);
    List<Message> progress = new ArrayList<Message>();
    // Keeps copies of messages whose what is 5. Message.obtain(msg) is needed because the looper
    // recycles the original after handling. The last copy's arg1 is later used as the playhead in
    // ms.
    player.addListener(new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        if (msg.what == 5) {
          progress.add(Message.obtain(msg));
        }
      }
    });
    // The first three result rows are queued before playing, so next and previous have neighbours.
    for (View row : rows.subList(0, 3)) {
      click(row, R.id.add_or_delete);
    }
    click(rows.get(0), R.id.video_item_main_layout);
    assertTrue(player.isPlaying());
    assertEquals(stream("hrbTrailer1", 3), playing());

    // A tap pauses, another plays.
    ControllerOverlay overlay = overlay(player);
    // A down and an up at the same point make a tap, and each touch lets the looper run until it
    // is idle.
    touch(overlay, MotionEvent.ACTION_DOWN, 50, 50);
    touch(overlay, MotionEvent.ACTION_UP, 50, 50);
    assertFalse(player.isPlaying());
    // The app's play state must follow the player, not only the view.
    assertFalse(state().isPlaying());
    touch(overlay, MotionEvent.ACTION_DOWN, 50, 50);
    touch(overlay, MotionEvent.ACTION_UP, 50, 50);
    assertTrue(player.isPlaying());

    // Turning the phone gives the full-screen player, whose scrubber seeks to the middle.
    RuntimeEnvironment.setQualifiers("+land");
    run.watch.configurationChange();
    // Lets a second of clock time pass after the configuration change before the layout is
    // checked.
    idle(1000);
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().width);
    // The paint copies the bold 20 px time label the overlay is expected to draw. Its right edge
    // is the scrubber's left inset, and the bar spans the width minus two labels.
    Paint timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    timePaint.setTypeface(Typeface.DEFAULT_BOLD);
    timePaint.setTextSize(20);
    Rect label = new Rect();
    timePaint.getTextBounds("0:00:00", 0, 7, label);
    int barWidth = overlay.getWidth() - 2 * label.right;
    Message last = progress.get(progress.size() - 1);
    int y = overlay.getHeight() - 1;
    // Presses at the current playhead on the bar. For example, with label.right 60, an overlay
    // width of 800 and arg1 5000, barWidth is 680 and x is 60 + 680*5000/20000 = 230. The drag to
    // the bar's middle then seeks to about 10000 ms.
    touch(overlay, MotionEvent.ACTION_DOWN,
        label.right + barWidth * last.arg1 / STREAM_MS, y);
    touch(overlay, MotionEvent.ACTION_MOVE, label.right + barWidth / 2, y);
    touch(overlay, MotionEvent.ACTION_UP, label.right + barWidth / 2, y);
    // The tolerance is STREAM_MS/20, that is 1000 ms either side of 10000.
    assertEquals(STREAM_MS / 2, player.getCurrentPosition(), STREAM_MS / 20);

    // HQ off: the same video from the lower stream, at the same point.
    overlay.getChildAt(0).performClick();
    // Runs the work started by the overlay's first child, which is tapped as the HQ toggle.
    idle(0);
    assertEquals(stream("hrbTrailer1", 9), playing());
    // The supplier yields null while hq still reads true, including the default when the key is
    // missing, and true once it reads false.
    await(() -> run.app.getSharedPreferences(C.pref.name, Context.MODE_PRIVATE)
        .getBoolean(C.pref.hq, true) ? null : true);
    // The tolerance here is STREAM_MS/10, 2000 ms, twice that of the seek check.
    assertEquals(STREAM_MS / 2, player.getCurrentPosition(), STREAM_MS / 10);
    // The controls stay a while, so that they can be tapped.
    idle(1000);
    assertEquals(View.VISIBLE, overlay.getChildAt(0).getVisibility());

    // A fling to the left plays the next video, one to the right the previous.
    fling(overlay, 400, 100);
    assertEquals(stream(rowVideo(rows.get(1)), 9), playing());
    fling(overlay, 100, 400);
    assertEquals(stream("hrbTrailer1", 9), playing());
    fling(overlay, 400, 100);

    // At its end the next video starts.
    idle(STREAM_MS);
    assertEquals(stream(rowVideo(rows.get(2)), 9), playing());
    assertTrue(player.isPlaying());

    // A ringing phone pauses, the end of the call resumes; unplugged headphones pause.
    ShadowTelephonyManager phone = shadowOf((TelephonyManager) run.app.getSystemService(
        Context.TELEPHONY_SERVICE));
    phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
    // Each call state change is followed by idle(0), so the app's listener has run before the
    // assertion.
    idle(0);
    assertFalse(player.isPlaying());
    phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
    idle(0);
    assertTrue(player.isPlaying());
    // ACTION_AUDIO_BECOMING_NOISY is the broadcast Android sends when audio is about to move from
    // headphones to the speaker.
    run.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    idle(0);
    assertFalse(player.isPlaying());
  }

  @Test
  public void queueIsEditedSavedAndKept() throws Exception {
    // Stores the account as the app's user before launch.
    signIn(true);
    watch = run.launch();
    List<View> rows = search("harbour");
    List<String> added = new ArrayList<String>();
    for (View row : rows.subList(0, 3)) {
      click(row, R.id.add_or_delete);
      added.add(rowVideo(row));
    }
    // Passes once a fresh SharedPlaylistContentService over a new SQLiteStorage reads back exactly
    // the added order.
    await(() -> added.equals(restoredQueue()) ? true : null);
    assertEquals(View.VISIBLE, watch.findViewById(R.id.now_playing).getVisibility());
    click(rows.get(0), R.id.video_item_main_layout);
    // Three seconds of clock pass before the pause, so the play position checked next is expected
    // to be at least 2.
    idle(3000);
    ControllerOverlay overlay = overlay((YouTubePlayer) watch.findViewById(R.id.player));
    touch(overlay, MotionEvent.ACTION_DOWN, 50, 50);
    touch(overlay, MotionEvent.ACTION_UP, 50, 50);
    PlayState paused = state();
    assertTrue(paused.getPlaybackPosition() >= 2);

    // The queue's screen: shuffled until the order changes, which a restart keeps.
    StationActivity queue = Robolectric.buildActivity(StationActivity.class,
        new Intent(watch, StationActivity.class).putExtra("stationId", StationId.QUEUE.toString()))
        .setup().get();
    List<String> shuffled = added;
    // A shuffle may leave the order as it was, so it repeats until the list differs. Item 1 of the
    // more dialog is the one used to shuffle.
    while (shuffled.equals(added)) {
      queue.findViewById(R.id.more_button).performClick();
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
      shuffled = ids(app().getSharedPlaylistContentService().list());
    }
    // An effectively final copy for the lambda, since shuffled is reassigned in the loop.
    List<String> shown = shuffled;
    await(() -> shown.equals(restoredQueue()) ? true : null);
    idle(100);

    // The third video dragged to the top, the second removed.
    DragAndDropListView list = find(queue.getWindow().getDecorView(), DragAndDropListView.class);
    // The drag handle of the third visible row. Its rect is moved into the list's coordinates so
    // that the touch lands on it.
    View handle = list.getChildAt(2).findViewById(R.id.dragger);
    Rect rect = new Rect();
    handle.getDrawingRect(rect);
    list.offsetDescendantRectToMyCoords(handle, rect);
    touch(list, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
    // Dragged up to y 5, near the list's top, and released there.
    touch(list, MotionEvent.ACTION_MOVE, rect.centerX(), 5);
    touch(list, MotionEvent.ACTION_UP, rect.centerX(), 5);
    List<String> expected = new ArrayList<String>();
    // From [a, b, c], the drag gives [c, a, b], and deleting the third visible row removes b,
    // leaving [c, a].
    for (int i : new int[] {2, 0}) {
      expected.add(shuffled.get(i));
    }
    click(list.getChildAt(2), R.id.add_or_delete);
    assertEquals(expected, ids(app().getSharedPlaylistContentService().list()));

    // Save as playlist, then again under the same name.
    for (int attempt = 0; attempt < 2; attempt++) {
      ShadowToast.reset();
      queue.findViewById(R.id.more_button).performClick();
      // Item 0 of the more dialog opens the naming dialog.
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
      idle(0);
      Dialog name = ShadowDialog.getLatestDialog();
      // OK starts off on the empty name; the dialog comes back with the name typed before.
      assertEquals(attempt > 0, name.findViewById(R.id.ok).isEnabled());
      ((TextView) name.findViewById(R.id.playlist_name_edit)).setText("Harbour night");
      name.findViewById(R.id.ok).performClick();
      // Waits for either a toast or a dialog other than this naming one.
      await(() -> ShadowToast.getLatestToast() != null || ShadowDialog.getLatestDialog() != name
          ? true : null);
    }
    // The second save under the same name is expected to end on the duplicate dialog, which is
    // identified by its title.
    assertEquals(queue.getString(R.string.playlist_duplicate_title), shadowOf(
        (AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

    // A restart reads the queue and the play position back from the same database.
    queue.finish();
    // Tears the watch screen down and drains the looper, so work started on the way down has run
    // before the database is read.
    run.watch.pause().stop().destroy();
    idle(0);
    assertEquals(expected, restoredQueue());
    PlayState kept = restarted().getPlayState();
    assertEquals(paused.getVideo(), kept.getVideo());
    assertEquals(paused.getPlaybackPosition(), kept.getPlaybackPosition(), 0.001);
  }

  @Test
  public void rateShareAndFlag() throws Exception {
    // The account is on the device but not stored as the app's user, so the app starts signed out.
    signIn(false);
    watch = run.launch();
    List<View> rows = search("storm");
    click(rows.get(0), R.id.video_item_main_layout);
    String videoId = rowVideo(rows.get(0));
    List<ImageButton> buttons = new ArrayList<ImageButton>();
    // Collects every ImageButton under the feedback controls in depth-first order. Indexes 0, 2
    // and 3 are used below as like, share and flag.
    collect(watch.findViewById(R.id.nowplaying_feedback_controls), buttons);

    // Signed out, a like asks for an account; once it is chosen the like reaches the service.
    buttons.get(0).performClick();
    idle(0);
    // A null result here would mean the like did not start an activity for a result.
    ShadowActivity.IntentForResult chooser = shadowOf(watch).getNextStartedActivityForResult();
    assertNotNull(chooser);
    // Answers that request with ACCOUNT as the chosen account name.
    watch.onActivityResult(chooser.requestCode, Activity.RESULT_OK,
        new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
    // await returns the rating once StandIn's catalog records one for alice on this video.
    assertEquals("like", await(() -> StandIn.catalog().rating("alice", videoId)));

    buttons.get(2).performClick();
    Intent share = shadowOf(run.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, share.getAction());
    // The chooser carries the send intent in EXTRA_INTENT.
    Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("v=" + videoId));

    buttons.get(3).performClick();
    Intent flag = shadowOf(run.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, flag.getAction());
    assertEquals("/flag", flag.getData().getPath());
    assertEquals(videoId, flag.getData().getQueryParameter("v"));
  }

  /** The device's account with its token; signedIn also makes it the app's stored account. */
  private void signIn(boolean signedIn) throws Exception {
    // Reads the private token type constant by reflection, so the token is set under the same type
    // UserAuthorizer holds.
    Field tokenType = UserAuthorizer.class.getDeclaredField("AUTH_TOKEN_TYPE");
    tokenType.setAccessible(true);
    Account account = new Account(ACCOUNT, "com.google");
    AccountManager accounts = AccountManager.get(run.app);
    shadowOf(accounts).addAccount(account);
    // The field is static, so get is passed null.
    accounts.setAuthToken(account, (String) tokenType.get(null), "token-alice");
    if (signedIn) {
      run.app.getSharedPreferences(C.pref.name, Context.MODE_PRIVATE).edit()
          .putString("user_account", ACCOUNT).commit();
    }
  }

  /** The storage as a restarted app opens it, over the same database. */
  private LocalStorage restarted() {
    return new SQLiteStorage(run.app, new RealClock(),
        C.cache.station_description_cache_expiry_ms, C.cache.station_content_cache_expiry_ms);
  }

  /** The queue that a restarted app reads back. */
  private List<String> restoredQueue() {
    // Builds the service from the app's own cloud and video services but over a new storage, so
    // only what was saved to the database is read.
    return ids(new SharedPlaylistContentService(new RemoteQueueManager(app().getCloudService()),
        app().getVideoService(), restarted()).loadFromLocalStorage());
  }

  private YtRemoteApplication app() {
    return (YtRemoteApplication) run.app;
  }

  private static List<String> ids(List<Video> videos) {
    List<String> ids = new ArrayList<String>();
    for (Video video : videos) {
      ids.add(video.getId().toString());
    }
    return ids;
  }

  private static void collect(View view, List<ImageButton> buttons) {
    // Depth-first, so buttons come in layout order. Leaves that are not buttons are skipped.
    if (view instanceof ImageButton) {
      buttons.add((ImageButton) view);
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), buttons);
      }
    }
  }

  private static <T> T find(View view, Class<T> type) {
    // Returns the first match in depth-first order, the view itself included, or null when none
    // matches.
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      T found = find(((ViewGroup) view).getChildAt(i), type);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private static String rowVideo(View row) {
    // The row's add-or-delete button carries the row's Video as its tag.
    return ((Video) row.findViewById(R.id.add_or_delete).getTag()).getId().toString();
  }

  private void fling(View view, int fromX, int toX) {
    // Two thirds down the view, above the bottom row where the scrubber is pressed.
    int y = view.getHeight() * 2 / 3;
    long down = SystemClock.uptimeMillis();
    // Down, move and up are 50 ms apart and share one down time, making a 100 ms gesture. For
    // example, 400 to 100 is a 300 px fling to the left.
    view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE,
        (fromX + toX) / 2, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, toX, y, 0));
    idle(0);
  }

  private static void touch(View view, int action, int x, int y) {
    long now = SystemClock.uptimeMillis();
    // The down time and the event time are the same, and idle(0) then runs the looper until it is
    // idle.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    idle(0);
  }

  private static void click(View row, int id) {
    // The id has to be inside the row, or findViewById returns null and the click throws.
    row.findViewById(id).performClick();
    idle(0);
  }

  private PlayState state() {
    return ((YtRemoteApplication) run.app).getVideoPlayService().getPlayState();
  }

  private static String stream(String videoId, int format) {
    // Must match the URLs registered in setUp, or playing() finds no entry.
    return "http://media.example.com/videoplayback/" + videoId + "/" + format;
  }

  /** The stream the phone's media player holds. */
  private String playing() {
    // Compared as DataSource, the same form used when registering. Returns null if the player
    // holds an unregistered source.
    DataSource source = mediaPlayers.get(mediaPlayers.size() - 1).getDataSource();
    for (String url : streams) {
      if (DataSource.toDataSource(url).equals(source)) {
        return url;
      }
    }
    return null;
  }

  private static ControllerOverlay overlay(YouTubePlayer player) {
    // Only direct children are checked, and the first ControllerOverlay found is returned.
    for (int i = 0; i < player.getChildCount(); i++) {
      if (player.getChildAt(i) instanceof ControllerOverlay) {
        return (ControllerOverlay) player.getChildAt(i);
      }
    }
    throw new AssertionError("no overlay");
  }

  /** Searches as Android's search dialog does and returns the rows of the result tab. */
  private List<View> search(String query) {
    // watch has to be set before this call, because it is the intent's context.
    run.start(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
        .setClass(watch, WatchActivityProxy.class));
    run.follow();
    ListView list = AppRun.await(() -> {
      ViewGroup workspace = (ViewGroup) watch.findViewById(R.id.workspace);
      for (int i = 0; i < workspace.getChildCount(); i++) {
        View tab = workspace.getChildAt(i);
        // A tab matches when its tag is a Pair whose second element is "Search: " plus the query,
        // for example "Search: harbour".
        if (tab.getTag() instanceof Pair && ("Search: " + query).equals(((Pair<?, ?>) tab.getTag()).second)) {
          return (ListView) tab;
        }
      }
      return null;
    });
    // The rows come from the whole adapter, not only the visible children.
    return rows(list);
  }

  static List<View> rows(ListView list) {
    ListAdapter adapter = list.getAdapter();
    List<View> rows = new ArrayList<View>();
    for (int i = 0; i < adapter.getCount(); i++) {
      View row = adapter.getView(i, null, list);
      // Keeps only rows that hold a video item layout and drops every other kind of row.
      if (row != null && row.findViewById(R.id.video_item_main_layout) != null) {
        rows.add(row);
      }
    }
    return rows;
  }

  /**
   * Runs the main looper for ms of clock time, a millisecond per task: the now-playing strip's
   * scroller posts itself until its time is up, so the clock has to move as on a device.
   */
  static void idle(long ms) {
    ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
    // The loop ends only once the clock has reached end and the looper is idle, so idle(0) still
    // drains every pending task.
    long end = SystemClock.uptimeMillis() + ms;
    while (SystemClock.uptimeMillis() < end || !looper.isIdle()) {
      // When idle, idleFor moves one ms so that delayed tasks fall due; when busy, one task runs
      // and the clock steps one ms. For example, idle(3) with one task queued runs it (+1 ms) and
      // then takes two idle steps (+1 each).
      if (looper.isIdle()) {
        looper.idleFor(Duration.ofMillis(1));
      } else {
        looper.runOneTask();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
      }
    }
  }

  /** Waits for background work until the value is non-null. */
  static <T> T await(Supplier<T> value) {
    // The wait is bounded by ten seconds of wall-clock time, not looper time.
    long end = System.currentTimeMillis() + 10000;
    for (T result = value.get(); result == null; result = value.get()) {
      // Fails with "timed out" once ten seconds pass without a non-null value.
      assertTrue("timed out", System.currentTimeMillis() < end);
      idle(20);
    }
    // The supplier is called once more for the result, so it must give a non-null value twice in a
    // row.
    return value.get();
  }
}
