package com.google.android.ytremote;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.youtube.ui.Toasts;
import com.google.android.ytremote.adapter.ContactListAdapter;
import com.google.android.ytremote.backend.logic.CloudService;
import com.google.android.ytremote.backend.logic.LocalStorage;
import com.google.android.ytremote.backend.logic.PartyModeManager;
import com.google.android.ytremote.backend.logic.PartyStatusService;
import com.google.android.ytremote.backend.logic.StationService;
import com.google.android.ytremote.backend.logic.YouTubeService;
import com.google.android.ytremote.intent.Intents;
import com.google.android.ytremote.logic.Analytics;
import com.google.android.ytremote.logic.AuthenticatedUserService;
import com.google.android.ytremote.logic.VideoPlayService;
import com.google.android.ytremote.model.Contact;
import com.google.android.ytremote.model.ContactOnlineStatus;
import com.google.android.ytremote.model.PlayState;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.model.Username;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.task.LoadContactOnlineStatusTask;
import com.google.android.ytremote.task.LoadContactsTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A contact list activity that shows the list of YouTube contacts to the user in sections:
 * <ul>
 *   <li> party members - contacts that are currently in the party
 *   <li> friends - confirmed friends and previous party members
 *   <li> contacts - all other contacts
 * </ul>
 */
public class ContactListActivity extends BaseActivity {

  private static final String LOG_TAG = ContactListActivity.class.getCanonicalName();

  private AuthenticatedUserService authenticatedUserService;
  /**
   * Read by the status timer's thread while the UI thread adds to it or replaces it, so it is a
   * copy-on-write list held in a volatile field.
   */
  private volatile Collection<Contact> contacts = new CopyOnWriteArrayList<Contact>();
  private ContactListAdapter adapter;
  private LocalStorage localStorage;
  private ExpandableListView listViewFriends;
  private PartyModeManager partyModeManager;
  private PartyStatusService partyStatusService;
  private VideoPlayService videoPlayService;
  private YouTubeService youtubeService;
  private ProgressDialog progress;
  private Timer refreshContactsTimer;
  private Toasts toasts;
  private TextView tvNoFriends;
  private IntentReceiver intentReceiver;
  private Map<Username, ContactOnlineStatus> statusMap;
  private StationService stationService;
  private SettableApplicationStatusService appStatusService;
  private static final int CONTEXT_MENU_DELETE = 0;
  private static final int REQUEST_CODE_INVITE = 31;
  private static final int DIALOG_PROGRESS = 1009;

  private static final IntentFilter intentFilter = new IntentFilter();

  static {
    intentFilter.addAction(Intents.IntentAction.PARTY_LOUNGE_STATUS.toString());
    intentFilter.addAction(Intents.IntentAction.USER_JOINED_PARTY.toString());
    intentFilter.addAction(Intents.IntentAction.USER_LEFT_PARTY.toString());
    // All instances share this static filter. The priority orders this receiver among receivers of
    // ordered broadcasts.
    intentFilter.setPriority(997);
  }

  /**
   * This is in milliseconds, so the refresh runs every 15 seconds.
   */
  private static final long CONTACT_STATUS_REFRESH_INTERVAL = 15 * 1000;

