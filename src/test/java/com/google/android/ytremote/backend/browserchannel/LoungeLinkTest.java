/*
 * Drives RealCloudService, with a CloudServerMessageListener attached, against a Lounge from
 * StandIn and a VirtualTv added to it, then checks the outcomes that come back as broadcast
 * intents and as send-message results. setUp registers a receiver for every IntentAction value
 * that collects intents into received. Each send passes resultListener, so its outcome lands in
 * results. The await helpers run the Robolectric main looper and poll these lists, removing
 * whatever they match so a later wait cannot see the same item again. tearDown disconnects the
 * cloud service after every test.
 */
package com.google.android.ytremote.backend.browserchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.android.ytremote.backend.CloudServerMessageListener;
import com.google.android.ytremote.backend.SettableScreenStatusService;
import com.google.android.ytremote.backend.logic.CloudService.OnSendMessageResult;
import com.google.android.ytremote.backend.logic.CloudService.OnSendMessageResult.SendMessageResult;
import com.google.android.ytremote.backend.model.ConnectionProperties;
import com.google.android.ytremote.backend.model.Method;
import com.google.android.ytremote.backend.model.Params;
import com.google.android.ytremote.intent.Intents.IntentAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import standin.Lounge;
import standin.StandIn;
import standin.VirtualTv;

/** The lounge link through the real client classes, against the stand-in lounge and a virtual TV. */
@RunWith(RobolectricTestRunner.class)
public class LoungeLinkTest {

  /**
   * Static, so each test in the run gets its own screen id and token; a per-instance counter would
   * give 1 to every new test instance.
   */
  private static int tvCount;

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Filled by the receiver registered in setUp; await removes each intent it matches and leaves
   * all others in place.
   */
  private final List<Intent> received = new ArrayList<Intent>();
  private final List<SendMessageResult> results = new ArrayList<SendMessageResult>();
  /**
   * Appends every send outcome to results, where awaitResult takes them oldest first.
   */
  private final OnSendMessageResult resultListener = results::add;
  private Lounge lounge;
  private VirtualTv tv;
  private SettableScreenStatusService screenStatus;
  private RealCloudService cloud;

  @Before
  public void setUp() {
    lounge = StandIn.lounge();
    // For n = 1 the third argument is "900000000001": a 9 followed by n zero-padded to 11 digits.
    int n = ++tvCount;
    tv = lounge.add(new VirtualTv("screen-test-" + n, "token-test-" + n,
        String.format("9%011d", n), "Test TV"));
    screenStatus = new SettableScreenStatusService();
    cloud = new RealCloudService(context, screenStatus);
    cloud.setServerMessageListener(new CloudServerMessageListener(context));
    IntentFilter filter = new IntentFilter();
    // Listening for every action lets await wait for any of them; intents nobody waits for simply
    // stay in received.
    for (IntentAction action : IntentAction.values()) {
      filter.addAction(action.toString());
    }
    context.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
  }

  @After
  public void tearDown() {
    // Runs after each test, even a failed one, so no link carries over to the next test.
    cloud.disconnect();
  }

  @Test
  public void acknowledgementsGiveOkNotConnectedAndFailed() {
    connect(new ConnectionProperties.Builder().setScreenIdToken(tv.loungeToken()));
    // Waits for the connected broadcast so that the send below goes over a link that is already
    // up.
    await(IntentAction.BIG_SCREEN_CONNECTED);
    Params qrCode = new Params();
    qrCode.put("url", "http://qr.example.com/code");
    cloud.asyncSendMessage(Method.SHOW_QR_CODE, qrCode, Collections.singletonList(resultListener));
    assertEquals(SendMessageResult.OK, awaitResult());
    assertEquals("http://qr.example.com/code", tv.qrCodeUrl());

    // After the TV leaves, both the disconnect broadcast and the screen status must show it gone
    // before the send, which then reports NOT_CONNECTED rather than FAILED.
    tv.leave();
    await(IntentAction.BIG_SCREEN_DISCONNECTED);
    assertFalse(screenStatus.isConnected());
    cloud.asyncSendMessage(Method.HIDE_QR_CODE, Params.EMPTY,
        Collections.singletonList(resultListener));
    assertEquals(SendMessageResult.NOT_CONNECTED, awaitResult());

    tv.join();
    // With setResponding(false) the screen counts as connected again, yet the send ends in FAILED,
    // the third possible outcome.
    tv.setResponding(false);
    await(IntentAction.BIG_SCREEN_CONNECTED);
    cloud.asyncSendMessage(Method.HIDE_QR_CODE, Params.EMPTY,
        Collections.singletonList(resultListener));
    assertEquals(SendMessageResult.FAILED, awaitResult());
  }

  @Test
  public void reconnectsAfterAnUnknownSessionAndDisconnects() {
    connect(new ConnectionProperties.Builder().setScreenIdToken(tv.loungeToken()));
    await(IntentAction.LOUNGE_STATUS);
    lounge.dropSessions();
    // A second LOUNGE_STATUS after dropSessions shows the client set up its session again, and the
    // lounge then lists exactly one remote for the token, so the reconnect left no extra remote
    // behind.
    await(IntentAction.LOUNGE_STATUS);
    assertEquals(1, lounge.remotes(tv.loungeToken()).size());
    cloud.asyncSendMessage(Method.SET_VOLUME, volume("70"),
        Collections.singletonList(resultListener));
    assertEquals(SendMessageResult.OK, awaitResult());
    assertEquals(70, tv.volume());

    cloud.disconnect();
    await(IntentAction.CONNECTION_STATUS_DISCONNECTED);
    assertFalse(screenStatus.isConnected());
    // Removal on the lounge side is not immediate, so this polls until the token has no remotes
    // left; true stops the wait and null keeps it going.
    await(() -> lounge.remotes(tv.loungeToken()).isEmpty() ? true : null);
    cloud.asyncSendMessage(Method.SET_VOLUME, volume("10"),
        Collections.singletonList(resultListener));
    assertEquals(SendMessageResult.NOT_CONNECTED, awaitResult());
  }

  private static Params volume(String value) {
    Params params = new Params();
    params.put("volume", value);
    return params;
  }

  private void connect(ConnectionProperties.Builder properties) {
    cloud.asyncConnect(properties.build());
  }

  /**
   * Each call takes the oldest outcome off results, so the asserts must follow the order of the
   * sends.
   */
  private SendMessageResult awaitResult() {
    return await(() -> results.isEmpty() ? null : results.remove(0));
  }

  /** Takes the first broadcast received with this action. */
  private Intent await(IntentAction action) {
    // The loop returns right after the remove, so the list is never iterated again once it has
    // changed.
    return await(() -> {
      for (Intent intent : received) {
        if (intent.getAction().equals(action.toString())) {
          received.remove(intent);
          return intent;
        }
      }
      return null;
    });
  }

  /** Runs the main looper until poll gives something, for at most 15 s. */
  private static <T> T await(Supplier<T> poll) {
    // Each pass idles the main looper first, so queued broadcasts and callbacks run before the
    // poll; the 20 ms sleep gives other threads time to progress between passes.
    for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      T result = poll.get();
      if (result != null) {
        return result;
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
    // fail throws an AssertionError, so the null return is never reached.
    fail("timed out");
    return null;
  }
}
