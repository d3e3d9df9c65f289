/*
 * Builds the settings screen from an XML resource plus three categories made in code: actions
 * (switch user or sign in, refresh), search (clear history) and help (FAQ, tips, terms and
 * privacy, open-source licenses). onCreate caches the application's authorizer and user service
 * before building the categories, because the switch-user entry reads the user service to choose
 * its title. Switching user clears the stored user, signs out and starts authentication with a
 * callback. On success the callback refreshes the entry and finishes the activity; on failure it
 * refreshes the entry and shows a retry dialog. Dialogs are created on demand through numeric ids
 * passed to showDialog.
 */
package com.google.android.ytremote.pref;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.Html;
import android.view.MenuItem;

import com.google.android.youtube.auth.AuthenticationCallback;
import com.google.android.youtube.auth.UserAuthorizer;
import com.google.android.ytremote.C;
import com.google.android.ytremote.LicensesActivity;
import com.google.android.ytremote.R;
import com.google.android.ytremote.WatchActivityProxy;
import com.google.android.ytremote.YtRemoteApplication;
import com.google.android.ytremote.common.ui.ErrorDialog;
import com.google.android.ytremote.intent.Intents;
import com.google.android.ytremote.logic.AuthenticatedUserService;
import com.google.android.ytremote.model.UserCredentials;
import com.google.android.ytremote.model.UserProfile;
import com.google.android.ytremote.suggest.HistoryDb;
import com.google.android.ytremote.util.PlatformChooser;

import java.util.Locale;

/**
 * A preferences activity allowing the user to alter the application settings.
 */
public class PreferencesActivity extends PreferenceActivity {

  /**
   * Built by the authentication failure callback just before showDialog(1008), and handed back by
   * onCreateDialog for that id; it stays null until an authentication has failed.
   */
  protected AlertDialog errorDialog;

