/*
 * Runs the whole app through AppRun with accounts added to the shadowed AccountManager. It checks
 * sign-in and account switching from Settings, the tabs shown for each account, a cancelled
 * chooser, and the dialogs shown when the stored account is unlinked or missing from the device.
 * chooseAccount answers Settings' chooser request with an account name in place of the platform
 * chooser. awaitDialog polls until the latest dialog is showing with the wanted title. Each test
 * builds its own AppRun, whose constructor marks the welcome screen and terms as already accepted.
 */
package com.google.android.ytremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;

import com.google.android.youtube.auth.UserAuthorizer;
import com.google.android.ytremote.intent.Intents;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import standin.StandIn;

/** Signing in from the device's accounts, the unlinked-account message, switching account. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

  @BeforeClass
  public static void startStandIn() {
    // AppRun requires StandIn.port() in @BeforeClass, so it runs once before any AppRun is built.
    StandIn.port();
  }

  @Test
  public void signsInInSettingsThenSwitchesAccount() throws Exception {
    AppRun run = new AppRun();
    addAccount(run, "alice@example.com", "token-alice");
    addAccount(run, "light@example.com", "token-light");
    WatchActivity watch = run.launch();

    chooseAccount(run, watch.getString(R.string.sign_in), "alice@example.com");
    // Signing in grows the tab row from 2 tabs to 5, so the test waits for exactly five before
    // comparing titles.
    assertEquals("[Search, Recommended, Subscriptions, Playlists, Discover]",
        AppRun.await(() -> run.tabs().size() == 5 ? run.tabs() : null).toString());

    // The summary is read before the switch, so it shows the first account's short name. After the
    // switch only two tabs remain, and the summary gives the second account's full name.
    assertEquals("Signed in as alice",
        chooseAccount(run, watch.getString(R.string.switch_user), "light@example.com"));
    assertEquals("[Search, Discover]", run.tabs().toString());
    assertEquals("Signed in as light@example.com",
        AppRun.summary(run.openSettings(), watch.getString(R.string.switch_user)));
  }

  @Test
  public void lightweightAccountGetsTheUnlinkedMessage() throws Exception {
    AppRun run = new AppRun();
    addAccount(run, "light@example.com", "token-light");
    // An earlier run signed in with this account, which has no channel.
    run.app.getSharedPreferences(C.pref.name, Context.MODE_PRIVATE).edit()
        .putString(C.pref.user_account, "light@example.com").commit();
    WatchActivity watch = run.launch();
    // The dialog must be dismissed, because awaitDialog only checks the latest dialog; the next
    // wait succeeds only when a new dialog with the error title is showing.
    awaitDialog(watch.getString(R.string.authorization_unlinked_title)).dismiss();
    // A later error shows its own dialog, not the first one again.
    run.app.sendBroadcast(Intents.IntentAction.CLOUD_SERVICE_NO_NETWORK.asIntent());
    awaitDialog(watch.getString(R.string.error));
  }

  @Test
  public void cancelledChooserLeavesSettingsSignedOut() throws Exception {
    AppRun run = new AppRun();
    addAccount(run, "alice@example.com", "token-alice");
    run.launch();
    PreferenceActivity settings = run.openSettings();
    String signIn = settings.getString(R.string.sign_in);
    AppRun.clickPreference(settings, signIn);
    ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
    // Cancelling returns no data, so Settings must keep its default summary and stay open.
    shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
    AppRun.idle();
    assertEquals(settings.getString(R.string.sign_in_summary), AppRun.summary(settings, signIn));
    assertFalse(settings.isFinishing());
  }

  @Test
  public void storedAccountGoneFromDeviceShowsAuthorizationFailed() {
    AppRun run = new AppRun();
    // This account name is stored in preferences but never added to AccountManager.
    run.app.getSharedPreferences(C.pref.name, Context.MODE_PRIVATE).edit()
        .putString(C.pref.user_account, "gone@example.com").commit();
    WatchActivity watch = run.launch();
    awaitDialog(watch.getString(R.string.authorization_failed_title));
  }

  /**
   * In Settings, taps the sign-in row, picks the account in the platform's chooser, and returns to
   * the watch screen when Settings closes. Returns the row's summary from before the tap.
   */
  private static String chooseAccount(AppRun run, String row, String account) {
    PreferenceActivity settings = run.openSettings();
    String summary = AppRun.summary(settings, row);
    AppRun.clickPreference(settings, row);
    ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
    // The chooser must have been started with request code 2.
    assertEquals(2, chooser.requestCode);
    shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK,
        new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
    // Settings finishes itself after a successful pick; back() restarts the watch screen only once
    // that has happened.
    AppRun.await(() -> settings.isFinishing() ? true : null);
    run.back();
    return summary;
  }

  private static Dialog awaitDialog(String title) {
    return AppRun.await(() -> {
      Dialog dialog = ShadowDialog.getLatestDialog();
      // String.valueOf turns a null title into "null", so title.equals never sees null.
      return dialog != null && dialog.isShowing()
          && title.equals(String.valueOf(shadowOf(dialog).getTitle())) ? dialog : null;
    });
  }

  private static void addAccount(AppRun run, String name, String token) throws Exception {
    Account account = new Account(name, "com.google");
    AccountManager accountManager = AccountManager.get(run.app);
    shadowOf(accountManager).addAccount(account);
    // The token is stored under the type held in UserAuthorizer's static AUTH_TOKEN_TYPE field,
    // which is read by reflection; setAccessible allows the read whatever the field's access.
    Field tokenType = UserAuthorizer.class.getDeclaredField("AUTH_TOKEN_TYPE");
    tokenType.setAccessible(true);
    accountManager.setAuthToken(account, (String) tokenType.get(null), token);
  }
}
