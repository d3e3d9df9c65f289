/*
 * Checks the three ways of pairing a TV from the watch screen: typing its code, scanning its QR
 * code and reading an NFC tag. Screens are opened through AppRun from the intents each step
 * started, and addTv walks from the Connect menu to the "add a TV" row of the screen picker.
 * Refused input shows up as dialogs, checked by their ids through shown and assertShown.
 * tvPageCode reads the first TV's code from an HTTP page on the lounge server. awaitConnectedTo
 * then checks that the app finished the activity, connected to the named screen and stored it.
 */
package com.google.android.ytremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.ytremote.common.net.HttpUtil;
import com.google.android.ytremote.model.PairingCode;
import com.google.android.ytremote.model.ScreenInfo;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandIn;
import standin.VirtualTv;

/** Pair a TV by its code, by scanning its QR code and by an NFC tag, from the watch screen. */
@RunWith(RobolectricTestRunner.class)
public class PairTvTest {

  /**
   * A new AppRun for each test; app is filled in only by launch, so the test that never calls
   * launch uses run.app instead.
   */
  private final AppRun run = new AppRun();
  private YtRemoteApplication app;

  @BeforeClass
  public static void startStandIn() {
    // Runs once for the class, before any test talks to the lounge server.
    StandIn.port();
  }

  @Test
  public void pairsByCodeAndRefusesBadInput() throws Exception {
    WatchActivity watch = launch();
    PairWithScreenActivity pair = addTv(watch);
    String code = tvPageCode();
    EditText codeField = pair.findViewById(R.id.pairing_code);
    // The code is typed without dashes, and the field must show it regrouped with dashes, as on
    // the TV page.
    codeField.setText(code.replace("-", ""));
    assertEquals(code, codeField.getText().toString());
    pair.findViewById(R.id.add_screen).performClick();
    // Adding before any screen name is given must show dialog 1012 instead of pairing.
    assertShown(pair, 1012);

    ((EditText) pair.findViewById(R.id.screen_name)).setText("Den TV");
    pair.findViewById(R.id.add_screen).performClick();
    awaitConnectedTo(pair, "Den TV");
    assertEquals(StandIn.lounge().tvs().get(0).loungeToken(),
        app.getScreenStatusService().getScreenInfo().getLoungeToken());
    // The pairing screen must have set a positive result code before finishing.
    assertTrue(shadowOf(pair).getResultCode() > 0);

    // A second pairing reusing the name just stored shows 1011; a code of only dashes shows 1016
    // at once.
    PairWithScreenActivity again = addTv(watch);
    ((EditText) again.findViewById(R.id.screen_name)).setText("Den TV");
    again.findViewById(R.id.add_screen).performClick();
    assertShown(again, 1011);
    ((EditText) again.findViewById(R.id.screen_name)).setText("Hall TV");
    enterCode(again, "---");
    assertShown(again, 1016);
    shadowOf(again).getDialogById(1016).dismiss();
    enterCode(again, "111222333");
    // This code's 1016 is awaited rather than checked after a single idle.
    AppRun.await(() -> shown(again, 1016) ? true : null);
    // A TV that has left the lounge still has a pairing code; entering it leads to dialog 1020.
    VirtualTv off = StandIn.lounge().add(new VirtualTv("screen-off", "token-off", "777000111", "Off"));
    off.leave();
    enterCode(again, off.pairingCode());
    AppRun.await(() -> shown(again, 1020) ? true : null);

    again.findViewById(R.id.show_me_how).performClick();
    assertShown(again, 1023);
  }

