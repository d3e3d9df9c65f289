/*
 * Adds two virtual TVs to the lounge from StandIn and stores both as TVs paired before launch. It
 * then drives the connect menu's picker through connecting, removing, sharing, reconnecting after
 * a restart, and disconnecting. openPicker waits until a named row is followed by the expected
 * status row. rows flattens the visible texts of every adapter row, and connectIcon reports which
 * drawable resource the connect icon was created from. Each step is checked on the app side
 * (services and local storage) and on the lounge side (remotes registered per lounge token).
 */
package com.google.android.ytremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import com.google.android.ytremote.model.Screen;
import com.google.android.ytremote.model.ScreenId;
import com.google.android.ytremote.model.ScreenInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandIn;
import standin.VirtualTv;

/** The TV picker lists, connects, disconnects and removes TVs; a restart reconnects. */
@RunWith(RobolectricTestRunner.class)
public class ChooseTvTest {

  @BeforeClass
  public static void startStandIn() {
    StandIn.port();
  }

  @Test
  public void picksConnectsRemovesAndReconnects() throws Exception {
    VirtualTv study = StandIn.lounge().add(new VirtualTv("screen-study", "token-study", "300", "Study TV"));
    VirtualTv attic = StandIn.lounge().add(new VirtualTv("screen-attic", "token-attic", "301", "Attic TV"));
    // The attic TV leaves the lounge, so its row reads Not available while the study TV reads
    // Available.
    attic.leave();
    AppRun run = new AppRun();
    YtRemoteApplication app = (YtRemoteApplication) run.app;
    // Both TVs are stored before launch, so the picker lists them on its first opening.
    store(app, "screen-attic", "Attic");
    store(app, "screen-study", "Study");
    WatchActivity watch = run.launch();

    ListView list = openPicker(watch, "Attic", "Not available");
    // Each TV adds two texts, its name and then its status, between "This phone" and "Add a TV".
    assertEquals(Arrays.asList("This phone", "Study", "Available", "Attic", "Not available",
        "Add a TV"), rows(list));
    assertEquals(R.drawable.screen_icon_available, connectIcon(watch));
    // Adapter position 0 is "This phone" and position 1 is the study TV.
    click(list, 1);
    WatchActivity first = watch;
    AppRun.await(() -> connectIcon(first) == R.drawable.screen_icon_connected ? true : null);
    // Exactly one remote must be registered with the lounge under the study TV's token.
    AppRun.await(() -> StandIn.lounge().remotes(study.loungeToken()).size() == 1 ? true : null);
    assertEquals("Study", app.getScreenStatusService().getScreenInfo().getScreenName());

    // The unavailable TV offers Remove; a long-press on the other offers Share and Remove.
    list = openPicker(watch, "Attic", "Not available");
    // Position 2 is now the attic row; its dialog's negative button removes it, after which
    // storage holds one screen.
    click(list, 2);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE)
        .performClick();
    list = openPicker(watch, "Study", "Available");
    assertEquals(Arrays.asList("This phone", "Study", "Available", "Add a TV"), rows(list));
    assertEquals(1, app.getLocalStorage().getScreens().size());
    // The long-press goes straight to the listener, with a row view built fresh from the adapter
    // at position 1.
    list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 1);
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(Arrays.asList("Share", "Remove"), items(menu));
    // Item 0 is Share, which must start ShareScreenActivity.
    shadowOf(menu).clickOnItem(0);
    assertEquals(ShareScreenActivity.class.getName(),
        shadowOf(watch).getNextStartedActivity().getComponent().getClassName());

    // A restart of the app reconnects to the last TV.
    app.getCloudService().disconnect();
    AppRun.await(() -> app.getScreenStatusService().isConnected() ? null : true);
    // A new AppRun uses the same Application object, so its services and storage carry over, and
    // the launch must reconnect to the study TV on its own.
    watch = new AppRun().launch();
    AppRun.await(() -> app.getScreenStatusService().isConnected() ? true : null);
    assertEquals("Study", app.getScreenStatusService().getScreenInfo().getScreenName());

    // "This phone" leaves the lounge.
    click(openPicker(watch, "Study", "Available"), 0);
    AppRun.await(() -> app.getCloudService().isConnected() ? null : true);
    AppRun.await(() -> StandIn.lounge().remotes(study.loungeToken()).isEmpty() ? true : null);
    assertFalse(app.getScreenStatusService().isConnected());
    // The default is true, so this check fails if the key was never written as well as if it is
    // true.
    assertFalse(app.getSharedPreferences("lounge", Context.MODE_PRIVATE)
        .getBoolean("connect_to_screen", true));
  }

  /** A TV paired in an earlier run. */
  private static void store(YtRemoteApplication app, String screenId, String name)
      throws Exception {
    // get() waits for the store to finish, so the screen is saved before the app launches.
    app.getLocalStorage().storeScreen(new ScreenInfo.Builder()
        .setAccessType(ScreenInfo.AccessType.PERMANENT).setScreenId(new ScreenId(screenId))
        .setScreenName(name).setType(Screen.Type.LEANBACK_CLOUD)
        .setDateCreated(System.currentTimeMillis()).build()).get();
  }

  /** Opens the picker from the connect menu and waits until the row shows that status. */
  private static ListView openPicker(WatchActivity watch, String name, String status) {
    shadowOf(watch).clickMenuItem(R.id.menu_connect);
    ListView list = PairTvTest.picker();
    AppRun.await(() -> {
      List<String> rows = rows(list);
      int at = rows.indexOf(name);
      // Here rows is [This phone, Study, Available, ...], so name Study is found at 1 and matches
      // when the text at 2 is Available; at + 1 < rows.size() guards a name in the last row.
      return at >= 0 && at + 1 < rows.size() && rows.get(at + 1).equals(status) ? true : null;
    });
    return list;
  }

  private static List<String> rows(ListView list) {
    List<String> result = new ArrayList<String>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      result.addAll(AppRun.texts(list.getAdapter().getView(i, null, list)));
    }
    return result;
  }

  private static void click(ListView list, int position) {
    // The clicked view is built fresh from the adapter, and idle then runs whatever the click
    // posted.
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    AppRun.idle();
  }

  private static List<String> items(AlertDialog dialog) {
    List<String> result = new ArrayList<String>();
    for (CharSequence item : shadowOf(dialog).getItems()) {
      result.add(item.toString());
    }
    return result;
  }

  private static int connectIcon(WatchActivity watch) {
    // The shadow drawable records the resource it was made from, so it can be compared with
    // R.drawable ids.
    return shadowOf(watch.menu.findItem(R.id.menu_connect).getIcon()).getCreatedFromResId();
  }
}
