/*
 * Checks remote control of a paired TV from the app's start, and sharing that TV by code, QR code
 * and NFC. Before each test a new TV joins the lounge and plays two videos, and its screen info is
 * loaded by pairing code and saved. The watch screen then launches and connects to it, and the
 * setup waits until the status service reports the connection. Tests drive the watch, now-playing
 * and share screens and check the VirtualTv's state, the app's services and shadow notifications,
 * toasts and NFC. Waits use awaitFrames with lambdas that return null until their condition holds.
 */
package com.google.android.ytremote;

import static com.google.android.ytremote.AppRun.awaitFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.nfc.NfcAdapter;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.ytremote.backend.station.UrlBuilder;
import com.google.android.ytremote.intent.Intents.IntentData;
import com.google.android.ytremote.model.PairingCode;
import com.google.android.ytremote.model.ScreenInfo;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandIn;
import standin.VirtualTv;

/** Remote control of a connected TV and sharing it, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

  private static int tvCount;

  private final AppRun run = new AppRun();
  private final YtRemoteApplication app = (YtRemoteApplication) run.app;
  private VirtualTv tv;
  private WatchActivity watch;

  @BeforeClass
  public static void startStandIn() {
    StandIn.port();
  }

  /** An earlier run paired a TV, which plays a list; once the app has started, the user picks it. */
  @Before
  public void startConnected() throws Exception {
    int n = ++tvCount;
    tv = StandIn.lounge().add(new VirtualTv("screen-remote-" + n, "token-remote-" + n,
        String.format("61%010d", n), "Remote TV"));
    tv.play("hrbTrailer1");
    tv.play("hrbScene002");
    // The loaded screen info is rebuilt with the name "Remote TV" and saved before launch, so the
    // picker in sharesTheTvCodeAndQrCode can find the TV by that name.
    ScreenInfo screen = new ScreenInfo.Builder(app.getScreenInfoRetriever()
        .load(new PairingCode(tv.pairingCode()))).setScreenName("Remote TV").build();
    app.getScreenService().add(screen);
    watch = run.launch();
    watch.connectToScreen(screen);
    awaitFrames(() -> app.getScreenStatusService().isConnected() ? true : null);
  }

  @Test
  public void controlsTheTvAndShowsWhatItPlays() {
    // Tapping the connection notification must open WatchActivity.
    assertEquals(WatchActivity.class.getName(), shadowOf(notification("Connected to your TV")
        .contentIntent).getSavedIntent().getComponent().getClassName());

    // The TV's list becomes the phone's queue; the TV starts its first video by itself.
    awaitFrames(() -> app.getSharedPlaylistContentService().size() == 2 ? true : null);
    Gallery strip = (Gallery) watch.findViewById(R.id.now_playing_gallery);
    // The strip shows the TV's list at once, marking the video the TV plays.
    awaitFrames(() -> strip.getAdapter().getCount() == 3 && nowPlaying(strip, 2) ? true : null);
    assertFalse(nowPlaying(strip, 1));
    tv.play("hrbTrailer1");
    awaitFrames(() -> strip.getAdapter().getCount() == 3 && nowPlaying(strip, 1) ? true : null);
    assertFalse(nowPlaying(strip, 2));
    assertEquals(View.VISIBLE, watch.findViewById(R.id.now_playing).getVisibility());
    watch.findViewById(R.id.topic_hint_layout).performClick();
    NowPlayingActivity nowPlaying = (NowPlayingActivity) run.follow();
    awaitFrames(() -> text(nowPlaying, R.id.now_playing_video)
        .equals("The Long Harbour - Official Trailer") ? true : null);
    assertEquals("Now playing", text(nowPlaying, R.id.now_playing_station));
    assertEquals(2, ((ListView) nowPlaying.findViewById(R.id.now_playing_queue)).getCount());

    // Controls: previous, play/pause and next.
    ViewGroup buttons = (ViewGroup) watch.findViewById(R.id.player_controls)
        .findViewById(R.id.header_buttons);
    // The header's children by index: 1 toggles play and pause, 2 goes to the next video, 0 to the
    // previous one.
    buttons.getChildAt(1).performClick();
    awaitFrames(() -> tv.state() == VirtualTv.PAUSED ? true : null);
    buttons.getChildAt(1).performClick();
    awaitFrames(() -> tv.state() == VirtualTv.PLAYING ? true : null);
    buttons.getChildAt(2).performClick();
    awaitFrames(() -> "hrbScene002".equals(tv.videoId()) ? true : null);
    buttons.getChildAt(0).performClick();
    awaitFrames(() -> "hrbTrailer1".equals(tv.videoId()) ? true : null);

    // The scrubber: its thumb is found by touching along its row, then dragged to the middle.
    watch.findViewById(R.id.scrubber_toggle).performClick();
    idle();
    // The expanded controls leave the buttons and the tabs on screen.
    assertTrue(watch.findViewById(R.id.feedback_controls).getGlobalVisibleRect(new Rect()));
    assertTrue(watch.findViewById(R.id.tabrow).getGlobalVisibleRect(new Rect()));
    // The touch row lies one pixel above the height minus the top padding. A DOWN event at every x
    // along it makes sure one of them lands on the thumb, wherever the thumb is; MOVE and UP then
    // drop it at the middle.
    View scrubber = ((ViewGroup) watch.findViewById(R.id.scrubber)).getChildAt(0);
    int y = scrubber.getHeight()
        - watch.getResources().getDimensionPixelSize(R.dimen.scrubber_padding_top) - 1;
    for (int x = 0; x < scrubber.getWidth(); x++) {
      touch(scrubber, MotionEvent.ACTION_DOWN, x, y);
    }
    touch(scrubber, MotionEvent.ACTION_MOVE, scrubber.getWidth() / 2, y);
    touch(scrubber, MotionEvent.ACTION_UP, scrubber.getWidth() / 2, y);
    awaitFrames(() -> tv.position() > 0 ? true : null);
    // The app's play state must match the position the TV took after the drag.
    assertEquals(tv.position(),
        (int) app.getVideoPlayService().getPlayState().getPlaybackPosition());

    // The volume keys: one step down on release, with the volume toast.
    watch.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
    // On key down the toast already shows 90 while the TV stays at 100; the TV only changes on key
    // up, by one step of 10.
    assertEquals(90, ((ProgressBar) ShadowToast.getLatestToast().getView()
        .findViewById(R.id.ProgressBarVolume)).getProgress());
    assertEquals(100, tv.volume());
    watch.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
    awaitFrames(() -> tv.volume() == 90 ? true : null);

    // A video picked on the phone plays on the TV; when the TV goes, the phone plays it.
    for (int format : new int[] {2, 3, 6, 9}) {
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.example.com/"
          + "videoplayback/hrbScene002/" + format), new ShadowMediaPlayer.MediaInfo(20000, 0));
    }
    // Picks strip position 2; the view argument is null and the id 0.
    strip.performItemClick(null, 2, 0);
    awaitFrames(() -> "hrbScene002".equals(tv.videoId()) ? true : null);
    YouTubePlayer player = (YouTubePlayer) watch.findViewById(R.id.player);
    assertFalse(player.isPlaying());
    tv.leave();
    awaitFrames(() -> player.isPlaying() ? true : null);
  }

  @Test
  public void sharesTheTvCodeAndQrCode() throws Exception {
    // The device claims NFC but has it switched off, so the share screen raises its NFC-disabled
    // dialog.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    NfcAdapter nfc = NfcAdapter.getDefaultAdapter(app);
    shadowOf(nfc).setEnabled(false);
    shadowOf(watch).clickMenuItem(R.id.menu_connect);
    idle();
    // Dialog 1002 is the screen picker. Its rows are searched by device name inside the wait,
    // since the list may fill after it shows.
    ListView screens = (ListView) shadowOf((AlertDialog) shadowOf(watch).getDialogById(1002))
        .getView();
    int position = awaitFrames(() -> {
      for (int i = 0; i < screens.getAdapter().getCount(); i++) {
        if ("Remote TV".equals(text(screens.getAdapter().getView(i, null, screens),
            R.id.device_name))) {
          return i;
        }
      }
      return null;
    });
    screens.getOnItemLongClickListener().onItemLongClick(screens,
        screens.getAdapter().getView(position, null, screens), position, 0);
    // The first item of the long-press menu starts the share screen with the TV's ScreenInfo as an
    // extra.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    Intent share = shadowOf(app).getNextStartedActivity();
    assertEquals(tv.screenId(), ((ScreenInfo) share.getSerializableExtra(
        IntentData.SCREEN_INFO.toString())).getScreenId().toString());
    ActivityController<ShareScreenActivity> controller =
        Robolectric.buildActivity(ShareScreenActivity.class, share).setup();
    ShareScreenActivity activity = controller.get();

    // NFC is off: the dialog offers to turn it on, and can be told not to show again.
    View dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    ((CheckBox) dialog.findViewById(R.id.checkbox)).performClick();
    // Ticking the box must store dont_show_nfc_disabled_warning as true in the "lounge"
    // preferences.
    awaitFrames(() -> app.getSharedPreferences("lounge", Context.MODE_PRIVATE)
        .getBoolean(C.pref.dont_show_nfc_disabled_warning, false) ? true : null);

    String shown = awaitFrames(() -> text(activity, R.id.tv_party_code).isEmpty()
        ? null : text(activity, R.id.tv_party_code));
    // The shared code is four groups of three digits; without dashes it must be the TV's party QR
    // code, and loading it must give TEMPORARY access with the same lounge token.
    assertTrue(shown, shown.matches("\\d{3}-\\d{3}-\\d{3}-\\d{3}"));
    String code = shown.replace("-", "");
    awaitFrames(() -> UrlBuilder.partyQrCode(code).equals(tv.qrCodeUrl()) ? true : null);
    ScreenInfo second = app.getScreenInfoRetriever().load(new PairingCode(code));
    assertEquals(ScreenInfo.AccessType.TEMPORARY, second.getAccessType());
    assertEquals(tv.loungeToken(), second.getLoungeToken());

    // Pausing the share screen clears the TV's QR code. After NFC is switched on, resuming shows
    // the code again and sets the NDEF push payload to it.
    controller.pause();
    awaitFrames(() -> tv.qrCodeUrl() == null ? true : null);
    shadowOf(nfc).setEnabled(true);
    controller.resume();
    awaitFrames(() -> tv.qrCodeUrl() != null ? true : null);
    assertEquals(code, new String(shadowOf(nfc).getNdefPushMessage().getRecords()[0].getPayload(),
        "UTF-8"));
  }

  /** Whether the strip shows the now-playing mark on this item. */
  private static boolean nowPlaying(Gallery strip, int position) {
    return strip.getAdapter().getView(position, null, strip)
        .findViewById(R.id.now_playing_video).getVisibility() == View.VISIBLE;
  }

  /**
   * Accepts either a View or an Activity as parent; returns null when no view has the id.
   */
  private static String text(Object parent, int id) {
    View view = parent instanceof View ? ((View) parent).findViewById(id)
        : ((android.app.Activity) parent).findViewById(id);
    return view == null ? null : ((TextView) view).getText().toString();
  }

  private static void touch(View view, int action, int x, int y) {
    long now = SystemClock.uptimeMillis();
    // Down time and event time are both now, and the meta state is 0.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  private static void idle() {
    // The condition holds at once.
    awaitFrames(() -> true);
  }

  /** Waits for the status bar notification with this text. */
  private Notification notification(String text) {
    // String.valueOf turns a missing EXTRA_TEXT into "null", so notifications without text are
    // skipped instead of throwing.
    NotificationManager manager =
        (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    return awaitFrames(() -> {
      for (Notification notification : shadowOf(manager).getAllNotifications()) {
        if (text.equals(String.valueOf(
            notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
          return notification;
        }
      }
      return null;
    });
  }
}
