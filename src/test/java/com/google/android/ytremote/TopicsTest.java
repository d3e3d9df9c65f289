/*
 * Opens topic screens for the playing video and for topic ids served through StandIn. It checks
 * the rows each list shows, what a tap on a row or button starts, and that screens close on an
 * unknown topic or a missing section. The helpers open a DetourActivity for an id, find and tap a
 * text in a ListView, and collect row texts by inflating every adapter row, so rows off screen
 * count too. Every wait goes through awaitFrames. The @After hook waits for the small-task
 * executor to drain.
 */
package com.google.android.ytremote;

import static com.google.android.ytremote.AppRun.awaitFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.intent.Intents;
import com.google.android.ytremote.model.VideoId;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import standin.StandIn;

/** The topics of the playing video, a topic's sections, "see all" and links. */
@RunWith(RobolectricTestRunner.class)
public class TopicsTest {

  @BeforeClass
  public static void startStandIn() {
    StandIn.port();
  }

  /**
   * Lets the thumbnails still loading arrive while this test's screens are up; one that arrived
   * in the next test's set-up would lay out a screen of this test there.
   */
  @After
  public void awaitThumbnails() {
    // The cast relies on smallTaskExecutor being a ThreadPoolExecutor, whose active count and
    // queue tell whether any task is still pending.
    ThreadPoolExecutor thumbnails = (ThreadPoolExecutor) RcAsyncTask.smallTaskExecutor;
    // Both checks are needed. A task taken off the queue counts as active, and a queued task is
    // not yet active, so either check alone could report done too early.
    awaitFrames(() -> thumbnails.getActiveCount() == 0 && thumbnails.getQueue().isEmpty()
        ? true : null);
  }

  @Test
  @Config(qualifiers = "large")
  public void playingVideosTopicsOpenTheirSections() {
    AppRun run = new AppRun();
    // The location is set before launch, so the showtime row is expected to carry a distance ("0.8
    // mi").
    setLocation(57.15, -2.09);
    run.launch();
    View promo = run.watch.get().findViewById(R.id.promo_topics);
    assertEquals(View.VISIBLE, promo.getVisibility());
    // Delivers a watch URL to the running activity as a new intent.
    run.watch.newIntent(new Intent(Intent.ACTION_VIEW,
        Uri.parse("http://www.example.com/watch?v=hrbTrailer1")));
    ListView topics = (ListView) run.watch.get().findViewById(R.id.topic_section);
    assertShows(topics, "Topics", "The Long Harbour", "Mara Quill", "Ivo Brandt", "Related videos",
        "More from harbourfilms");
    // Once topics show for the playing video, the promo view that was visible at launch is
    // expected to be gone.
    assertEquals(View.GONE, promo.getVisibility());

    click(topics, "The Long Harbour");
    Activity detour = run.follow();
    ListView sections = (ListView) detour.findViewById(R.id.topic);
    assertShows(sections, "87%", "Ivo Brandt", "The Long Harbour - Official Trailer",
        "Theater Harbour Cinema - 1 Quay Street\n18:00 20:45", "0.8 mi",
        "Mara Quill as Captain Ada Fenn", "Best Cinematography, 2011 (nomination)", "North Pier",
        "See more", "The Long Harbour opens this week", "Videos about The Long Harbour",
        "The Long Harbour - Storm scene");
    // The fourth filming location is left out of the topic screen and is only reached through See
    // more.
    assertFalse(rows(sections).contains("A studio set"));
    TextView nowPlaying = (TextView) detour.findViewById(R.id.now_playing).findViewById(R.id.title);
    assertEquals("The Long Harbour - Official Trailer", nowPlaying.getText().toString());

    // See more opens the full section, and run.follow returns that screen.
    click(sections, "See more");
    ListView all = (ListView) run.follow().findViewById(R.id.topic);
    assertShows(all, "A studio set");
    assertEquals("[Filming locations, North Pier, Old Lighthouse, Fish Market Hall, A studio set]",
        rows(all).toString());

    // The earlier topic list is used again here. click inflates its rows afresh from the adapter.
    click(sections, "Wikipedia");
    Intent link = shadowOf(run.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, link.getAction());
    assertEquals("http://wiki.example.com/The_Long_Harbour", link.getDataString());
  }

