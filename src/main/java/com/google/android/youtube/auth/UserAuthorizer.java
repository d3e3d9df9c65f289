package com.google.android.youtube.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.youtube.L;
import com.google.android.youtube.ui.DisableSearchKeyListener;
import com.google.android.ytremote.R;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.model.GoogleAccountName;
import com.google.android.ytremote.model.UserCredentials;
import com.google.android.ytremote.util.PlatformChooser;
import com.google.android.ytremote.util.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Authenticates a user. This class encapsulates all of the platform specific logic for
 * selecting and signing into a user account.
 * 
 */
public class UserAuthorizer {
  private static final String ACCOUNT_TYPE = "com.google";
  private static final String AUTH_TOKEN_TYPE = "youtube";

  // Dialog id of the account chooser dialog.
  private static final int CHOOSE_ACCOUNT_DIALOG = 1000;

  private final AccountManager accountManager;
  private final SharedPreferences preferences;

  /**
   * {@link AuthenticationCallback} that is notified once the user has successfully signed on.
   * Note that this field is not set if the user had already signed on.
   */
  private AuthenticationCallback callback;

  /**
   * Set only by a completed token fetch or a refresh in this process. It is not restored from
   * preferences, which keep only the account name.
   */
  private UserCredentials userAuth;

  /**
   * Indicates whether the user has explicitly requested to sign out. If true,
   * {@link #authenticate} will launch the sign in flow, even if the user previously
   * authenticated with this device.
   */
  private boolean isSignedOut;

  public UserAuthorizer(AccountManager accountManager, SharedPreferences preferences) {
    this.accountManager = Preconditions.checkNotNull(accountManager);
    this.preferences = Preconditions.checkNotNull(preferences);
    this.isSignedOut = false;
  }

  /**
   * Authenticate the user. If the user is already authenticated, the callback is invoked
   * immediately. If the user has previously selected an account and that account is still
   * valid, an auth token is fetched for it. Otherwise the sign in flow is launched that
   * prompts the user to sign in. The callback passed to this method will be notified if the
   * user was successfully signed in.
   *
   * @param activity The activity from which to launch the account selection dialog
   *
   * @param callback Called when the user has signed in
   */
  public synchronized void authenticate(Activity activity, AuthenticationCallback callback) {
    // When already authenticated, the callback is answered directly and is not stored, so
    // hasCallback stays false.
    if (userAuth != null) {
      // the user is already authenticated
      
      callback.authenticationSucceeded(userAuth);
      return;
    }
    // need to have the user select a new user account
    
    this.callback = callback;
    String accountName = preferences.getString("user_account", null);
    // isSignedOut forces the sign-in flow even when an account name is still stored.
    if (accountName == null || isSignedOut) {
      // no stored account or the user signed out - let the user sign in now
      
      launchSignInFlow(activity);
    } else {
      Account account = getAccount(accountName);
      if (account != null) {
        fetchAuthToken(activity, account);
      } else {
        // A stored account that is no longer on the device fails at once, and the stored name is
        // kept.
        this.callback = null;
        callback.authenticationFailed(new IllegalStateException("Account Invalid"));
        return;
      }
    }
  }

  /**
   * @return the credentials of the authenticated user, or <code>null</code> if the user is not
   *     signed in.
   */
  public UserCredentials getUserAuth() {
    return userAuth;
  }

  public synchronized boolean hasCallback() {
    return callback != null;
  }

  /**
   * @return whether the user has previously signed in to their account.  Note that this does
   *     not actually validate their auth token--it is assumed that a later call to
   * {@link #authenticate(Activity, AuthenticationCallback)} will fail and the user will be
   * prompted to log in again.
   */
  public synchronized boolean isSignedIn() {
    // This is also true when only a stored account name exists, for example after a restart before
    // authenticate has run.
    return userAuth != null || preferences.contains("user_account");
  }

