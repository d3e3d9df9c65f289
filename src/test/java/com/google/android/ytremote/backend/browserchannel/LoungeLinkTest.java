package com.google.android.ytremote.backend.browserchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.android.ytremote.backend.CloudServerMessageListener;
import com.google.android.ytremote.backend.LoungeService;
import com.google.android.ytremote.backend.RealAuthenticatedUserService;
import com.google.android.ytremote.backend.RemotePlayerController;
import com.google.android.ytremote.backend.RemoteQueueManager;
import com.google.android.ytremote.backend.SettableScreenStatusService;
import com.google.android.ytremote.backend.logic.CloudService.OnSendMessageResult;
import com.google.android.ytremote.backend.logic.CloudService.OnSendMessageResult.SendMessageResult;
import com.google.android.ytremote.backend.model.ConnectionProperties;
import com.google.android.ytremote.backend.model.Method;
import com.google.android.ytremote.backend.model.Params;
import com.google.android.ytremote.common.net.HttpUtil;
import com.google.android.ytremote.intent.Intents.IntentAction;
import com.google.android.ytremote.intent.Intents.IntentData;
import com.google.android.ytremote.model.PairingCode;
import com.google.android.ytremote.model.ScreenInfo;
import com.google.android.ytremote.model.VideoId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import standin.Lounge;
import standin.StandIn;
import standin.VirtualTv;

/** The lounge link through the real client classes, against the stand-in lounge and a virtual TV. */
@RunWith(RobolectricTestRunner.class)
public class LoungeLinkTest {

  private static int tvCount;

  private final Context context = RuntimeEnvironment.getApplication();
  private final List<Intent> received = new ArrayList<Intent>();
  private final List<SendMessageResult> results = new ArrayList<SendMessageResult>();
  private final OnSendMessageResult resultListener = results::add;
  private Lounge lounge;
  private VirtualTv tv;
  private LoungeService loungeService;
  private SettableScreenStatusService screenStatus;
  private RealCloudService cloud;

