package com.google.android.youtube.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.ytremote.C;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Displays a dialog that allows the user to select an account.  If the user is not currently
 * logged into any account, the dialog will not be displayed and instead an Activity is
 * launched to add the new account.
 *
 */
public class IcsUserAuthorizer extends UserAuthorizer {

  protected static final String ACCOUNT_TYPE = "com.google";

  public IcsUserAuthorizer(AccountManager accountManager, SharedPreferences preferences) {
    super(accountManager, preferences);
  }


  @Override
  protected synchronized void launchSignInFlow(Activity activity) {
    // Only the com.google accounts present now are listed. alwaysPromptForAccount shows the
    // chooser even when there is one account.
    ArrayList<Account> accounts = new ArrayList<Account>();
    Collections.addAll(accounts, getAccounts());
    Intent intent = AccountManager.newChooseAccountIntent(
        null, accounts,
        new String[]{ACCOUNT_TYPE},
        true /* alwaysPromptForAccount */,
        null /* description */,
        "youtube" /* authTokenType */,
        null /* requiredFeatures */,
        null /* options */);
    // The enum ordinal is the request code that onActivityResult checks for.
    activity.startActivityForResult(intent, C.request.SELECT_ACCOUNT.ordinal());
  }


  @Override
  public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    // Other request codes return false, so the host activity can handle them itself.
    if (requestCode != C.request.SELECT_ACCOUNT.ordinal()) {
      return false;
    }

    if (resultCode == Activity.RESULT_CANCELED) {
      notifyNotAuthenticated();
      return true;
    }

    // The chosen name is looked up among the device accounts again. If it no longer exists, the
    // attempt is treated as cancelled.
    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
    Account account = getAccount(accountName);
    if (account != null) {
      fetchAuthToken(activity, account);
    } else {
      notifyNotAuthenticated();
    }
    return true;
  }
}
