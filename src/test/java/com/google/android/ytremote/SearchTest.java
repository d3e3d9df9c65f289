/*
 * Drives two searches through the watch screen's menu and the search intent. It checks that each
 * one opens a result tab and that the suggestion provider lists both queries, newest first. It
 * then clears the suggestions from Settings and checks that a third search ends in the no-results
 * toast. The search helper waits for either a toast or the new tab. suggestions() queries the
 * provider directly through the app's content resolver.
 */
package com.google.android.ytremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.util.Pair;

import com.google.android.youtube.ui.Workspace;
import com.google.android.ytremote.suggest.SuggestionProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

/** Search from the menu, the recent suggestions, and clearing them in Settings. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

  private AppRun run;

  /**
   * Runs once for the class, before start() makes any AppRun.
   */
  @BeforeClass
  public static void startStandIn() {
    StandIn.port();
  }

  @Before
  public void start() {
    // Each test gets its own AppRun instance.
    run = new AppRun();
  }

  @Test
  public void searchesGiveResultTabsAndSuggestionsThatSettingsClears() {
    WatchActivity watch = run.launch();

    search(watch, "harbour");
    assertTrue(run.tabs().contains("Search: harbour"));
    search(watch, "kitchen");
    assertTrue(run.tabs().contains("Search: kitchen"));
    Workspace workspace = (Workspace) watch.findViewById(R.id.workspace);
    // The shown workspace screen's tag is a Pair whose second element is the tab title, so the
    // newest search's tab must be the one on screen.
    assertEquals("Search: kitchen",
        ((Pair<?, ?>) workspace.getChildAt(workspace.getCurrentScreen()).getTag()).second);
    // The supplier yields null until exactly two suggestion rows exist, so the wait keeps polling
    // while the queries are still being recorded.
    assertEquals("[kitchen, harbour]",
        AppRun.await(() -> suggestions().size() == 2 ? suggestions() : null).toString());

    PreferenceActivity settings = run.openSettings();
    AppRun.clickPreference(settings, settings.getString(R.string.clear_search));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
        .performClick();
    // Lets the work started by the dialog's OK button finish before the provider is read again.
    AppRun.idle();
    assertEquals(0, suggestions().size());
    settings.finish();
    run.back();

    // With the history cleared, this search is expected to end in the no-results toast instead of
    // a tab.
    search(watch, "zebra");
    assertTrue(AppRun.texts(ShadowToast.getLatestToast().getView())
        .contains("No results for Search: zebra"));
  }

  /** Asks for the search from the menu, then sends the query as Android's search dialog does. */
  private void search(WatchActivity watch, String query) {
    // Clears the last toast so the wait below cannot be satisfied by a toast left over from an
    // earlier search.
    ShadowToast.reset();
    shadowOf(watch).clickMenuItem(R.id.menu_search);
    run.start(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
        .setClass(watch, WatchActivityProxy.class));
    run.follow();
    // Returns once either a toast appears or the query's tab exists, so it covers both the found
    // and the not-found outcome.
    AppRun.await(() -> ShadowToast.getLatestToast() != null
        || run.tabs().contains("Search: " + query) ? true : null);
  }

  /** The recent queries the search box would suggest, newest first. */
  private List<String> suggestions() {
    Uri uri = Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/"
        + SearchManager.SUGGEST_URI_PATH_QUERY);
    List<String> result = new ArrayList<String>();
    // The try-with-resources closes the cursor even if reading a row fails.
    try (Cursor cursor = run.app.getContentResolver().query(uri, null, " ?", new String[] {""},
        null)) {
      while (cursor.moveToNext()) {
        result.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
      }
    }
    return result;
  }
}
