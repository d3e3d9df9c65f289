/*
 * Exercises JsonDetoursService and JsonTwitterService once StandIn.port() has been called for the
 * class. The first test sends requests with empty ids, which must come back null, and then checks
 * that a valid request still gets its data. The second test checks the count, the order and the
 * fields of the loaded tweets.
 */
package com.google.android.ytremote.backend.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.ytremote.model.TopicId;
import com.google.android.ytremote.model.Tweet;
import com.google.android.ytremote.model.Username;
import com.google.android.ytremote.model.VideoId;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.StandIn;

/** Topic requests and tweets against the stand-in, through the network setting. */
@RunWith(RobolectricTestRunner.class)
public class JsonDetoursServiceTest {

  private final JsonDetoursService detours = new JsonDetoursService();

  @BeforeClass
  public static void startStandIn() {
    StandIn.port();
  }

  /** Refused requests release their connection, so later ones still get one of the two. */
  @Test(timeout = 20000)
  public void refusedRequestsDoNotStarveTheConnections() {
    // Three rounds of two refused calls make six requests, more than the two connections named in
    // the comment above, so any connection that is not released would stall the last request until
    // the 20 s timeout.
    for (int i = 0; i < 3; i++) {
      assertNull(detours.loadVideoTopics(new VideoId(""), "en"));
      assertNull(detours.loadTopicById(new TopicId(""), "en", "US", null));
    }
    // A valid id after all the refusals must still return its four topics.
    assertEquals(4, detours.loadVideoTopics(new VideoId("plSlowTide6"), "en").size());
  }

  @Test
  public void tweetsNewestFirst() {
    List<Tweet> tweets = new JsonTwitterService().loadTweets(new Username("maraquill"));
    assertEquals(3, tweets.size());
    assertEquals("Back on set at the harbour today.", tweets.get(0).getText());
    assertEquals("http://img.example.com/profile/maraquill.png",
        tweets.get(0).getProfileImageUrl().toString());
  }
}
