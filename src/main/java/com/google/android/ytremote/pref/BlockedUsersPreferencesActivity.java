/*
 * Shows the blocked users as a preference screen of checkboxes and lets the user unblock, reblock
 * or add a user by name. onCreate takes the BlockedUserService and Analytics from the application
 * object. onStart reloads the set through loadBlockedUsersScreen and rebuilds the whole screen
 * from it each time, so changes made elsewhere show up on return. A null set means loading threw,
 * and then only an error row is shown. Each checkbox is keyed by the username string, and its
 * listener turns the new state into a block or unblock call on the service.
 */
package com.google.android.ytremote.pref;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.ytremote.R;
import com.google.android.ytremote.YtRemoteApplication;
import com.google.android.ytremote.logic.Analytics;
import com.google.android.ytremote.logic.BlockedUserService;
import com.google.android.ytremote.model.Username;

import java.util.Set;

/**
 * Preferences activity for blocked users.
 */
public class BlockedUsersPreferencesActivity extends PreferenceActivity {
  private static final String LOG_TAG = BlockedUsersPreferencesActivity.class.getCanonicalName();

  private BlockedUserService blockedUserService;
  private Analytics analytics;
  private SharedPreferences sharedPreferences;

  /**
   * Null after a failed load; written by loadBlockedUsersScreen and read by onStart.
   */
  private Set<Username> blockedUsers;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.blocked_users);
    // Must be set before onStart, because addCheckBoxPreference writes each checkbox's key into
    // these preferences.
    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    addPreferencesFromResource(R.xml.blocked_users_preferences);

    YtRemoteApplication application = (YtRemoteApplication) getApplication();
    blockedUserService = application.getBlockedUserService();
    analytics = application.getAnalytics();
  }

  @Override
  public void onStart() {
    super.onStart();
    // refresh the blocked user list every time we enter in this screen
    loadBlockedUsersScreen(blockedUserService);

    if (blockedUsers == null) {
      // Clears the screen first so only the error row is shown.
      getPreferenceScreen().removeAll();
      Preference errorPref = new Preference(this);
      errorPref.setKey("none");
      errorPref.setTitle(R.string.error);
      errorPref.setSummary(R.string.error_loading_blocked_users);
      getPreferenceScreen().addPreference(errorPref);
    } else {
      // Drops the rows from the previous onStart so a user is not listed twice after returning to
      // the screen.
      getPreferenceScreen().removeAll();

      if (blockedUsers.isEmpty()) {
        Preference emptyPref = new Preference(this);
        emptyPref.setKey("none");
        emptyPref.setTitle(R.string.blocked_users_empty);
        getPreferenceScreen().addPreference(emptyPref);
      }

      for (Username blockedUser : blockedUsers) {
        addCheckBoxPreference(blockedUser);
      }

      PreferenceCategory category = new PreferenceCategory(this);
      category.setTitle(R.string.actions);
      getPreferenceScreen().addPreference(category);

      EditTextPreference etp = new EditTextPreference(this);
      etp.setKey("add_user");
      etp.setTitle("Add user");
      // Typing a name blocks it at once and adds a checked row at the end of the screen, below the
      // actions category, until the next onStart rebuilds the list in order; returning true lets
      // the entered text be stored under "add_user".
      etp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          Username username = new Username((String) newValue);
          blockedUserService.block(username);
          addCheckBoxPreference(username);
          return true;
        }
      });
      getPreferenceScreen().addPreference(etp);
    }
  }

  private void addCheckBoxPreference(Username blockedUser) {
    CheckBoxPreference cbp = new CheckBoxPreference(this);
    cbp.setKey(blockedUser.toString());
    // Stores true under the username key so the persisted value agrees with the box being shown
    // checked.
    sharedPreferences.edit().putBoolean(cbp.getKey(), true).commit();
    cbp.setChecked(true);
    cbp.setTitle(blockedUser.toString());
    cbp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        analytics.trackEvent(Analytics.Event.PARTY_EDIT_BLOCKED_USERS);
        CheckBoxPreference checkbox = (CheckBoxPreference) preference;
        // The key is the username string, so the username is rebuilt from it and no reference to
        // the original object is kept.
        Username blockedUser = new Username(checkbox.getKey());
        // the checkbox still holds its previous state here
        if (checkbox.isChecked()) {
          // For example, unchecking a blocked row arrives here with isChecked() still true, so the
          // user is unblocked; checking it again takes the block branch.
          blockedUserService.unblock(blockedUser);
        } else {
          blockedUserService.block(blockedUser);
        }
        return true;
      }
    });
    getPreferenceScreen().addPreference(cbp);
  }

  /**
   * Reloads the list of blocked users; leaves it null if loading fails.
   */
  private void loadBlockedUsersScreen(final BlockedUserService blockedUserService) {
    // Reset first so that an exception leaves null, which onStart shows as an error instead of the
    // previous list.
    blockedUsers = null;
    try {
      blockedUsers = blockedUserService.getBlockedUsers();
    } catch (Exception e) {
      Log.e(LOG_TAG, "Could not load blocked users", e);
    }
  }
}
