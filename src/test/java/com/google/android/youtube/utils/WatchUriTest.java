package com.google.android.youtube.utils;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A shared watch link opens the video it names. */
@RunWith(RobolectricTestRunner.class)
public class WatchUriTest {

  @Test
  public void watchLinkGivesVideoId() throws Exception {
    assertEquals("a-B_9", WatchUri.fromUri(
        Uri.parse("http://www.example.com/watch?feature=share&v=a-B_9")).videoId);
    assertEquals("a-B_9", WatchUri.fromUri(Uri.parse("http://short.example/a-B_9")).videoId);
  }
}
