package com.google.android.ytremote.backend.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.ytremote.model.TopicId;
import com.google.android.ytremote.model.Tweet;
import com.google.android.ytremote.model.Username;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.model.topic.Actor;
import com.google.android.ytremote.model.topic.Album;
import com.google.android.ytremote.model.topic.Artist;
import com.google.android.ytremote.model.topic.Band;
import com.google.android.ytremote.model.topic.Director;
import com.google.android.ytremote.model.topic.Movie;
import com.google.android.ytremote.model.topic.Song;
import com.google.android.ytremote.model.topic.Topic;
import com.google.android.ytremote.model.topic.TopicType;
import com.google.android.ytremote.model.topic.TvEpisode;
import com.google.android.ytremote.model.topic.TvShow;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

import standin.StandIn;

/** Topics and tweets against the stand-in, through the network setting. */
@RunWith(RobolectricTestRunner.class)
public class JsonDetoursServiceTest {

  private final JsonDetoursService detours = new JsonDetoursService();

  @BeforeClass
  public static void startStandIn() {
    StandIn.port();
  }

  private Topic load(String id) {
    return detours.loadTopicById(new TopicId(id), "en", "US", null);
  }

  @Test
  public void topicOfEachType() {
    Movie movie = (Movie) load("t-movie-harbour");
    assertEquals("Ivo Brandt", movie.getDirector().getName());
    assertEquals(2, movie.getRelatedVideos().size());
    assertEquals(1, movie.getAwards().size());
    assertEquals(1, ((Actor) load("t-actor-mara")).getTvShows().size());
    assertEquals("maraquill", load("t-actor-mara").getTwitterUsername());
    assertEquals("The Long Harbour", ((Director) load("t-director-ivo")).getFilms().get(0)
        .getName());
    assertEquals("Ivo Brandt", ((TvShow) load("t-show-kitchen")).getCreators().get(0).getName());
    Calendar aired = Calendar.getInstance();
    aired.setTime(((TvEpisode) load("t-episode-pilot")).getAirDate());
    assertEquals("2010-8-14", aired.get(Calendar.YEAR) + "-" + aired.get(Calendar.MONTH) + "-"
        + aired.get(Calendar.DAY_OF_MONTH));
    assertEquals("Juno Vale", ((Band) load("t-band-lanterns")).getMembers().get(0).getName());
    assertEquals("Lantern Light", ((Artist) load("t-artist-juno")).getAlbums().get(0).getName());
    assertEquals(new VideoId("plSlowTide6"),
        ((Album) load("t-album-lantern")).getTracks().get(0).getVideoId());
    assertEquals(2, ((Song) load("t-song-tide")).getArtists().size());
    assertEquals(TopicType.SONG, detours.loadVideoTopics(new VideoId("plSlowTide6"), "en").get(0)
        .getType());
  }

  /** Refused requests release their connection, so later ones still get one of the two. */
  @Test(timeout = 20000)
  public void refusedRequestsDoNotStarveTheConnections() {
    for (int i = 0; i < 3; i++) {
      assertNull(detours.loadVideoTopics(new VideoId(""), "en"));
      assertNull(detours.loadTopicById(new TopicId(""), "en", "US", null));
    }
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
