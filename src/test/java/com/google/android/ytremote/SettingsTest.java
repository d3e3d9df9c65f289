/*
 * Checks the Settings screen after a search. Its refresh must bring back the watch screen's
 * default tabs without the search tab. Its FAQ and terms entries must start VIEW intents with
 * fixed URLs, and its licences entry must open a web view whose loaded HTML names a bundled
 * library. Its Home item must start the launcher's proxy activity.
 */
package com.google.android.ytremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.webkit.WebView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

/** Settings' refresh, terms links and licences, and its Home. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  @BeforeClass
  public static void startStandIn() {
    StandIn.port();
  }

  @Test
  public void refreshesOpensTermsLinksAndShowsLicences() {
    AppRun run = new AppRun();
    WatchActivity watch = run.launch();
    run.start(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "harbour")
        .setClass(watch, WatchActivityProxy.class));
    run.follow();
    // The search tab has to exist first, so that its absence after the refresh shows the refresh
    // dropped it.
    AppRun.await(() -> run.tabs().contains("Search: harbour") ? true : null);

    // Refresh drops the search and loads the watch screen's tabs again.
    AppRun.clickPreference(run.openSettings(), watch.getString(R.string.refresh));
    // follow runs twice, once for each activity the refresh is expected to start in turn.
    run.follow();
    run.follow();
    AppRun.await(() -> run.tabs().contains("Discover")
        && !run.tabs().contains("Search: harbour") ? true : null);

    PreferenceActivity settings = run.openSettings();
    AppRun.clickPreference(settings, watch.getString(R.string.faq));
    assertEquals("http://www.google.com/support/youtube/?hl=en&p=ytremote_all",
        shadowOf(run.app).getNextStartedActivity().getDataString());
    String[] links = {"http://m.google.com/tos",
        "http://www.google.com/gwt/x?u=http://www.youtube.com/t/terms",
        "http://m.google.com/privacy",
        "http://www.google.com/gwt/x?u=http://www.youtube.com/t/privacy"};
    // The preference is clicked again on each pass so that the latest dialog is a fresh one. Item
    // i must start ACTION_VIEW for links[i], so the array follows the dialog's item order.
    for (int i = 0; i < links.length; i++) {
      AppRun.clickPreference(settings, watch.getString(R.string.pref_terms_and_privacy));
      AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
      // Passes i as both the position and the id, with no view.
      terms.getListView().performItemClick(null, i, i);
      Intent link = shadowOf(run.app).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, link.getAction());
      assertEquals(links[i], link.getDataString());
    }

    AppRun.clickPreference(settings, watch.getString(R.string.open_source_licenses_title));
    // follow returns the started licences screen. Its web view's shadow gives the last data loaded
    // with a base URL.
    WebView licences = run.follow().findViewById(R.id.licenses_webview);
    assertTrue(shadowOf(licences).getLastLoadDataWithBaseURL().data
        .contains("Apache HttpComponents HttpClient"));

    // android.R.id.home is the action bar's Home item. It must lead to WatchActivityProxy, the
    // same activity the launcher intent targets.
    shadowOf(settings).clickMenuItem(android.R.id.home);
    assertEquals(WatchActivityProxy.class.getName(),
        shadowOf(run.app).getNextStartedActivity().getComponent().getClassName());
  }
}
