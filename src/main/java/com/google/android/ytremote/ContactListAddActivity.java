/*
 * Lets the user type one or more comma-separated YouTube usernames or email addresses and hands
 * them back to the calling activity as party invitees. Suggestions for the input field come in two
 * stages. First a LoadContactsTask supplies contact usernames. Only once those arrive does a
 * background query of the device's contact emails start, and its results are appended to the same
 * adapter. The invite button, kept enabled or disabled by afterTextChanged, and the Enter key both
 * lead to inviteBuddies, which caches each name as an invited contact, sets the result and
 * finishes.
 */
package com.google.android.ytremote;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.MultiAutoCompleteTextView;

import com.google.android.ytremote.backend.logic.LocalStorage;
import com.google.android.ytremote.backend.util.SingleThreadAsyncTask;
import com.google.android.ytremote.logic.AuthenticatedUserService;
import com.google.android.ytremote.model.Contact;
import com.google.android.ytremote.model.Username;
import com.google.android.ytremote.task.LoadContactsTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Registers itself as the text watcher of the input field, so every edit re-evaluates whether
 * inviting is allowed.
 */
public class ContactListAddActivity extends BaseActivity implements TextWatcher {

  private static final String LOG_TAG = ContactListAddActivity.class.getCanonicalName();

  public static final int PARTY_INVITE_REQUEST_CODE = 31;

  private MultiAutoCompleteTextView tvFriendList;
  /**
   * Stays null until contacts have loaded; the email task only adds to it after that point.
   */
  private ArrayAdapter<String> suggestionsAdapter;
  private Button btInvite;

  private SettableApplicationStatusService appStatusService;
  private AuthenticatedUserService authenticatedUserService;
  private LocalStorage localCache;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    YtRemoteApplication application = (YtRemoteApplication) getApplication();
    appStatusService = application.getApplicationStatusService();
    authenticatedUserService = application.getAuthenticatedUserService();
    localCache = application.getCache();

    setContentView(R.layout.contact_list_add_activity);
    // Resizes the window when the soft keyboard opens instead of panning its content.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    tvFriendList = (MultiAutoCompleteTextView) findViewById(R.id.username);
    tvFriendList.addTextChangedListener(this);
    tvFriendList.setOnKeyListener(mKeyHandler);
    tvFriendList.setHint("YouTube username or email");
    // Emails are loaded only from inside this callback, so suggestionsAdapter already exists when
    // LoadContactEmailTask adds to it in onPostExecute.
    new LoadContactsTask(application.getCachedYouTubeService(),
        new LoadContactsTask.OnContactsLoadedListener() {
          @Override
          public void onContactsLoaded(Collection<Contact> contacts) {
            List<String> suggestions = new ArrayList<String>(contacts.size());
            for (Contact contact : contacts) {
              suggestions.add(contact.getUsername().toString());
            }

            suggestionsAdapter = new ArrayAdapter<String>(
                ContactListAddActivity.this, R.layout.suggestion_item, suggestions);
            tvFriendList.setAdapter(suggestionsAdapter);

            new LoadContactEmailTask().execute();
          }
        }).execute();

    // CommaTokenizer appends ", " after each chosen suggestion, which is the separator
    // inviteBuddies splits on.
    tvFriendList.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