  private UserAuthorizer userAuthorizer;
  private AuthenticatedUserService authenticatedUserService;
  private YtRemoteApplication ytRemoteApplication;
  /**
   * Kept as a field so the authentication callback can rewrite its title and summary after the
   * sign-in state changes.
   */
  private Preference switchUser;
  private ProgressDialog progress;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The authorizer gets the first chance at every result; only results it reports as unhandled
    // are passed on as this activity's own result code.
    if (!ytRemoteApplication.getUserAuthorizer().onActivityResult(this,
        requestCode, resultCode, data)) {
      setResult(resultCode);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (PlatformChooser.isHoneycombOrHigher()) {
      // With this target the action bar's home icon takes taps only once enabled.
      getActionBar().setHomeButtonEnabled(true);
    }

    // The XML preferences are added first, so the categories built in code below are appended
    // after them on the screen.
    addPreferencesFromResource(R.xml.preferences);
    progress = new ProgressDialog(this);
    progress.setIndeterminate(true);
    progress.setCancelable(false);

    ytRemoteApplication = (YtRemoteApplication) getApplication();

    // These must be set before createActions runs, because setSwitchUserTitleAndSummary queries
    // the user service.
    userAuthorizer = ytRemoteApplication.getUserAuthorizer();
    authenticatedUserService =
        ytRemoteApplication.getAuthenticatedUserService();

    // The categories appear on screen in this call order: actions, then search, then help.
    createActions();
    createSearchPreferences();
    createHelpPreferences();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case android.R.id.home:
        Intent intent = new Intent(this, WatchActivityProxy.class);
        // CLEAR_TOP brings back an existing watch activity by removing the activities above it in
        // the task, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        break;
      default:
        // Returning false leaves every other menu item to the platform's default handling.
        handled = false;
        break;
    }
    return handled;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    // Nothing is built while the activity is finishing, and null is returned for every id in that
    // case.
    if (!isFinishing()) {
      switch (id) {
        case 1000:
          // Id 1000 is delegated to the authorizer, which builds its own dialog.
          dialog = userAuthorizer.onCreateDialog(this);
          break;
        case 1003:
          dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.clear_search_dialog_title)
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setMessage(R.string.clear_search_dialog_content)
          .setPositiveButton(android.R.string.ok,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                  // A new history database helper is created on each confirmation; cancel only
                  // closes the dialog and leaves the history as it is.
                  HistoryDb searchHistoryDb = new HistoryDb(
                      PreferencesActivity.this);
                  searchHistoryDb.clearHistory();
                }
              }
          )
          .setNegativeButton(android.R.string.cancel, null)
          .create();
          break;
        case 1008:
          // Id 1008 returns the stored failure dialog rather than building one, so errorDialog
          // must be assigned before this id is shown.
          dialog = errorDialog;
          break;
        case 1024:
          dialog = createTosAndPrivacyDialog();
          break;
        default:
          dialog = super.onCreateDialog(id);
          break;
      }
    }
    return dialog;
  }

  private void createActions() {
    // Actions
    PreferenceCategory actionsCategory = new PreferenceCategory(this);
    actionsCategory.setTitle(R.string.actions);
    // Each category is added to the screen before any children are added to it, in all three
    // builders.
    getPreferenceScreen().addPreference(actionsCategory);

    switchUser = new Preference(this);
    // Sets the initial title and summary from the current credential state; the authentication
    // callback calls the same method again later.
    setSwitchUserTitleAndSummary();
    switchUser.setOnPreferenceClickListener(
        new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {

            // Clear the current user's data, sign out and sign in again.
            authenticatedUserService.clear();
            userAuthorizer.signOut();
            // A new callback is created on each click; it holds this activity so it can refresh
            // the entry, show the retry dialog or finish.
            userAuthorizer.authenticate(PreferencesActivity.this,
                new PreferencesAuthenticationCallback(PreferencesActivity.this));
            return true;
          }
        });
    actionsCategory.addPreference(switchUser);

    Preference refresh = new Preference(this);
    refresh.setTitle(R.string.refresh);
    refresh.setKey("refresh_pref");
    refresh.setSummary(R.string.reload_summary);
    refresh.setOnPreferenceClickListener(
        new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            // Refresh starts whatever activity handles the REFRESH action, rather than naming a
            // class directly.
            Intent watchActivityIntent =
                new Intent(Intents.IntentAction.REFRESH.toString());
            startActivity(watchActivityIntent);
            return true;
          }
        });
    actionsCategory.addPreference(refresh);
  }

  private void createHelpPreferences() {
    // Help
    PreferenceCategory helpCategory = new PreferenceCategory(this);
    helpCategory.setTitle(R.string.help);
    getPreferenceScreen().addPreference(helpCategory);

    Preference help = new Preference(this);
    help.setTitle(R.string.faq);
    // The FAQ address is a format string filled with the default locale's language code, for
    // example "en", and opened by any activity that handles ACTION_VIEW.
    help.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(C.pref.faq_uri, Locale.getDefault().getLanguage()))));
    helpCategory.addPreference(help);

    Preference tips = new Preference(this);
    tips.setTitle(R.string.tips_and_tricks);
    tips.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(C.pref.tips_uri, Locale.getDefault().getLanguage()))));
    helpCategory.addPreference(tips);

    Preference tos = new Preference(this);
    tos.setTitle(R.string.pref_terms_and_privacy);
    tos.setOnPreferenceClickListener(
        new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            // Id 1024 makes onCreateDialog build the terms and privacy list.
            showDialog(1024);
            return true;
          }
        });
    helpCategory.addPreference(tos);

    Preference osl = new Preference(this);
    osl.setTitle(R.string.open_source_licenses_title);
    osl.setSummary(R.string.open_source_licenses_description);
    osl.setOnPreferenceClickListener(
        new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            startActivity(LicensesActivity.createIntent(PreferencesActivity.this));
            return true;
          }
        });

    helpCategory.addPreference(osl);

  }

  private void createSearchPreferences() {
    // Search
    PreferenceCategory searchCategory = new PreferenceCategory(this);
    searchCategory.setTitle(R.string.search);
    getPreferenceScreen().addPreference(searchCategory);

    Preference clearSearch = new Preference(this);
    clearSearch.setTitle(R.string.clear_search);
    clearSearch.setKey("clear_search_pref");
    clearSearch.setSummary(R.string.clear_search_summary);
    clearSearch.setOnPreferenceClickListener(
        new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            // Clearing asks for confirmation first through dialog 1003, which does the actual
            // clear.
            showDialog(1003);
            return true;
          }
        });
    searchCategory.addPreference(clearSearch);
  }

  private AlertDialog createTosAndPrivacyDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // The order must match the string array shown as dialog items, because the tapped index
    // selects the address: tapping the third entry (index 2) opens the third address here.
    final String[] uris = new String[] {
      C.pref.uri_mobile_terms,
      C.pref.uri_youtube_terms,
      C.pref.uri_mobile_privacy,
      C.pref.uri_youtube_privacy
    };
    builder.setItems(
        R.array.pref_tos_string_array, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int item) {
            Uri uri = Uri.parse(uris[item]);
            Intent viewUri = new Intent(Intent.ACTION_VIEW);
            viewUri.setData(uri);
            startActivity(viewUri);
          }
        });
    return builder.create();
  }

  private void setSwitchUserTitleAndSummary() {
    int switchUserTitle;
    CharSequence switchUsersummary;
    // With credentials, the entry reads as switch user and names the current account; without
    // them, it reads as sign in.
    if (authenticatedUserService.hasCredentials()) {
      switchUserTitle = R.string.switch_user;
      // This bold "unknown" text is used only when the profile is UNKOWN_USER. A lightweight
      // account shows its account name and any other profile shows its username, both inserted
      // without tags.
      String currentUser = "<b>" +
          getResources().getString(R.string.unknown) + "</b>";
      if (authenticatedUserService.getUserProfile() ==
          UserProfile.LIGHTWEIGHT_ACCOUNT) {
        currentUser = authenticatedUserService.getCredentials()
           .googleAccountName.toString();
      } else if (authenticatedUserService.getUserProfile() !=
          UserProfile.UNKOWN_USER) {
        currentUser = authenticatedUserService.getUserProfile()
           .getUsername().toString();
      }

      // The summary string is formatted with the name and then parsed as HTML, so the bold tags
      // render.
      switchUsersummary = Html.fromHtml(getResources().getString(
          R.string.switch_user_accounts_summary,
          currentUser));
    } else {
      switchUserTitle = R.string.sign_in;
      switchUsersummary = getResources().getString(R.string.sign_in_summary);
    }

    switchUser.setTitle(switchUserTitle);
    // The same key is set on every refresh, so the entry keeps one identity.
    switchUser.setKey("switch_user_pref");
    switchUser.setSummary(switchUsersummary);
  }

  /**
   * Reports the outcome of authentication started from the switch-user entry. Every outcome first
   * refreshes the entry's text.
   */
  private final class PreferencesAuthenticationCallback
      extends AuthenticationCallback {
    private PreferencesAuthenticationCallback(Activity parent) {
      super(parent);
    }

    @Override
    public void onAuthenticationCancelled() {
      setSwitchUserTitleAndSummary();
    }

    @Override
    public void onAuthenticationFailed(Exception e) {
      setSwitchUserTitleAndSummary();
      // In the retry dialog, the positive button restarts authentication with this same callback,
      // so repeated failures come back here; any other button only closes the dialog.
      errorDialog  = ErrorDialog.createDialog(PreferencesActivity.this,
          R.string.authorization_failed_title,
          R.string.authorization_failed_message,
          R.string.ok, R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  userAuthorizer.authenticate(PreferencesActivity.this,
                      PreferencesAuthenticationCallback.this);
                  break;
                default:
                  break;
              }
            }
      });
      showDialog(1008);
    }

    @Override
    public void onAuthenticationSucceeded(UserCredentials credentials,
        UserProfile userProfile) {
      setSwitchUserTitleAndSummary();
      // The activity closes only after a successful sign-in; cancel and failure leave it open.
      finish();
    }
  }
}
