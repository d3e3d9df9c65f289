/*
 * Turns a finished sign-in into application state and then calls the subclass hooks. On success it
 * stores the credentials, loads the user profile through LoadUserProfileTask, and records the
 * profile. It then sends the username to the cloud service when that service is connected or
 * connecting, and only then calls onAuthenticationSucceeded. Failure and cancellation pass
 * straight to their hooks. The shared services come from the application object at construction.
 */
package com.google.android.youtube.auth;

import android.app.Activity;

import com.google.android.ytremote.YtRemoteApplication;
import com.google.android.ytremote.backend.logic.CloudService;
import com.google.android.ytremote.backend.logic.YouTubeService;
import com.google.android.ytremote.backend.model.Method;
import com.google.android.ytremote.backend.model.Params;
import com.google.android.ytremote.intent.Intents;
import com.google.android.ytremote.logic.AuthenticatedUserService;
import com.google.android.ytremote.model.UserCredentials;
import com.google.android.ytremote.model.UserProfile;
import com.google.android.ytremote.task.LoadUserProfileTask;

/**
 * Listener for UserAuthorizer implementations to notify that they have finished
 * authenticating a user.
 *
 */
public abstract class AuthenticationCallback {

  protected final Activity parent;
  private final AuthenticatedUserService authenticatedUserService;
  private final CloudService cloudService;
  private final YouTubeService youtubeService;

  public AuthenticationCallback(Activity activity) {
    // The activity's Application must be a YtRemoteApplication, or this cast throws
    // ClassCastException.
    YtRemoteApplication app = (YtRemoteApplication) activity.getApplication();
    parent = activity;
    authenticatedUserService = app.getAuthenticatedUserService();
    cloudService = app.getCloudService();
    youtubeService = app.getCachedYouTubeService();
  }

  /**
   * Called when a user has successfully been authorized.
   */
  final void authenticationSucceeded(final UserCredentials auth) {
    // Null credentials are reported as a failure carrying a NullPointerException and are never
    // stored.
    if (auth == null) {
      onAuthenticationFailed(new NullPointerException("Authorization response was null"));
      return;
    }
    // The credentials are saved before the profile load starts, so they are already in place while
    // it runs.
    authenticatedUserService.setCredentials(auth);

    LoadUserProfileTask task =
        new LoadUserProfileTask(youtubeService,
            new LoadUserProfileTask.Listener() {
              @Override
              public void onUserProfileLoaded(UserProfile userProfile) {
                // A lightweight account also triggers a broadcast, and processing continues
                // afterwards rather than stopping.
                if (userProfile == UserProfile.LIGHTWEIGHT_ACCOUNT) {
                  parent
                      .sendBroadcast(Intents.IntentAction.AUTHORIZATION_LIGHTWEIGHT_ACCOUNT.asIntent());
                }
                authenticatedUserService.setUserProfile(userProfile);
                if (cloudService.isConnected() ||
                    cloudService.isConnecting()) {
                  Params params = new Params();
                  // Lightweight accounts send the Google account name as the username; all other
                  // accounts send the username from the loaded profile.
                  if (userProfile == UserProfile.LIGHTWEIGHT_ACCOUNT) {
                    params.put("username",
                        auth.googleAccountName.toString());
                  } else {
                    params.put("username",
                        userProfile.getUsername().toString());
                  }
                  cloudService.asyncSendMessage(Method.UPDATE_USERNAME, params);
                }
                // The subclass hook runs last, after the profile is stored and any username
                // message is handed to the cloud service.
                onAuthenticationSucceeded(auth, userProfile);
              }
            });
    task.executeSerial();
  }

  final void authenticationFailed(final Exception e) {
    onAuthenticationFailed(e);
  }

  final void authenticationCancelled() {
    onAuthenticationCancelled();
  }

  public abstract void onAuthenticationSucceeded(UserCredentials auth, UserProfile user);
  public abstract void onAuthenticationFailed(Exception e);
  public abstract void onAuthenticationCancelled();
}