    btInvite = (Button) findViewById(R.id.invite);
    btInvite.setOnClickListener(mButtonHandler);
    // Starts disabled; afterTextChanged enables it once the text is non-empty and names no one who
    // is the user.
    btInvite.setEnabled(false);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Tells the shared status service whether this activity is on screen; onResume sets the flag
    // back to true.
    appStatusService.setHasForegroundActivity(false);
  }

  @Override
  protected void onResume() {
    super.onResume();
    appStatusService.setHasForegroundActivity(true);
  }

  View.OnClickListener mButtonHandler = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      inviteBuddies();
    }
  };

  View.OnKeyListener mKeyHandler = new View.OnKeyListener() {

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
      int viewId = v.getId();
      boolean handled = false;
      // Returning true consumes Enter even when the button is disabled, so the field does not
      // process that key itself.
      if (viewId == R.id.username) {
        switch (keyCode) {
          // When the Return key is pressed inside the username field, we
          // submit. If the invite button is not enabled, pressing the
          // Return key does nothing.
          case KeyEvent.KEYCODE_ENTER: {
            if (btInvite.isEnabled()) {
              inviteBuddies();
            }
            handled = true;
            break;
          }
        }
      }
      return handled;
    }
  };

  private void closeScreen() {
    finish();
  }

  private void inviteBuddies() {
    String text = tvFriendList.getText().toString();
    // Example: "alice, bob, " splits into ["alice", "bob"] because Java drops trailing empty
    // strings. A text made only of ", " yields an empty array and leads to RESULT_CANCELED.
    String[] recipients = text.split(", ");

    if (recipients.length > 0) {
      Intent data = new Intent();

      List<String> names = new ArrayList<String>(recipients.length);
      for (String username : recipients) {
        String name = username.trim();
        // Blank tokens, such as the middle one in "alice, , bob", are left out of both the result
        // and the cache.
        if (!TextUtils.isEmpty(name)) {
          names.add(name);
          // Each invitee is stored under the signed-in account's name with a null second field and
          // status INVITED_PARTY_MEMBER.
          localCache.addContact(authenticatedUserService.getCredentials().googleAccountName,
                           new Contact(new Username(name), null, Contact.Relationship.CONTACT,
                               Contact.PartyStatus.INVITED_PARTY_MEMBER));
        }
      }
      // The caller reads the names as a String array keyed by the simple class name of Username.
      data.putExtra(Username.class.getSimpleName(), names.toArray(new String[names.size()]));
      setResult(RESULT_OK, data);
    } else {
      setResult(RESULT_CANCELED);
    }

    // Close this Activity.
    closeScreen();
  }

  @Override
  public void afterTextChanged(Editable s) {
    // as long as there is something in the field, we allow invite.
    btInvite.setEnabled(s.length() != 0);
    // Inviting is blocked if any token equals the user's own account name or username, even when
    // other names are present.
    if (isSelf(s)) {
      btInvite.setEnabled(false);
    }
  }

  private boolean isSelf(Editable s) {
    String accountName = authenticatedUserService.getCredentials().googleAccountName.toString();
    String ownUsername = authenticatedUserService.getUserProfile().getUsername().toString();
    // Splits on a bare comma and trims each token, so "alice,me" and "alice, me" both match an own
    // name of "me".
    for (String token : s.toString().split(",")) {
      String name = token.trim();
      if (name.equals(accountName) || name.equals(ownUsername)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    // Nothing to do here
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Nothing to do here
  }

  private class LoadContactEmailTask extends SingleThreadAsyncTask<Void, Void, Collection<String>> {

    public LoadContactEmailTask() {
      super("Load contact emails");
    }

    @Override
    protected Collection<String> doInBackground(Void... params) {
      return loadContactEmails();
    }

    @Override
    protected void onPostExecute(Collection<String> emails) {
      // Runs on the UI thread; adding to the ArrayAdapter updates the shown suggestions, and
      // emails land after the usernames.
      for (String email : emails) {
        suggestionsAdapter.add(email);
      }
    }
  }

  /**
   * Loads all email addresses from the contacts and returns them as a collection of email strings.
   */
  private Collection<String> loadContactEmails() {
    System.currentTimeMillis();
    Cursor cursor = null;
    // A LinkedHashSet drops addresses that several contacts share while keeping the query's row
    // order.
    Set<String> emailAddresses = new LinkedHashSet<String>();
    try {
      String contactColumns[] = {ContactsContract.CommonDataKinds.Email.DATA};

      cursor = getContentResolver().query(
          ContactsContract.CommonDataKinds.Email.CONTENT_URI, contactColumns, null, null, null);

      while (cursor.moveToNext()) {
        emailAddresses.add(cursor.getString(0));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return emailAddresses;
  }
}
