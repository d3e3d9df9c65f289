/*
 * Checks ContactListActivity for a user who is already signed in: the friends list with status,
 * inviting through a connected TV, adding a contact by name and removing one. Before each test,
 * signIn registers a shadow Google account and its token, then runs the app's real UserAuthorizer,
 * answering its account chooser by hand. Tests never read the list's rendered rows. The rows
 * helper builds fresh views from the ExpandableListAdapter and flattens them into "Section: name
 * status" strings. packedPosition and click map such a string back to a group and child, so a test
 * can tap or context-select a row by what it shows. Waits go through AppRun.await, with lambdas
 * that return null until their condition holds and a value once it does.
 */
package com.google.android.ytremote;

import static com.google.android.ytremote.AppRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.auth.AuthenticationCallback;
import com.google.android.youtube.auth.UserAuthorizer;
import com.google.android.ytremote.backend.model.ConnectionProperties;
import com.google.android.ytremote.intent.Intents;
import com.google.android.ytremote.model.Contact;
import com.google.android.ytremote.model.Contacts;
import com.google.android.ytremote.model.GoogleAccountName;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.model.UserCredentials;
import com.google.android.ytremote.model.UserProfile;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.StandIn;
import standin.VirtualTv;

/** The contact list of a signed-in user, inviting, adding and removing contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactListActivityTest {

  /**
   * The account is registered under this name and returned by the chooser, and a GoogleAccountName
   * built from it keys the cached contacts; its local part is the username the add screen refuses.
   */
  private static final String ACCOUNT = "alice@example.com";

  /**
   * Set anew in signIn before each test; tests and helpers reach the app's services through it.
   */
  private YtRemoteApplication app;

  @BeforeClass
  public static void startStandIn() {
    // Runs once for the class, before any @Before method signs in.
    StandIn.port();
  }

  /** Signs in through the app's own UserAuthorizer, the user picking the account. */
  @Before
  public void signIn() throws Exception {
    app = (YtRemoteApplication) RuntimeEnvironment.getApplication();
    Account account = new Account(ACCOUNT, "com.google");
    AccountManager accountManager = AccountManager.get(app);
    shadowOf(accountManager).addAccount(account);
    // The private token-type constant is read by reflection so that the token is stored under
    // exactly the type UserAuthorizer asks AccountManager for.
    Field tokenType = UserAuthorizer.class.getDeclaredField("AUTH_TOKEN_TYPE");
    tokenType.setAccessible(true);
    accountManager.setAuthToken(account, (String) tokenType.get(null), "token-alice");

    // A plain host activity, because authenticate starts the account chooser for a result and so
    // needs an Activity to start it from.
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    // Final so the anonymous callback can add to it; the await at the end of signIn polls it until
    // the success callback has run.
    final List<UserProfile> profiles = new ArrayList<UserProfile>();
    app.getUserAuthorizer().authenticate(host, new AuthenticationCallback(host) {
      @Override
      public void onAuthenticationSucceeded(UserCredentials auth, UserProfile user) {
        profiles.add(user);
      }

      @Override
      public void onAuthenticationFailed(Exception e) {
        // Failure or cancellation is thrown from the callback as an AssertionError instead of
        // leaving the profile list empty.
        throw new AssertionError(e);
      }

      @Override
      public void onAuthenticationCancelled() {
        throw new AssertionError("cancelled");
      }
    });
    // The chooser that authenticate started is answered with its own request code, RESULT_OK and
    // the account name, as the system picker would answer it.
    ShadowActivity.IntentForResult chooser = shadowOf(host).getNextStartedActivityForResult();
    app.getUserAuthorizer().onActivityResult(host, chooser.requestCode, Activity.RESULT_OK,
        new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
    // Waiting for the profile keeps every test from starting before sign-in has finished.
    assertEquals("alice", await(() -> profiles.isEmpty() ? null : profiles.get(0))
        .getUsername().toString());
  }

  @Test
  public void showsFriendsWithStatusAndInvitesThroughTheTv() {
    // The TV is connected before the list opens, because this test's invitations go through a
    // connected screen.
    VirtualTv tv = StandIn.lounge().add(
        new VirtualTv("screen-party", "token-party", "955500000001", "Party TV"));
    app.getCloudService().asyncConnect(
        new ConnectionProperties.Builder().setScreenIdToken(tv.loungeToken()).build());
    await(() -> app.getScreenStatusService().isConnected() ? true : null);

    ContactListActivity activity = start();
    // Only the first row is awaited, since that covers the asynchronous load; the second row comes
    // from the same load and is checked directly.
    await(() -> rows(activity).contains("Friends: bob Available") ? true : null);
    assertTrue(rows(activity).contains("Friends: carol Not available"));

    // The TV answers each invitation: carol is offline, bob is online.
    click(activity, "Friends: carol Not available");
    // The TV switches to party mode on the first invitation, even though that friend turns out to
    // be offline.
    await(() -> "carol is not online".equals(toast()) ? true : null);
    assertTrue(tv.isPartyMode());
    click(activity, "Friends: bob Available");
    await(() -> "Invitation sent to bob".equals(toast()) ? true : null);

    // After the party the queue is the app's own again, which follows the TV.
    app.sendBroadcast(Intents.IntentAction.END_PARTY_MODE.asIntent());
    tv.play("hrbScene002");
    await(() -> app.getStationService().getContentService(StationId.QUEUE).list().toString()
        .contains("hrbScene002") ? true : null);
    // Every toast shown since the app started is scanned, so an offline message for the online
    // friend fails the test even if a later toast replaced it.
    for (Toast shown : shadowOf(app).getShownToasts()) {
      assertFalse(AppRun.texts(shown.getView()).contains("bob is not online"));
    }
  }

  @Test
  public void addsAContactByNameAndRemovesOne() throws Exception {
    ContactListActivity activity = start();
    await(() -> rows(activity).contains("Contacts: dave") ? true : null);

    // Robolectric only records the started intent, so the test builds ContactListAddActivity from
    // that recorded intent itself.
    click(activity, "Contacts: Add contact");
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    ContactListAddActivity add =
        Robolectric.buildActivity(ContactListAddActivity.class, picker.intent).setup().get();
    TextView name = (TextView) add.findViewById(R.id.username);
    // Only the user's own name is refused, not a name that holds it.
    name.setText("alice");
    // The invite button follows the typed name: it is disabled for exactly the signed-in username
    // and enabled for a longer name that contains it.
    assertFalse(add.findViewById(R.id.invite).isEnabled());
    name.setText("malice");
    assertTrue(add.findViewById(R.id.invite).isEnabled());
    name.setText("erin");
    // The click must both finish the add screen and store the new contact in the cache with the
    // invited party status.
    add.findViewById(R.id.invite).performClick();
    assertTrue(add.isFinishing());
    GoogleAccountName account = new GoogleAccountName(ACCOUNT);
    // Returns the account's contacts once the cache holds any. The next line takes the first of
    // them, so it expects the new contact to be the only one stored.
    await(() -> {
      Contacts stored = app.getCache().getContacts();
      return stored.hasContacts(account) ? stored.getContacts(account) : null;
    });
    Contact erin = app.getCache().getContacts().getContacts(account).iterator().next();
    assertEquals("erin", erin.getUsername().toString());
    assertEquals(Contact.PartyStatus.INVITED_PARTY_MEMBER, erin.getPartyStatus());

    // The picked name comes back to the list, which invites it; no TV is connected.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
        shadowOf(add).getResultIntent());
    assertEquals("erin is not connected", await(ContactListActivityTest::toast));
    // A fresh activity reloads the contacts, so it must show both the added contact and the
    // existing one.
    ContactListActivity reopened = start();
    await(() -> rows(reopened).contains("Contacts: erin") ? true : null);
    assertTrue(rows(reopened).contains("Contacts: dave"));

    // The context menu is driven directly: a RoboMenuItem whose menu info carries the packed
    // position of the existing contact's row.
    ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.contact_list_friends);
    final long packed = packedPosition(activity, "Contacts: dave");
    activity.onContextItemSelected(new RoboMenuItem(0) {
      @Override
      public ContextMenu.ContextMenuInfo getMenuInfo() {
        return new ExpandableListView.ExpandableListContextMenuInfo(list, packed, 0);
      }
    });
    // The toast and the row removal are checked without waiting. The removal on the server side is
    // awaited through loadContacts, which returns null while the name is still listed.
    assertEquals("dave was removed from your contacts", toast());
    assertFalse(rows(activity).contains("Contacts: dave"));
    await(() -> {
      try {
        for (Contact contact : app.getCachedYouTubeService().loadContacts()) {
          if (contact.getUsername().toString().equals("dave")) {
            return null;
          }
        }
        return true;
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });

    // Contacts that load after the screen has stopped leave no status polling running.
    ContactListActivity stopped = Robolectric.buildActivity(ContactListActivity.class,
        new Intent(app, ContactListActivity.class)).create().start().stop().get();
    await(() -> rows(stopped).contains("Contacts: erin") ? true : null);
    Field timer = ContactListActivity.class.getDeclaredField("refreshContactsTimer");
    timer.setAccessible(true);
    assertNull(timer.get(stopped));
  }

  /** Starts the screen by an explicit intent, as Android does. */
  private ContactListActivity start() {
    // setup() drives the activity through create, start and resume, so the list is on screen when
    // the helpers read it.
    return Robolectric.buildActivity(ContactListActivity.class,
        new Intent(app, ContactListActivity.class)).setup().get();
  }

  /** The rows as "Section: name status", the status only where it shows. */
  private static List<String> rows(ContactListActivity activity) {
    // Group and child views are built with a null convertView on each call, so the strings reflect
    // the adapter's current data. The status is appended only when it is VISIBLE: for example
    // "Friends: bob Available", but a plain "Contacts: dave".
    ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.contact_list_friends);
    ExpandableListAdapter adapter = list.getExpandableListAdapter();
    List<String> rows = new ArrayList<String>();
    for (int g = 0; g < adapter.getGroupCount(); g++) {
      String section = text(adapter.getGroupView(g, true, null, list), R.id.friend_list_section_text);
      for (int c = 0; c < adapter.getChildrenCount(g); c++) {
        View row = adapter.getChildView(g, c, false, null, list);
        View status = row.findViewById(R.id.friend_list_status);
        rows.add(section + ": " + text(row, R.id.friend_list_username)
            + (status.getVisibility() == View.VISIBLE ? " " + text(row, R.id.friend_list_status)
                : ""));
      }
    }
    return rows;
  }

  /**
   * Finds the row's index among all flattened rows, then subtracts each group's child count until
   * the index falls inside a group. For example, with groups of 2 and 3 children, index 3 is not
   * below 2, becomes 1, and gives child 1 of group 1.
   */
  private static long packedPosition(ContactListActivity activity, String row) {
    ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.contact_list_friends);
    ExpandableListAdapter adapter = list.getExpandableListAdapter();
    int index = rows(activity).indexOf(row);
    for (int g = 0; g < adapter.getGroupCount(); g++) {
      if (index < adapter.getChildrenCount(g)) {
        return ExpandableListView.getPackedPositionForChild(g, index);
      }
      index -= adapter.getChildrenCount(g);
    }
    throw new AssertionError("no row " + row);
  }

  /** Taps the row, as the list reports a tap on a child. */
  private static void click(ContactListActivity activity, String row) {
    ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.contact_list_friends);
    long packed = packedPosition(activity, row);
    // The flat position counts group headers as well as children. It is passed as both position
    // and id, so the list's child-click handling sees the same row that packedPosition found.
    int flat = list.getFlatListPosition(packed);
    list.performItemClick(list.getExpandableListAdapter().getChildView(
        ExpandableListView.getPackedPositionGroup(packed),
        ExpandableListView.getPackedPositionChild(packed), false, null, list), flat, flat);
  }

  /**
   * The view must hold a TextView with this id; the text comes back as a String.
   */
  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  /** The message of the latest toast, or null. */
  private static String toast() {
    // Reads the R.id.message text of the latest toast's custom view.
    return ShadowToast.getLatestToast() == null ? null
        : text(ShadowToast.getLatestToast().getView(), R.id.message);
  }
}