  @Before
  public void setUp() {
    lounge = StandIn.lounge();
    int n = ++tvCount;
    tv = lounge.add(new VirtualTv("screen-test-" + n, "token-test-" + n,
        String.format("9%011d", n), "Test TV"));
    loungeService =
        new LoungeService(HttpUtil.getThreadSafeClient(), new RealAuthenticatedUserService());
    screenStatus = new SettableScreenStatusService();
    cloud = new RealCloudService(context, screenStatus);
    cloud.setServerMessageListener(new CloudServerMessageListener(context));
    IntentFilter filter = new IntentFilter();
    for (IntentAction action : IntentAction.values()) {
      filter.addAction(action.toString());
    }
    context.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(new Intent(intent).putExtra("connectedOnReceipt", screenStatus.isConnected()));
      }
    }, filter);
  }

  @After
  public void tearDown() {
    cloud.disconnect();
  }

  @Test
  public void pairsByCodeThenTokenAndConnects() {
    assertNull(loungeService.getScreenInfoRetriever().load(new PairingCode("555000111")));
    ScreenInfo screen =
        loungeService.getScreenInfoRetriever().load(new PairingCode(tv.pairingCode()));
    assertEquals(ScreenInfo.AccessType.PERMANENT, screen.getAccessType());
    String token = loungeService.getScreenTokenRetriever()
        .load(Collections.singletonList(screen.getScreenId())).get(screen.getScreenId());
    assertEquals(tv.loungeToken(), token);
    assertEquals(Boolean.TRUE, loungeService.loadStatus(Collections.singleton(token)).get(token));

    connect(new ConnectionProperties.Builder().setScreenIdToken(token));
    Intent loungeStatus = await(IntentAction.LOUNGE_STATUS, null, null);
    assertTrue(loungeStatus.getBooleanExtra("connectedOnReceipt", false));
    assertEquals(Arrays.asList("REMOTE_CONTROL", "LOUNGE_SCREEN"),
        loungeStatus.getStringArrayListExtra(IntentData.DEVICE_TYPES.name()));
    assertTrue(await(IntentAction.BIG_SCREEN_CONNECTED, null, null)
        .getBooleanExtra("connectedOnReceipt", false));

    // A share code for the lounge pairs a second phone with the same lounge, temporarily.
    PairingCode shareCode =
        loungeService.retrievePairingCode(token, ScreenInfo.AccessType.TEMPORARY, "Den");
    ScreenInfo shared = loungeService.getScreenInfoRetriever().load(shareCode);
    assertEquals(ScreenInfo.AccessType.TEMPORARY, shared.getAccessType());
    assertEquals(token, shared.getLoungeToken());
    assertEquals("Den", shared.getScreenName());
  }

  @Test
  public void commandsChangeTheTvAndItsRepliesComeBack() {
    Params playlist = new Params();
    playlist.put("videoIds", "v1,v2,v3");
    playlist.put("videoId", "v2");
    playlist.put("currentTime", "12");
    connect(new ConnectionProperties.Builder().setScreenIdToken(tv.loungeToken())
        .setMethod(Method.SET_PLAYLIST).setParams(playlist));
    assertEquals("v2", await(IntentAction.BIG_SCREEN_PLAYLIST_UPDATE, IntentData.PLAYLIST.name(),
        "v1,v2,v3").getStringExtra(IntentData.VIDEO_ID.name()));
    assertEquals(12, tv.position());
    await(IntentAction.BIG_SCREEN_PLAYER_STATE_CHANGED, IntentData.PLAYER_STATE_DATA.name(), 1);

    RemotePlayerController player = new RemotePlayerController(cloud, screenStatus);
    player.pause();
    await(IntentAction.BIG_SCREEN_PLAYER_STATE_CHANGED, IntentData.PLAYER_STATE_DATA.name(), 2);
    assertEquals(VirtualTv.PAUSED, tv.state());
    player.play();
    await(IntentAction.BIG_SCREEN_PLAYER_STATE_CHANGED, IntentData.PLAYER_STATE_DATA.name(), 1);
    assertEquals(VirtualTv.PLAYING, tv.state());
    player.seekTo(40);
    await(IntentAction.BIG_SCREEN_PLAY_STATE_UPDATE, IntentData.PLAYBACK_POSITION.name(), 40.0);
    assertEquals(40, tv.position());
    player.setVolume(30);
    await(() -> tv.volume() == 30 ? true : null);

    new RemoteQueueManager(cloud).partyQueueAdd(new VideoId("v4"));
    await(IntentAction.SHARED_PLAYLIST_MODIFIED, IntentData.PLAYLIST.name(), "v1,v2,v3,v4");
    assertEquals(Arrays.asList("v1", "v2", "v3", "v4"), tv.playlist());
  }

  @Test
  public void acknowledgementsGiveOkNotConnectedAndFailed() {
    connect(new ConnectionProperties.Builder().setScreenIdToken(tv.loungeToken()));
    await(IntentAction.BIG_SCREEN_CONNECTED, null, null);
    Params qrCode = new Params();
    qrCode.put("url", "http://qr.example.com/code");
    cloud.asyncSendMessage(Method.SHOW_QR_CODE, qrCode, Collections.singletonList(resultListener));
    assertEquals(SendMessageResult.OK, awaitResult());
    assertEquals("http://qr.example.com/code", tv.qrCodeUrl());

    tv.leave();
    await(IntentAction.BIG_SCREEN_DISCONNECTED, null, null);
    assertFalse(screenStatus.isConnected());
    cloud.asyncSendMessage(Method.HIDE_QR_CODE, Params.EMPTY,
        Collections.singletonList(resultListener));
    assertEquals(SendMessageResult.NOT_CONNECTED, awaitResult());

    tv.join();
    tv.setResponding(false);
    await(IntentAction.BIG_SCREEN_CONNECTED, null, null);
    cloud.asyncSendMessage(Method.HIDE_QR_CODE, Params.EMPTY,
        Collections.singletonList(resultListener));
    assertEquals(SendMessageResult.FAILED, awaitResult());
  }

  @Test
  public void reconnectsAfterAnUnknownSessionAndDisconnects() {
    connect(new ConnectionProperties.Builder().setScreenIdToken(tv.loungeToken()));
    await(IntentAction.LOUNGE_STATUS, null, null);
    lounge.dropSessions();
    await(IntentAction.LOUNGE_STATUS, null, null);
    assertEquals(1, lounge.remotes(tv.loungeToken()).size());
    cloud.asyncSendMessage(Method.SET_VOLUME, volume("70"),
        Collections.singletonList(resultListener));
    assertEquals(SendMessageResult.OK, awaitResult());
    assertEquals(70, tv.volume());

    cloud.disconnect();
    await(IntentAction.CONNECTION_STATUS_DISCONNECTED, null, null);
    assertFalse(screenStatus.isConnected());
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

  private SendMessageResult awaitResult() {
    return await(() -> results.isEmpty() ? null : results.remove(0));
  }

  /** Takes the first broadcast received with this action (and this extra, unless key is null). */
  private Intent await(IntentAction action, String key, Object value) {
    return await(() -> {
      for (Intent intent : received) {
        if (intent.getAction().equals(action.toString())
            && (key == null || value.equals(intent.getExtras().get(key)))) {
          received.remove(intent);
          return intent;
        }
      }
      return null;
    });
  }

  /** Runs the main looper until poll gives something, for at most 15 s. */
  private static <T> T await(Supplier<T> poll) {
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
    fail("timed out");
    return null;
  }
}
