package com.google.android.ytremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.google.android.youtube.ui.Workspace;
import com.google.android.ytremote.backend.logic.LocalStorage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

/** The watch screen's tabs fill from the data API; a playlist opens and pages on scroll. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

  private AppRun run;

  @BeforeClass
  public static void startStandIn() {
    StandIn.port();
  }

  @Before
  public void start() {
    run = new AppRun();
  }

  @Test
  public void signedOutCuratedPlaylistOpensAndLoadsMoreOnScroll() throws Exception {
    run.launch();
    ListView discover = AppRun.await(() -> tab("Discover"));
    List<String> titles =
        AppRun.await(() -> AppRun.texts(discover).isEmpty() ? null : AppRun.texts(discover));
    assertEquals("[Film picks of the week, Music to cook by]", titles.toString());
    assertTrue(run.tabs().contains("Discover"));
    // The list is kept for the next start, and a later refresh replaces it instead of adding to it.
    LocalStorage storage = ((YtRemoteApplication) run.app).getLocalStorage();
    storage.storeCuratedPlaylists(AppRun.await(() -> storage.getCuratedPlaylists())).get();
    assertEquals(2, storage.getCuratedPlaylists().size());

    discover.performItemClick(discover.getChildAt(0), 0, 0);
    ListView playlist = AppRun.await(() -> tab("Discover") == discover ? null : tab("Discover"));
    assertTrue(AppRun.texts(playlist).contains("Film picks of the week"));
    // The first page (10 entries, the playable ones shown), then more once scrolled to the end.
    int firstPage = AppRun.await(() -> videos(playlist) > 0 ? videos(playlist) : null);
    assertTrue(AppRun.texts(playlist).contains("The Long Harbour - Official Trailer"));
    // Scrolls down a screen at a time, as a finger would, until the next page is in.
    AppRun.await(() -> {
      playlist.scrollListBy(playlist.getHeight());
      return videos(playlist) > firstPage ? true : null;
    });
  }

  @Test
  public void signedInTabsFillForTheUser() {
    Account alice = new Account("alice@example.com", "com.google");
    shadowOf(AccountManager.get(run.app)).addAccount(alice);
    AccountManager.get(run.app).setAuthToken(alice, "youtube", "token-alice");
    // Signed in on an earlier run: the app keeps the account's name.
    run.app.getSharedPreferences(C.pref.name, Context.MODE_PRIVATE).edit()
        .putString(C.pref.user_account, alice.name).commit();

    run.launch();
    ListView playlists = AppRun.await(() -> tab("Playlists"));
    List<String> rows =
        AppRun.await(() -> AppRun.texts(playlists).isEmpty() ? null : AppRun.texts(playlists));
    assertTrue(rows.contains("Road trip songs") && rows.contains("Harbour evening"));
    ListView subscriptions = AppRun.await(() -> tab("Subscriptions"));
    ListView recommended = AppRun.await(() -> tab("Recommended"));
    AppRun.await(() -> videos(subscriptions) > 0 && videos(recommended) > 0 ? true : null);
    // Her channels' uploads: harbourfilms and paperlanterns.
    assertEquals("[hrbScene002, hrbTrailer1, plLantern07, plSlowTide6]",
        ids(subscriptions).toString());
  }

  /** The list shown under the tab with this title, or null while there is none. */
  private ListView tab(String title) {
    Workspace workspace = (Workspace) run.watch.get().findViewById(R.id.workspace);
    for (int i = 0; i < workspace.getChildCount(); i++) {
      View child = workspace.getChildAt(i);
      if (child instanceof ListView && title.equals(((Pair<?, ?>) child.getTag()).second)) {
        return (ListView) child;
      }
    }
    return null;
  }

  private static int videos(ListView list) {
    return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
  }

  private static List<String> ids(ListView list) {
    List<String> ids = new ArrayList<String>();
    for (int i = 0; i < videos(list); i++) {
      ids.add(String.valueOf(
          ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getItem(i)));
    }
    return ids;
  }
}