  /** 
   * This listener is notified when a item is clicked in this view.
   * If the clicked item is a contact that is not in the party and is not the
   * host, it will invite the username to a party. If the clicked item
   * is the add contact button item, it will open a new activity for adding a contact.
   */
  private final class OnChildClickListener implements ExpandableListView.OnChildClickListener {

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
        int childPosition, long id) {
      
      Object item = adapter.getChild(groupPosition, childPosition);
      
      // Returning false leaves the click to the list's default handling.
      if (item == null) return false;
      
      if (adapter.isAddContactItem(groupPosition, childPosition)) {
        Intent contactListAddFriendIntent =
          new Intent(ContactListActivity.this.getBaseContext(), ContactListAddActivity.class);
        // The request code lets onActivityResult recognise the picker's answer.
        startActivityForResult(contactListAddFriendIntent, REQUEST_CODE_INVITE);
        return true;
      } else {
        Contact contact = (Contact) item;
        // This invites unless the contact is already in the party, or the user is host and the
        // contact is the host. && binds tighter than ||. The click is consumed either way.
        if (!(statusMap.get(contact.getUsername()) == ContactOnlineStatus.IN_PARTY ||
            partyModeManager.isHost() &&
            contact.getUsername().equals(partyModeManager.getHost()))) {

          inviteToParty(contact.getUsername());
        }
      }
      return true;
    }
  }
  
  /**
   *  Adds a delete item to the context menu of contact entries.
   */
  private final class OnCreateContextMenuListener implements
      View.OnCreateContextMenuListener {

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenu.ContextMenuInfo menuInfo) {

      ExpandableListView.ExpandableListContextMenuInfo info =
        (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
      if (ExpandableListView.
          getPackedPositionType(info.packedPosition) ==
            ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
        int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
        Object item = adapter.getChild(groupPos, childPos);
        
        // The delete entry is offered only on child rows holding a real contact. It is never
        // offered on group headers or on the add-contact row.
        if ((item != null) && (!adapter.isAddContact((Contact) item))) {
          menu.add(0, CONTEXT_MENU_DELETE, 0, R.string.group_viewing_remove_contact);
        }
      }
    }
  }

  /**
   * Invites the usernames picked in the add contact activity to the party.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_CODE_INVITE && resultCode == RESULT_OK) {
      // The picker returns usernames as a string array keyed by Username's simple class name.
      // Empty entries are skipped.
      String[] usernames = data.getExtras().getStringArray(Username.class.getSimpleName());
      for (String username : usernames) {
        if (!TextUtils.isEmpty(username)) {
          inviteToParty(new Username(username));
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case CONTEXT_MENU_DELETE:
      
        ExpandableListView.ExpandableListContextMenuInfo info =
          (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        if (ExpandableListView.
            getPackedPositionType(info.packedPosition) ==
              ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
          int groupPos = ExpandableListView.
            getPackedPositionGroup(info.packedPosition);
          int childPos = ExpandableListView.
            getPackedPositionChild(info.packedPosition);
          Object obj = adapter.getChild(groupPos, childPos);
          
          // This is the same check as in the context menu. The local cache and the adapter are
          // always updated. The cloud delete is sent only for contacts with a relationship, and
          // its result is not awaited.
          if (obj != null && !adapter.isAddContactItem(groupPos, childPos)) {
            Contact contact = (Contact) obj;
            //delete cached contact
            localStorage.removeContact(authenticatedUserService.
                getCredentials().googleAccountName, contact);
            toasts.showHighToast(getResources().getString(R.string.contact_deleted, contact.
                getUsername().toString()), 0, 1);
            adapter.removeContact(contact);
            //delete cloud contact
            if (contact.getRelationship() != Contact.Relationship.NONE) {
              youtubeService.deleteContact(authenticatedUserService.
                  getCredentials().googleAccountName, contact.getUsername());
            }
          } else return false;
        }
        return true;

      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.contact_list_activity);

    YtRemoteApplication applicationState = (YtRemoteApplication) getApplication();
    partyModeManager = applicationState.getPartyModeManager();
    partyStatusService = applicationState.getPartyStatusService();
    videoPlayService = applicationState.getVideoPlayService();
    youtubeService = applicationState.getCachedYouTubeService();
    toasts = new Toasts(this);
    progress = new ProgressDialog(this);
    progress.setIndeterminate(true);
    progress.setCancelable(false);
    localStorage = applicationState.getCache();
    authenticatedUserService = applicationState.getAuthenticatedUserService();
    stationService = applicationState.getStationService();
    appStatusService = applicationState.getApplicationStatusService();
    intentReceiver = new IntentReceiver();
    statusMap = new HashMap<Username, ContactOnlineStatus>();

    listViewFriends = (ExpandableListView) findViewById(R.id.contact_list_friends);
    adapter = new ContactListAdapter(this, youtubeService, partyModeManager,
        authenticatedUserService);
    listViewFriends.setAdapter(adapter);
    listViewFriends.setGroupIndicator(null);
    tvNoFriends = (TextView) findViewById(R.id.contact_list_nofriends);
    registerForContextMenu(listViewFriends);
    listViewFriends.setOnChildClickListener(new OnChildClickListener());
    listViewFriends.setOnCreateContextMenuListener(new OnCreateContextMenuListener());
    
    Button btDone = (Button) findViewById(R.id.contact_list_bt_done);

    btDone.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finish();
      }
    });
  }

  /**
   * Overrides dialog creation to allow reusing the progress dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    // No dialog is created while finishing. DIALOG_PROGRESS always returns the one instance built
    // in onCreate.
    if (isFinishing()) return null;

    switch (id) {
      case DIALOG_PROGRESS:
        //always use the dialog to prevent flickering
        return progress;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The application status is told when this activity leaves or enters the foreground.
    appStatusService.setHasForegroundActivity(false);
  }

  @Override
  protected void onResume() {
    super.onResume();
    appStatusService.setHasForegroundActivity(true);
  }

  @Override
  protected void onStart() {
    super.onStart();

    YtRemoteApplication applicationState = (YtRemoteApplication) getApplication();

    // Without credentials the activity finishes without creating the timer. onStop then skips
    // unregistering, keeping register and unregister paired.
    if (applicationState.getAuthenticatedUserService().hasCredentials()) {
      refreshContactsTimer = new Timer("Refresh contact status");
      registerReceiver(intentReceiver, intentFilter);
      
      progress.setMessage(getResources().getString(R.string.loading_contacts));
      // The dialog is cancelable while contacts load, unlike the default set in onCreate.
      progress.setCancelable(true);
      showDialog(DIALOG_PROGRESS);
      new LoadContactsTask(
          applicationState.getCachedYouTubeService(), new OnContactsLoadedListener())
          .execute();
    } else {
      finish();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The timer and receiver are only set up when onStart() found credentials
    if (refreshContactsTimer != null) {
      refreshContactsTimer.cancel();
      refreshContactsTimer = null;

      unregisterReceiver(intentReceiver);
    }
  }

  /**
   * Classifies the contacts in three categories:
   * <ul>
   *   <li> party members - contacts with the status IN_PARTY
   *   <li> friends - confirmed friends and previous party members
   *   <li> contacts - all other contacts
   * </ul>
   * 
   * If the contacts have a status IN_PARTY, they are only considered
   * as party members, regardless of their relationship status.
   * The current user is left out.
   * 
   * @param contacts
   */
  private void fillContacts(Collection<Contact> contacts) {
    if (contacts == null) {
      contacts = Collections.emptyList();
    }

    List<Contact> partyMembers = new ArrayList<Contact>();
    List<Contact> friends = new ArrayList<Contact>();
    List<Contact> others = new ArrayList<Contact>();
    
    for (Contact contact : contacts) {
      // The IN_PARTY check runs before the self check, so the current user is listed under party
      // members while in the party and left out otherwise.
      if (statusMap.get(contact.getUsername()) == ContactOnlineStatus.IN_PARTY) {
        partyMembers.add(contact);
      } else if (
          !contact.getUsername().equals(authenticatedUserService.getUserProfile().getUsername())) {
        
        // This is the same rule as maySeeOnlineStatus: only friends and former party members get
        // polled statuses.
        if (contact.getRelationship() == Contact.Relationship.FRIEND ||
            contact.getPartyStatus() == Contact.PartyStatus.PREVIOUS_PARTY_MEMBER) {
          friends.add(contact);
        } else {
          others.add(contact);
        }
      }
    }

    adapter.clear();

    if (!partyMembers.isEmpty()) {
      adapter.addSection(partyMembers, ContactListAdapter.SectionType.PARTY_MEMBERS);
    }
    if (!friends.isEmpty()) {
      adapter.addSection(friends, ContactListAdapter.SectionType.FRIENDS);
    }
    //the contacts section is always added even if it is empty
    adapter.addSection(others, ContactListAdapter.SectionType.CONTACTS);

    // The "no friends" text shows when both lower sections are empty, even if party members exist.
    if (friends.isEmpty() && others.isEmpty()) {
      tvNoFriends.setVisibility(View.VISIBLE);
    } else {
      tvNoFriends.setVisibility(View.GONE);
    }
    
    // Every section is expanded again after each refill, because the adapter was cleared.
    int groups = listViewFriends.getExpandableListAdapter().getGroupCount();
    
    for (int i = 0; i < groups; i++) {
      listViewFriends.expandGroup(i);
    }
  }

  /**
   * If the user is already in party mode, it will send an invite to the username
   * to join the current party.
   * 
   * Otherwise, it will start party mode with the current videos under the
   * shared queue name, send an invite and switch to the queue station.
   */
  private void inviteToParty(final Username username) {
    analytics.trackEvent(Analytics.Event.PARTY_INVITE);
    
    CloudService.OnSendMessageResult listener =
        new CloudService.OnSendMessageResult() {

      @Override
      public void onSendMessageResult(
          CloudService.OnSendMessageResult.SendMessageResult sendMessageResult) {
        switch (sendMessageResult) {
          case OK:
            toasts.showHighToast(getResources().getString(R.string.promo_invitation_sent,
                username.toString()), R.drawable.ic_menu_party_add, 1);
            break;
          case FAILED:
            toasts.showHighToast(getResources().getString(R.string.promo_invitation_failed,
                username.toString()), R.drawable.ic_menu_party_leave, 1);
            break;
          case NOT_CONNECTED:
            toasts.showHighToast(getResources().getString(R.string.promo_not_connected,
                username.toString()), R.drawable.ic_menu_party_leave, 1);
            break;
        }
      }
    };

    if (partyStatusService.isInPartyMode()) {
      partyModeManager.sendInvite(username, listener);
    } else {
      PlayState state = videoPlayService.getPlayState();
      
      // Outside party mode the party starts with the playing station's videos if the play state is
      // valid, otherwise with the queue.
      List<Video> videos = videoPlayService.isValidPlayState(state)
          ? stationService.getContentService(state.getStation()).list() 
          : stationService.getContentService(StationId.QUEUE).list();

      partyModeManager.initPartyMode(state, videos,
          	getResources().getString(R.string.shared_queue), username, listener);

      //switch to queue station
      state = new PlayState.Builder(state).setStation(StationId.QUEUE).build();
      videoPlayService.setPlayState(state, true);
    }
  }

  private void loadContactOnlineStatus(List<Username> usernames) {

    LoadContactOnlineStatusTask task = new LoadContactOnlineStatusTask(youtubeService,
        usernames, new LoadContactOnlineStatusTask.OnContactStatusLoadedListener() {

      /**
       * Updates the online status of the contacts, keeping party members as they are
       * and marking online contacts missing from the result as offline.
       */
      @Override
      public void onContactStatusLoaded(Map<Username, ContactOnlineStatus> map) {
        
        // Polled statuses never overwrite IN_PARTY, which only party broadcasts set or clear.
        for (Username username : map.keySet()) {
          
          if (statusMap.get(username) != ContactOnlineStatus.IN_PARTY) {
            statusMap.put(username, map.get(username));
          }
        }

        // ONLINE contacts missing from the answer become OFFLINE. UNKNOWN and IN_PARTY entries are
        // left as they are.
        for (Username username : statusMap.keySet()) {
          if ((statusMap.get(username) == ContactOnlineStatus.ONLINE) &&
              (!map.containsKey(username))) {
            statusMap.put(username, ContactOnlineStatus.OFFLINE);
          }
        }
        adapter.updateOnlineStatus(statusMap);
      }
    });

    task.execute();
  }

  /**
   * Returns whether this user can see the online status of the contact.
   */
  private boolean maySeeOnlineStatus(Contact contact) {
    return contact.getRelationship() == Contact.Relationship.FRIEND ||
        contact.getPartyStatus() == Contact.PartyStatus.PREVIOUS_PARTY_MEMBER;
  }

  /**
   * Receives party broadcasts and calls updatePartyMemberStatus() when
   * IntentAction.USER_JOINED_PARTY,
   * IntentAction.USER_LEFT_PARTY, or
   * IntentAction.PARTY_LOUNGE_STATUS
   * is received.
   */
  private final class IntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Exceptions from parsing or handling are logged and swallowed, so one bad intent does not
      // crash the receiver.
      try {
        Intents.IntentAction action = Intents.IntentAction.fromString(intent.getAction());

        switch(action) {

          case USER_JOINED_PARTY:
          case USER_LEFT_PARTY:
          case PARTY_LOUNGE_STATUS:
            updatePartyMemberStatus();
            break;
        }
      } catch (Exception e) {
        Log.e(LOG_TAG, "Error receiving intent: " + intent, e);
      }
    }
  }

  /**
   * Fills in the loaded contacts. The online status of contacts not yet known
   * is UNKNOWN first and will be updated later.
   * Schedules refreshContactStatus() on the refresh contacts timer,
   * unless the activity has stopped.
   */
  private final class OnContactsLoadedListener
      implements LoadContactsTask.OnContactsLoadedListener {
    
    @Override
    public void onContactsLoaded(Collection<Contact> contacts) {
      progress.dismiss();
      // A copy, because party members who are not yet contacts are added to it later.
      contacts = new CopyOnWriteArrayList<Contact>(contacts);
      ContactListActivity.this.contacts = contacts;
      for (Contact contact : ContactListActivity.this.contacts) {
        // Statuses already known survive a reload. New contacts stay UNKNOWN until the first poll
        // answers.
        if (!statusMap.containsKey(contact.getUsername())) {
          statusMap.put(contact.getUsername(), ContactOnlineStatus.UNKNOWN);
        }
      }
      fillContacts(contacts);
      ContactListActivity.this.contacts = contacts;

      TimerTask task = new TimerTask() {
        @Override
        public void run() {
          refreshContactStatus();
        }
      };
      // onStart creates the timer and onStop cancels it. Contacts that load after onStop schedule
      // nothing; the next onStart loads them again.
      if (refreshContactsTimer == null) {
        return;
      }
      // With a delay of 0 the first refresh starts at once, then repeats every
      // CONTACT_STATUS_REFRESH_INTERVAL.
      refreshContactsTimer.schedule(task, 0, CONTACT_STATUS_REFRESH_INTERVAL);
    }
  }

  /**
   * Collects the contacts whose online status the current user may see,
   * requests the lounge status and then calls loadContactOnlineStatus() to refresh them.
   */
  private void refreshContactStatus() {
    // Only contacts passing maySeeOnlineStatus are polled. Plain contacts keep whatever status the
    // party broadcasts give them.
    List<Username> usernames = new ArrayList<Username>(contacts.size());
    for (Contact contact : contacts) {
      if (maySeeOnlineStatus(contact)) {
        usernames.add(contact.getUsername());
      }
    }
    partyModeManager.requestLoungeStatus();

    loadContactOnlineStatus(usernames);
  }

  /**
   * Updates the online status of the member according to the given party
   * members, that is current members.
   */
  private void updatePartyMemberStatus() {
    Set<Username> partyMembers = partyModeManager.getPartyMembers();
    adapter.hasSectionType(ContactListAdapter.SectionType.PARTY_MEMBERS);
    boolean needRefill = false;
    
    for (Username member : partyMembers) {
      
      // A party member who is not yet a contact is added as a former party member. It lands in
      // party members now and in friends after leaving.
      if (!statusMap.containsKey(member)) {
        Contact contact = new Contact(member, null, Contact.Relationship.CONTACT, 
            Contact.PartyStatus.PREVIOUS_PARTY_MEMBER);
        contacts.add(contact);
        statusMap.put(contact.getUsername(), ContactOnlineStatus.IN_PARTY);
        needRefill = true;
      }
      if (statusMap.get(member) != ContactOnlineStatus.IN_PARTY) {
        statusMap.put(member, ContactOnlineStatus.IN_PARTY);
        needRefill = true;
      }
    }

    // Contacts still marked IN_PARTY but absent from the current members have left, and become
    // ONLINE until the next poll corrects them.
    for (Contact contact : contacts) {
      if ((statusMap.get(contact.getUsername()) == ContactOnlineStatus.IN_PARTY)
          && !partyMembers.contains(contact.getUsername())) {
        statusMap.put(contact.getUsername(), ContactOnlineStatus.ONLINE);
        needRefill = true;
      }
    }

    // A refill happens only when someone moved between sections. Statuses are pushed to the
    // adapter on every call.
    if (needRefill) {
      fillContacts(contacts);
    }

    adapter.updateOnlineStatus(statusMap);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    return true;
  }
}
