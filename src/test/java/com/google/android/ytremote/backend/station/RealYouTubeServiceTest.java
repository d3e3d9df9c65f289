/*
 * Runs RealYouTubeService once StandIn.port() has been called for the class, covering search
 * filtering by region, paging a curated playlist, loading the profile and its errors, saving and
 * listing playlists through CachedYouTubeService with SQLiteStorage, and loading and rating one
 * video. The country supplier reads country[0], so a test can change the region between calls.
 * signIn replaces the token in the shared RealAuthenticatedUserService, which decides which
 * account state the service sees.
 */
package com.google.android.ytremote.backend.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.google.android.youtube.utils.RealClock;
import com.google.android.ytremote.C;
import com.google.android.ytremote.backend.CachedYouTubeService;
import com.google.android.ytremote.backend.PagedStationContentService;
import com.google.android.ytremote.backend.RealAuthenticatedUserService;
import com.google.android.ytremote.backend.localstore.SQLiteStorage;
import com.google.android.ytremote.backend.logic.YouTubeService;
import com.google.android.ytremote.logic.exception.DuplicatePlaylistException;
import com.google.android.ytremote.logic.exception.TokenExpiredException;
import com.google.android.ytremote.logic.exception.UnlinkedAccountException;
import com.google.android.ytremote.logic.exception.VideoNotFoundException;
import com.google.android.ytremote.model.GoogleAccountName;
import com.google.android.ytremote.model.Page;
import com.google.android.ytremote.model.PlaylistDescription;
import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.model.UserCredentials;
import com.google.android.ytremote.model.UserProfile;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

/** The data API client against the stand-in, through the network setting. */
@RunWith(RobolectricTestRunner.class)
public class RealYouTubeServiceTest {

  /**
   * A one-element array, so that the lambda below, which can only capture an effectively final
   * variable, still sees later writes to the element.
   */
  private final String[] country = {"US"};
  private final RealAuthenticatedUserService user = new RealAuthenticatedUserService();
  private final RealYouTubeService service = new RealYouTubeService(
      RuntimeEnvironment.getApplication(), () -> country[0], user);

  @BeforeClass
  public static void startStandIn() {
    StandIn.port();
  }

  private void signIn(String token) {
    user.setCredentials(new UserCredentials(new GoogleAccountName("someone@example.com"), token));
  }

  /**
   * Turns the videos into id strings so that a whole result can be compared as one toString.
   */
  private static List<String> ids(List<Video> videos) {
    List<String> ids = new ArrayList<String>();
    for (Video video : videos) {
      ids.add(video.getId().toString());
    }
    return ids;
  }

  /** The feed has a feed-level title; the live video has no duration; one is denied in the US. */
  @Test
  public void searchDropsEntriesWithoutDurationOrDeniedHere() throws Exception {
    Uri search = UrlBuilder.search("harbour");
    List<Video> videos = service.loadVideos(new StationId("s"), search, true, new Page(1, 10),
        YouTubeService.Freshness.FRESH);
    // Four ids remain; as the method comment says, the live entry without a duration and the entry
    // denied in the US are dropped.
    assertEquals("[hrbTrailer1, hrbScene002, maraTalk003, bikeTour010]", ids(videos).toString());
    Video trailer = videos.get(0);
    assertEquals("The Long Harbour - Official Trailer", trailer.getTitle());
    assertEquals(142, trailer.getDuration());
    assertEquals("http://img.example.com/vi/hrbTrailer1/hqdefault.jpg",
        trailer.getThumbnailUri().toString());
    assertTrue(trailer.isPlayableLocally());

    // regionLk012, which is missing from the US list above, is returned once the country is GB.
    country[0] = "GB";
    assertTrue(ids(service.loadVideos(new StationId("s"), search, false, new Page(1, 10),
        YouTubeService.Freshness.FRESH)).contains("regionLk012"));
    // With a page size of 1, page 2 holds the single second entry, hrbScene002.
    assertEquals("[hrbScene002]", ids(service.loadVideos(new StationId("s"), search, false,
        new Page(2, 1), YouTubeService.Freshness.FRESH)).toString());
  }