  @Test
  public void linkFillsTheCodeAndSkipGoesOn() {
    // A view link with a pairingCode query parameter opens the pairing screen with that code
    // filled in, regrouped as 123-456-789.
    PairWithScreenActivity pair = (PairWithScreenActivity) run.start(new Intent(Intent.ACTION_VIEW,
        Uri.parse("http://www.example.com/remote?pairingCode=123456789")));
    assertEquals("123-456-789",
        ((EditText) pair.findViewById(R.id.pairing_code)).getText().toString());

    // With the cancelable extra, the skip button goes on to WatchActivityProxy.
    pair = (PairWithScreenActivity) run.start(new Intent(run.app, PairWithScreenActivity.class)
        .putExtra("cancelable", true));
    pair.findViewById(R.id.skip).performClick();
    assertEquals(WatchActivityProxy.class.getName(),
        shadowOf(pair).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void pairsByScanningTheQrCode() {
    PairWithScreenActivity pair = addTv(launch());
    pair.findViewById(R.id.scan_qr_code).performClick();
    // The scan intent uses the zxing YOUTUBE_SCAN action but is limited to the app's own package,
    // so run.start resolves it to a scanner inside the app. The scanner's result is then fed back
    // to the pairing screen by hand.
    Intent scan = shadowOf(pair).getNextStartedActivityForResult().intent;
    assertEquals("com.google.zxing.client.android.YOUTUBE_SCAN", scan.getAction());
    assertEquals(run.app.getPackageName(), scan.getPackage());
    Activity scanner = run.start(new Intent(scan));
    AppRun.await(() -> scanner.isFinishing() ? true : null);
    assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
    shadowOf(pair).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
    assertEquals(tvPageCode(),
        ((EditText) pair.findViewById(R.id.pairing_code)).getText().toString());

    ((EditText) pair.findViewById(R.id.screen_name)).setText("Scanned TV");
    pair.findViewById(R.id.add_screen).performClick();
    awaitConnectedTo(pair, "Scanned TV");
  }

  @Test
  public void pairsByNfcTag() {
    launch();
    VirtualTv tv = StandIn.lounge().tvs().get(0);
    // Another phone shares the TV: its share code goes on the tag.
    PairingCode shareCode = app.getPairingCodeRetriever()
        .retrievePairingCode(tv.loungeToken(), ScreenInfo.AccessType.TEMPORARY, "Shared TV");
    String mimeType = run.app.getString(R.string.mime_type);
    NdefMessage tag = new NdefMessage(NdefRecord.createMime(mimeType,
        shareCode.toString().getBytes(StandardCharsets.UTF_8)));
    Activity read = run.start(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(mimeType)
        .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {tag}));
    assertTrue(read instanceof ReadNfcTagActivity);
    awaitConnectedTo(read, "Shared TV");
    assertEquals(tv.loungeToken(), app.getScreenStatusService().getScreenInfo().getLoungeToken());
  }

  /**
   * The only place app is set, right after the watch screen is launched.
   */
  private WatchActivity launch() {
    WatchActivity watch = run.launch();
    app = (YtRemoteApplication) run.app;
    return watch;
  }

  /** The first TV's pairing code, as its page shows it. */
  static String tvPageCode() {
    try {
      String page = EntityUtils.toString(HttpUtil.getThreadSafeClient()
          .execute(new HttpGet("http://" + C.browser_channel.lounge_server + "/standin/tv"))
          .getEntity());
      Matcher code = Pattern.compile("Pairing code: ([\\d-]+)").matcher(page);
      assertTrue(page, code.find());
      return code.group(1);
    } catch (java.io.IOException e) {
      throw new AssertionError(e);
    }
  }

  /** Connect menu, then the picker's last row, "add a TV". */
  private PairWithScreenActivity addTv(WatchActivity watch) {
    // Idling lets the picker dialog show before its list is read; the last adapter position (count
    // - 1) is the "add a TV" row.
    shadowOf(watch).clickMenuItem(R.id.menu_connect);
    AppRun.idle();
    ListView list = picker();
    int last = list.getAdapter().getCount() - 1;
    list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
    Intent next = shadowOf(watch).getNextStartedActivityForResult().intent;
    return (PairWithScreenActivity) run.start(next);
  }

  /** The screen list of the picker dialog (1002) on show. */
  static ListView picker() {
    // Searches the latest dialog's decor view, so it reads whichever dialog was shown last.
    ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    assertNotNull(list);
    return list;
  }

  /**
   * Depth-first search in child order; returns the first ListView found, the view itself included,
   * or null when there is none.
   */
  private static ListView findList(View view) {
    if (view instanceof ListView) {
      return (ListView) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        ListView list = findList(((ViewGroup) view).getChildAt(i));
        if (list != null) {
          return list;
        }
      }
    }
    return null;
  }

  private static void enterCode(Activity pair, String code) {
    ((EditText) pair.findViewById(R.id.pairing_code)).setText(code);
    pair.findViewById(R.id.add_screen).performClick();
    // Idling runs the posted work of the click before a caller checks for a dialog.
    AppRun.idle();
  }

  /**
   * False both when no dialog with that id was ever created and when it has been dismissed.
   */
  private static boolean shown(Activity activity, int id) {
    Dialog dialog = shadowOf(activity).getDialogById(id);
    return dialog != null && dialog.isShowing();
  }

  private static void assertShown(Activity activity, int id) {
    AppRun.idle();
    assertTrue("dialog " + id, shown(activity, id));
  }

  /** Waits until the activity has finished, connected to and stored the screen of that name. */
  private void awaitConnectedTo(Activity activity, String name) {
    AppRun.await(() -> activity.isFinishing() ? true : null);
    assertTrue(app.getScreenStatusService().isConnected());
    assertEquals(name, app.getScreenStatusService().getScreenInfo().getScreenName());
    // OR-ed over all saved screens, so any stored screen with the name is enough.
    boolean stored = false;
    for (ScreenInfo screen : app.getLocalStorage().getScreens()) {
      stored |= screen.getScreenName().equals(name);
    }
    assertTrue(stored);
  }
}
