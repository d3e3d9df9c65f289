package com.google.android.ytremote.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.google.android.ytremote.YtRemoteApplication;
import com.google.android.ytremote.model.Username;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Blocking a user and unblocking it again; the screen's list follows. */
@RunWith(RobolectricTestRunner.class)
public class BlockedUsersPreferencesActivityTest {

  @Test
  public void blocksThenUnblocks() {
    YtRemoteApplication app = (YtRemoteApplication) RuntimeEnvironment.getApplication();
    BlockedUsersPreferencesActivity screen = start();
    assertEquals("[none: No blocked users, add_user: Add user]", rows(screen).toString());

    // The user types a name into "Add user".
    Preference addUser = screen.getPreferenceScreen().findPreference("add_user");
    assertTrue(addUser.getOnPreferenceChangeListener().onPreferenceChange(addUser, "mallory"));
    awaitBlocked(app, true);
    screen = start();
    assertEquals("[mallory: mallory (checked), add_user: Add user]", rows(screen).toString());

    // The user clears the user's box.
    CheckBoxPreference box =
        (CheckBoxPreference) screen.getPreferenceScreen().findPreference("mallory");
    assertTrue(box.getOnPreferenceChangeListener().onPreferenceChange(box, false));
    box.setChecked(false);
    awaitBlocked(app, false);
    assertEquals("[none: No blocked users, add_user: Add user]", rows(start()).toString());
  }

  /** The service stores changes in the background; waits at most 5 s for this one. */
  private static void awaitBlocked(YtRemoteApplication app, boolean blocked) {
    for (int i = 0; i < 250
        && app.getBlockedUserService().isBlocked(new Username("mallory")) != blocked; i++) {
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
    assertEquals(blocked, app.getBlockedUserService().isBlocked(new Username("mallory")));
  }

  /** Starts the screen by an explicit intent, as Android does. */
  private static BlockedUsersPreferencesActivity start() {
    return Robolectric.buildActivity(BlockedUsersPreferencesActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), BlockedUsersPreferencesActivity.class))
        .setup().get();
  }

  /** The rows as "key: title", with "(checked)" for a checked box; categories left out. */
  private static List<String> rows(BlockedUsersPreferencesActivity screen) {
    PreferenceScreen preferences = screen.getPreferenceScreen();
    List<String> rows = new ArrayList<String>();
    for (int i = 0; i < preferences.getPreferenceCount(); i++) {
      Preference preference = preferences.getPreference(i);
      if (preference.getKey() != null) {
        rows.add(preference.getKey() + ": " + preference.getTitle()
            + (preference instanceof CheckBoxPreference
                && ((CheckBoxPreference) preference).isChecked() ? " (checked)" : ""));
      }
    }
    return rows;
  }
}