  /** Each topic type gets its own sections, built from the topic the stand-in serves. */
  @Test
  public void sectionsOfEachTopicType() {
    // Each entry is a topic id followed by texts its screen must show. The match is by substring,
    // so a prefix such as "Mara Quill talks about" is enough.
    String[][] expected = {
        {"t-actor-mara", "Recent movies", "Salt Road", "Recent TV", "Night Kitchen",
            "Real-time results", "maraquill: Back on set at the harbour today.",
            "Follow maraquill on Twitter", "Videos about Mara Quill", "Mara Quill talks about"},
        {"t-director-ivo", "Recent movies", "The Long Harbour", "Videos about Ivo Brandt"},
        {"t-show-kitchen", "Mara Quill as Host", "Creators", "Ivo Brandt", "Awards",
            "Best Studio Show, 2011 (nomination)"},
        {"t-episode-pilot", "Cast", "Mara Quill as Host"},
        {"t-band-lanterns", "Members", "Juno Vale", "Albums"},
        {"t-artist-juno", "Albums", "Videos about Juno Vale"},
        {"t-album-lantern", "Tracks", "Slow Tide", "Lantern Light"},
        {"t-song-tide", "Artists", "The Paper Lanterns", "Juno Vale", "Album", "Lantern Light"}};
    for (String[] topic : expected) {
      // copyOfRange drops the id at index 0. For example, {"t-artist-juno", "Albums", "Videos
      // about Juno Vale"} checks only the last two texts.
      assertShows(open(topic[0]), Arrays.copyOfRange(topic, 1, topic.length));
    }
  }

