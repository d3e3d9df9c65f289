/*
 * Turns sign-in outcomes into ordered broadcasts. On success with credentials, it stores them in
 * the authenticated user service and broadcasts the authorization-succeeded action. On failure, or
 * on success with null credentials, it logs a warning and broadcasts the authorization-failed
 * action.
 */
package com.google.android.youtube.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.ytremote.intent.Intents;
import com.google.android.ytremote.logic.AuthenticatedUserService;
import com.google.android.ytremote.model.UserCredentials;
import com.google.android.ytremote.model.UserProfile;

public class RealAuthenticationCallback extends AuthenticationCallback {
  
  private static final String LOG_TAG =
      RealAuthenticationCallback.class.getCanonicalName();

  private final AuthenticatedUserService authenticatedUserService;
  private final Context context;

  public RealAuthenticationCallback(
      AuthenticatedUserService authenticatedUserService, Activity context) {
    super(context);
    this.authenticatedUserService = authenticatedUserService;
    this.context = context;
  }

  @Override
  public void onAuthenticationSucceeded(UserCredentials userCredentials, UserProfile user) {
    // Null credentials go down the failure path, so receivers still get one outcome broadcast
    // instead of a success with nothing stored.
    if (userCredentials == null) {
      onAuthenticationFailed(
          new NullPointerException("Authorization response was null"));
      return;
    }
    // The credentials are stored before broadcasting, so receivers that react to the success can
    // already read them.
    authenticatedUserService.setCredentials(userCredentials);
    Intent intent = Intents.IntentAction.AUTHORIZATION_SUCCEDED.asIntent();
    // With a null permission, any receiver may get it, and receivers run one at a time by
    // priority.
    context.sendOrderedBroadcast(intent, null);
  }

  @Override
  public void onAuthenticationFailed(Exception exception) {
    Log.w(LOG_TAG, "Unable to authenticate user because: " +
        exception.toString());
    Intent intent = Intents.IntentAction.AUTHORIZATION_FAILED.asIntent();
    context.sendOrderedBroadcast(intent, null);
  }

  /**
   * A cancelled sign-in is neither a success nor a failure, so nothing is announced.
   */
  @Override
  public void onAuthenticationCancelled() {
  }
}