  /** A curated playlist pages 10 at a time and stops on the empty page after its 5 videos. */
  @Test
  public void curatedPlaylistPagesUntilEmpty() throws Exception {
    // There are two curated entries, and the second one is the music playlist used below.
    List<StationDescription> curated = service.loadCuratedPlaylists();
    assertEquals(2, curated.size());
    StationDescription music = curated.get(1);
    assertEquals("Music to cook by", music.getName());
    assertEquals(StationDescription.Type.CURATED_PLAYLIST, music.getType());
    assertEquals("http://img.example.com/vi/plSlowTide6/default.jpg",
        service.loadThumbnailUri(music).toString());

    // PagedStationContentService asks service for successive pages; after a short page of 5 it
    // still reports a next page, and only the empty page that follows ends the paging.
    PagedStationContentService content = new PagedStationContentService(music, service);
    assertEquals(5, content.loadNextPage().size());
    assertTrue(content.hasNextPage());
    assertEquals(0, content.loadNextPage().size());
    assertFalse(content.hasNextPage());
  }

  @Test
  public void profileFromToken() throws Exception {
    // Each token leads to a different outcome: a full profile, then UnlinkedAccountException, then
    // TokenExpiredException.
    signIn("token-alice");
    UserProfile profile = service.loadCurrentUserProfile();
    assertEquals("alice", profile.getUsername().toString());
    assertEquals(3, profile.getFavoritesCount());
    assertEquals(2, profile.getSubscriptionCount());
    signIn("token-light");
    try {
      service.loadCurrentUserProfile();
      fail();
    } catch (UnlinkedAccountException expected) {
    }
    signIn("token-gone");
    try {
      service.loadCurrentUserProfile();
      fail();
    } catch (TokenExpiredException expected) {
    }
  }

  /** Through the cache: the saved playlist is listed afterwards; a second save is refused. */
  @Test
  public void playlistsSavedListedAndRefusedTwice() throws Exception {
    signIn("token-alice");
    // The listing made after savePlaylist must contain the new playlist, so the save has to reach
    // what the cached listing returns.
    YouTubeService cached = new CachedYouTubeService(service, new SQLiteStorage(
        RuntimeEnvironment.getApplication(), new RealClock(),
        C.cache.station_description_cache_expiry_ms, C.cache.station_content_cache_expiry_ms),
        null);
    UserProfile alice = service.loadCurrentUserProfile();
    List<PlaylistDescription> playlists = cached.loadUserPlaylists(alice.getUsername(), 0);
    int count = playlists.size();
    PlaylistDescription evening = playlists.get(1);
    assertEquals("Harbour evening", evening.getName());
    assertEquals(5, evening.getVideoCount());

    PlaylistDescription full = cached.loadMinimalPlaylistContent(evening);
    assertEquals(5, full.getVideoCount());
    // The total is the sum of the five video durations, 142 + 205 + 732 + 611 + 90 = 1780 seconds.
    assertEquals(142 + 205 + 732 + 611 + 90, full.getTotalDurationSeconds());
    assertEquals(new VideoId("hrbTrailer1"), full.getVideoIds().get(0));

    // This loads straight from service with Page(1, 2), so the queue holds the playlist's first
    // two videos.
    List<Video> queue = service.loadVideos(new StationId("q"), evening.getSource(), false,
        new Page(1, 2), YouTubeService.Freshness.FRESH);
    // The name holds '<' and '>', which have to be escaped in the request body and must come back
    // unchanged in the listing.
    cached.savePlaylist("Queue <1>", queue);
    playlists = cached.loadUserPlaylists(alice.getUsername(), 0);
    assertEquals(count + 1, playlists.size());
    // The new playlist is listed last, at index count, with its two videos.
    assertEquals("Queue <1>", playlists.get(count).getName());
    assertEquals(2, playlists.get(count).getVideoCount());
    try {
      cached.savePlaylist("Queue <1>", queue);
      fail();
    } catch (DuplicatePlaylistException expected) {
    }
  }

  @Test
  public void oneVideoAndItsRating() throws Exception {
    signIn("token-alice");
    assertEquals("Cat plays the piano at dawn", service.loadVideo(new VideoId("catPiano009"))
        .getTitle());
    try {
      // An unknown id throws VideoNotFoundException instead of returning null.
      service.loadVideo(new VideoId("noSuchVideo"));
      fail();
    } catch (VideoNotFoundException expected) {
    }
    // false records a dislike, which is read back through StandIn.catalog() for user alice.
    assertTrue(service.rateVideo(new VideoId("bikeTour010"), false));
    assertEquals("dislike", StandIn.catalog().rating("alice", "bikeTour010"));
  }
}