  @Test
  public void unknownTopicToastsAndCloses() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetourActivity.class)
        .putExtra("topicId", "t-nothing");
    Activity detour = Robolectric.buildActivity(DetourActivity.class, intent).setup().get();
    // The screen is expected to finish itself. The toast is read only after that, so it is the one
    // shown for the error.
    awaitFrames(() -> detour.isFinishing() ? true : null);
    assertEquals(detour.getString(R.string.error_loading_topic),
        AppRun.texts(ShadowToast.getLatestToast().getView()).get(0));
  }

  @Test
  public void showtimeWithoutALocationHasNoDistance() {
    ListView sections = open("t-movie-harbour");
    assertShows(sections, "Theater Harbour Cinema - 1 Quay Street\n18:00 20:45", "Cast");
    // No location is set in this test, so no joined row text may hold "mi" followed by the list's
    // ", " separator.
    assertFalse(rows(sections).toString().contains(" mi,"));
  }

  @Test
  public void movieWithoutARatingBadge() {
    ListView sections = open("t-movie-salt");
    // Row 1 is inflated fresh to read its rating icon.
    View summary = sections.getAdapter().getView(1, null, sections);
    assertEquals(View.GONE, summary.findViewById(R.id.mpaa_rating_icon).getVisibility());
  }

  /** A row of a section without a header (the trailer) is that row's item, not the section. */
  @Test
  public void trailerRowIsItsVideo() {
    // Position 2 is this topic's trailer row. getItemAtPosition gives a VideoId there, which must
    // equal one built from the same id.
    assertEquals(new VideoId("hrbTrailer1"), open("t-movie-harbour").getItemAtPosition(2));
  }

  @Test
  public void playerStateChangeRefreshesTheTopic() {
    ListView sections = open("t-band-lanterns");
    // A one-element array, so the anonymous observer can set a flag that the test reads
    // afterwards.
    boolean[] changed = {false};
    sections.getAdapter().registerDataSetObserver(new DataSetObserver() {
      @Override
      public void onChanged() {
        changed[0] = true;
      }
    });
    // Broadcasts a player state change with state value 1. The adapter must notify its observers
    // within the next frame.
    RuntimeEnvironment.getApplication().sendBroadcast(
        Intents.IntentAction.BIG_SCREEN_PLAYER_STATE_CHANGED.asIntent()
            .putExtra(Intents.IntentData.PLAYER_STATE_DATA.name(), 1));
    awaitFrames(() -> true);
    assertTrue(changed[0]);
  }

  @Test
  public void sectionScreenWithoutASectionCloses() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicSectionActivity.class)
        .putExtra("topicId", "t-movie-harbour");
    // With only a topicId and no section, the activity is expected to be finishing already when
    // setup returns, without any wait.
    assertTrue(Robolectric.buildActivity(TopicSectionActivity.class, intent).setup().get()
        .isFinishing());
  }

  /** Opens the topic's screen and returns its list once the topic shows. */
  private static ListView open(String topicId) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetourActivity.class)
        .putExtra("topicId", topicId);
    Activity detour = Robolectric.buildActivity(DetourActivity.class, intent).setup().get();
    ListView list = (ListView) detour.findViewById(R.id.topic);
    // The supplier yields null until the list has an adapter, and the list is returned once it
    // does.
    return awaitFrames(() -> list.getAdapter() != null ? list : null);
  }

  /** The host's last known location. */
  static void setLocation(double latitude, double longitude) {
    Application app = RuntimeEnvironment.getApplication();
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    // Stamped with the current wall-clock time.
    location.setTime(System.currentTimeMillis());
    // The permission is granted and the GPS provider enabled before the last known location is set
    // on it.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    ShadowLocationManager manager =
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
  }

  /** Taps the text in the list: a button or footer that has it, or else its row. */
  static void click(ListView list, String text) {
    ListAdapter adapter = list.getAdapter();
    // Each row is inflated fresh from the adapter, so rows that are not on screen can be tapped
    // too. The first row that holds the text is the one tapped.
    for (int i = 0; i < adapter.getCount(); i++) {
      View row = adapter.getView(i, null, list);
      View view = row == null ? null : withText(row, text);
      if (view != null) {
        // Climbs from the matching leaf to the nearest ancestor that has a click listener,
        // stopping at the row itself. A button inside a row is clicked directly; otherwise the
        // list's item click runs for row i with the adapter's id.
        while (view != row && !view.hasOnClickListeners()) {
          view = (View) view.getParent();
        }
        if (view.hasOnClickListeners()) {
          view.performClick();
        } else {
          list.performItemClick(row, i, adapter.getItemId(i));
        }
        // Lets one frame through so that whatever the tap started can begin before the caller
        // checks.
        awaitFrames(() -> true);
        return;
      }
    }
    // Reached when no row holds the text, including when the adapter is empty.
    throw new AssertionError("no row " + text);
  }

  private static View withText(View view, String text) {
    // Matches only a leaf whose texts are exactly the one text. Groups are searched through their
    // children, so the first match in depth-first order is returned.
    if (AppRun.texts(view).equals(Arrays.asList(text)) && !(view instanceof ViewGroup)) {
      return view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = withText(((ViewGroup) view).getChildAt(i), text);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** Waits until the list's rows show each text (or a text containing it). */
  static void assertShows(ListView list, String... texts) {
    try {
      // Compares against the joined rows string, so a text may match inside a longer row or across
      // a ", " boundary.
      awaitFrames(() -> containsAll(rows(list).toString(), texts) ? true : null);
    } catch (AssertionError e) {
      // On timeout the message becomes the rows actually shown, and the original failure is kept
      // as the cause.
      throw new AssertionError(rows(list).toString(), e);
    }
  }

  private static boolean containsAll(String shown, String... texts) {
    for (String text : texts) {
      if (!shown.contains(text)) {
        return false;
      }
    }
    return true;
  }

  /** The texts of the list's rows. */
  static List<String> rows(ListView list) {
    List<String> texts = new ArrayList<String>();
    ListAdapter adapter = list.getAdapter();
    // A null adapter gives an empty list instead of failing, so assertShows can poll before the
    // list is filled.
    for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
      View row = adapter.getView(i, null, list);
      if (row != null) {
        // Adds every text in the row, so a row with a title and a subtitle gives two entries.
        texts.addAll(AppRun.texts(row));
      }
    }
    return texts;
  }
}