  /**
   * This method must be called from
   * {@link android.app.Activity#onActivityResult(int, int, android.content.Intent)} to allow
   * this class to process the result of another activity.
   *
   * @return whether the passed parameters represent a result from an activity launched by an active
   *     {@code UserAuthorizer} that wishes to consume the result.
   */
  public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    // The base flow uses a dialog and never consumes an activity result. IcsUserAuthorizer
    // overrides this.
    return false;
  }

  /**
   * Called by the Activity that hosts this {@code UserAuthorizer} on
   * {@link android.app.Activity#onCreateDialog(int)}.
   */
  public Dialog onCreateDialog(final Activity activity) {
    // The entries are the Google accounts plus one final "other account" entry. With 2 accounts,
    // items has length 3, and tapping index 2 starts addAccount.
    final List<Account> youTubeAccounts = Arrays.asList(getAccounts());
    final int accountsSize = youTubeAccounts.size();
    final String[] items = new String[accountsSize + 1];
    for (int i = 0; i < accountsSize; i++) {
      items[i] = youTubeAccounts.get(i).name;
    }
    items[accountsSize] = activity.getString(R.string.other_account);

    final Dialog dialog = new Dialog(activity, R.style.AccountChooserTheme);
    dialog.setTitle(R.string.select_account);
    dialog.setContentView(R.layout.choose_account);

    if (PlatformChooser.isHoneycombOrHigher()) {
      dialog.findViewById(R.id.header_layout).setVisibility(View.GONE);
    }
    ListView listView = (ListView) dialog.findViewById(R.id.accounts);

    ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(
        activity, R.layout.account_item, R.id.account_name, items);
    listView.setAdapter(listAdapter);
    listView.setSelector(R.drawable.black);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int accountIndex, long id) {
        if (accountIndex < accountsSize) {
          // removeDialog is used instead of dismissing, so the next showDialog rebuilds the dialog
          // with a fresh account list.
          activity.removeDialog(CHOOSE_ACCOUNT_DIALOG);
          Account account = youTubeAccounts.get(accountIndex);
          fetchAuthToken(activity, account);
        } else {
          addAccount(activity);
        }
      }
    });
    dialog.findViewById(R.id.skip).setVisibility(View.GONE);

    Button skipButton = (Button) dialog.findViewById(R.id.skip);
    skipButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onDialogCancelled(activity);
      }
    });
    // Back or cancel takes the same path as the skip button and ends as not authenticated.
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        onDialogCancelled(activity);
      }
    });
    dialog.setOnKeyListener(new DisableSearchKeyListener());
    return dialog;
  }

  /**
   * Reset the userAuth token if the existing userAuth matches the supplied expiredAuthToken.
   * This can be used by implementing classes to intercept authentication errors.
   *
   * @param expiredAuthToken the token that needs to be invalidated if the currently selected
   *     account has the same token
   * @throws IOException to match that behavior of
   *     {@link AccountManager#blockingGetAuthToken(Account, String, boolean)}
   * @throws AuthenticatorException to match that behavior of
   *     {@link AccountManager#blockingGetAuthToken(Account, String, boolean)}
   * @throws OperationCanceledException to match that behavior of
   *     {@link AccountManager#blockingGetAuthToken(Account, String, boolean)}
   */
  public synchronized void refresh(String expiredAuthToken)
      throws OperationCanceledException, AuthenticatorException, IOException {
    Preconditions.checkState(userAuth != null, "nothing to refresh, userAuth is null");
    // Only a token equal to the current one is invalidated. A caller still holding an older token
    // therefore cannot discard a newer one fetched in the meantime.
    if (userAuth.authToken.equals(expiredAuthToken)) {
      L.d("Refreshing authentication token for: " + userAuth.googleAccountName);

      accountManager.invalidateAuthToken(ACCOUNT_TYPE, userAuth.authToken);
      Account account = getAccount(userAuth.googleAccountName.toString());

      // This blocks while the lock is held, so other synchronized methods wait, and it must not
      // run on the main thread. If no token comes back, the old credentials stay.
      String authToken = accountManager.blockingGetAuthToken(account, AUTH_TOKEN_TYPE, false);
      if (authToken != null) {
        userAuth = new UserCredentials(userAuth.googleAccountName, authToken);
      }
    }
    // Otherwise expired userAuth was out of date and we don't need to do anything.
  }

  /**
   * Invalidate all user credentials. At the next call to {@link #authenticate(Activity, AuthenticationCallback)},
   * the user will be asked to select an new account.
   */
  public synchronized void signOut() {
    userAuth = null;
    isSignedOut = true;
    // Removes both stored keys, so isSignedIn turns false.
    RcAsyncTask.commitPreferences(
        preferences.edit()
            .remove("user_account")
            .remove("username"));
  }

  /**
   * Fetch an auth token from the AccountManager. This must be done to be able to connect to
   * the YouTube data API. The token will be fetched for the specified account in an asynchronous
   * callback. If the user has not authorized this app, the AccountManager may prompt the user
   * to authorize it. On success the account name is saved so that it can be reused the next
   * time this app is launched.
   * 
   * @param activity the activity that hosts this
   * @param account the account for which to fetch the auth token
   */
  void fetchAuthToken(Activity activity, Account account) {
    // No handler is given, so the result arrives on the main thread. Passing the activity lets
    // AccountManager show its own authorization prompt.
    accountManager.getAuthToken(account, AUTH_TOKEN_TYPE, null, activity,
        new AuthTokenCallback(){
      @Override
      public void onAuthenticated(UserCredentials result) {
        notifyAuthenticated(result);
      }
      @Override
      public void onAuthenticationError(Exception exception) {
        notifyAuthenticationError(exception);
      }
      @Override
      public void onNotAuthenticated() {
        notifyNotAuthenticated();
      }
    }, null);
  }

  void launchSignInFlow(Activity activity) {
    activity.showDialog(CHOOSE_ACCOUNT_DIALOG);
  }

  synchronized void notifyAuthenticated(UserCredentials result) {
    // The account name is saved only on success, so a later launch can reuse it without the
    // chooser.
    userAuth = result;
    RcAsyncTask.commitPreferences(
        this.preferences.edit()
            .putString("user_account", userAuth.googleAccountName.toString()));
    // This is the only place isSignedOut is cleared, so after signOut the sign-in flow is shown
    // until a sign-in completes.
    isSignedOut = false;

    if (callback != null) {
      callback.authenticationSucceeded(userAuth);
    }
    // The callback is cleared after notifying, so each stored callback is answered at most once.
    callback = null;
  }

  synchronized void notifyAuthenticationError(Exception e) {
    L.w("authentication error", e);
    // An error drops any current credentials, while a cancel in notifyNotAuthenticated keeps them.
    userAuth = null;
    if (callback != null) {
      callback.authenticationFailed(e);
      callback = null;
    }
  }


  synchronized void notifyNotAuthenticated() {
    if (callback != null) {
      callback.authenticationCancelled();
      callback = null;
    }
  }

  /**
   * Matches by name across all account types, unlike getAccounts. A null name gives null.
   */
  protected Account getAccount(String accountName) {
    if (accountName != null) {
      Account[] accounts = accountManager.getAccounts();
      for (Account account : accounts) {
        if (accountName.equals(account.name)) {
          // found selected account
          return account;
        }
      }

    }
    return null;
  }

  protected synchronized Account[] getAccounts() {
    L.d("Fetching accounts...");
    Account[] result = accountManager.getAccountsByType(ACCOUNT_TYPE);
    L.d("Fetched " + result.length + " Google accounts");
    return result;
  }

  private void addAccount(final Activity activity) {
    L.d("adding account");
    accountManager.addAccount(ACCOUNT_TYPE, null, null, null, activity,
        new AccountManagerCallback<Bundle>(){
          @Override
          public void run(AccountManagerFuture<Bundle> bundleFuture) {
            // The chooser is removed on every outcome of the add-account flow.
            activity.removeDialog(CHOOSE_ACCOUNT_DIALOG);
            Bundle bundle;
            try {
              bundle = bundleFuture.getResult();
              Account account = getAccount(bundle.getString(AccountManager.KEY_ACCOUNT_NAME));
              if (account == null) {
                notifyAuthenticationError(new RuntimeException("New account is null"));
              } else {
                L.d("added account " + account.name);
                fetchAuthToken(activity, account);
              }
            } catch (OperationCanceledException e) {
              notifyNotAuthenticated();
            } catch (IOException e) {
              notifyAuthenticationError(e);
            } catch (AuthenticatorException e) {
              notifyAuthenticationError(e);
            }
          }
        }, null);
  }

  private void onDialogCancelled(Activity activity) {
    L.d("login canceled");
    activity.removeDialog(CHOOSE_ACCOUNT_DIALOG);
    notifyNotAuthenticated();
  }
  
  public interface Authenticatee {
    public void onAuthenticated(UserCredentials userCredentials);
    public void onAuthenticationError(Exception exception);
    public void onNotAuthenticated();
  }

  /**
   * Turns one AccountManager token result into exactly one of the three outcomes.
   */
  private abstract class AuthTokenCallback implements AccountManagerCallback<Bundle> {
    private String authToken;
    private Account account;
    @Override
    public void run(AccountManagerFuture<Bundle> future) {
      try {
        Bundle bundle = future.getResult();
        // A returned intent means the user still has to act. This is reported as not authenticated
        // rather than as an error.
        if (bundle.containsKey(AccountManager.KEY_INTENT)) {
          onNotAuthenticated();
        } else if (account == null) {
          // The returned name must match an account on the device, or the result counts as an
          // error.
          account = getAccount(bundle.getString(AccountManager.KEY_ACCOUNT_NAME));
          authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
          if (account == null || account.name == null || authToken == null) {
            onAuthenticationError(new IllegalStateException("Account or token were null"));
          } else {
            onAuthenticated(new UserCredentials(new GoogleAccountName(account.name), authToken));
          }
        }
      } catch (OperationCanceledException e) {
        // User has cancelled
        onNotAuthenticated();
      } catch (Exception e) {
        // IOException, AuthenticatorException and runtime failures all end as an authentication
        // error.
        onAuthenticationError(e);
      }
    }

    public abstract void onAuthenticated(UserCredentials userCredentials);

    public abstract void onAuthenticationError(Exception exception);

    public abstract void onNotAuthenticated();
  }
}
