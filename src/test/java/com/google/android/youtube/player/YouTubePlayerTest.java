/*
 * Runs the phone player under Robolectric against media sources registered with ShadowMediaPlayer,
 * and records every message it posts to its listener handlers. Before each test, setUp registers a
 * 10-second stream at URL and adds the recording listener. The tests start a load, advance the
 * main looper's clock with idle so posted messages arrive, and then check the recorded codes,
 * using last to find the latest message with a given code.
 */
package com.google.android.youtube.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The phone player's listeners can pause it as it gets ready; a broken stream is an error. */
@RunWith(RobolectricTestRunner.class)
public class YouTubePlayerTest {
  private static final String URL = "http://streams.example/video.mp4";

  private final List<Message> messages = new ArrayList<Message>();
  private YouTubePlayer player;

  @Before
  public void setUp() {
    // MediaInfo takes a duration of 10000 ms and a preparation delay of 0, so the stream can be
    // prepared as soon as the looper runs.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL),
        new ShadowMediaPlayer.MediaInfo(10000, 0));
    player = new YouTubePlayer(RuntimeEnvironment.getApplication(), null);
    player.addListener(new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        // The looper recycles a message once handleMessage returns, so a copy is kept; storing msg
        // itself would leave entries whose fields have been reset.
        messages.add(Message.obtain(msg));
      }
    });
  }

  @Test
  public void listenerPausingOnReadyKeepsItPaused() {
    // This handler is added after the recording one, and it calls pauseVideo from inside the
    // delivery of code 1.
    player.addListener(new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        if (msg.what == 1) {
          player.pauseVideo();
        }
      }
    });
    player.loadVideo(new Stream(Uri.parse(URL)), 0);
    idle(2000);
    // The last recorded code must be 3, and no code 2 may appear anywhere in the record.
    assertEquals(3, messages.get(messages.size() - 1).what);
    assertEquals(null, last(2));
  }

  @Test
  public void unplayableStreamGivesError() {
    String broken = "http://streams.example/broken.mp4";
    // Setting this source on the shadow player throws the IOException.
    ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("gone"));
    player.loadVideo(new Stream(Uri.parse(broken)), 0);
    // With no time advanced, only tasks that are already due run.
    idle(0);
    assertEquals(9, messages.get(messages.size() - 1).what);
    assertFalse(player.isPlaying());
  }

  private void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /**
   * Scans the whole record and keeps the latest match, or returns null if there is none; for codes
   * [1, 2, 3, 2], last(2) returns the fourth message.
   */
  private Message last(int what) {
    Message found = null;
    for (Message message : messages) {
      if (message.what == what) {
        found = message;
      }
    }
    return found;
  }
}
