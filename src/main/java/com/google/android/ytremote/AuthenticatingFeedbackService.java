/*
 * Implements flag, rate and share actions for the video in the current play state, using
 * collaborators passed to the constructor. Flagging and sharing build intents and start them from
 * the parent activity's application context. Rating needs a signed-in, non-lightweight account and
 * runs on a background task that reports to a PostExecute listener. Without credentials, rating
 * first starts authentication, and LikeDislikeAuthenticationCallback calls asyncRateVideo again
 * with the same arguments once it succeeds. Flag and share always track an analytics event; rating
 * tracks one only when its task runs.
 */
package com.google.android.ytremote;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.youtube.auth.AuthenticationCallback;
import com.google.android.youtube.auth.UserAuthorizer;
import com.google.android.youtube.ui.Toasts;
import com.google.android.ytremote.backend.SharedPlaylistContentService;
import com.google.android.ytremote.backend.logic.YouTubeService;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.logic.Analytics;
import com.google.android.ytremote.logic.AuthenticatedUserService;
import com.google.android.ytremote.logic.FeedbackService;
import com.google.android.ytremote.logic.VideoPlayService;
import com.google.android.ytremote.model.PlayState;
import com.google.android.ytremote.model.UserCredentials;
import com.google.android.ytremote.model.UserProfile;
import com.google.android.ytremote.model.Video;

public class AuthenticatingFeedbackService implements FeedbackService {

  private final SharedPlaylistContentService sharedPlaylistContentService;
  private final Analytics analytics;
  private final BaseActivity parentActivity;
  private final Toasts toastWindow;
  private final VideoPlayService videoPlayService;
  private final YouTubeService youtubeService;
  private final AuthenticatedUserService authenticatedUserService;
  private final UserAuthorizer userAuthorizer;

  public AuthenticatingFeedbackService(
      BaseActivity parentActivity,
      Analytics analytics,
      SharedPlaylistContentService sharedPlaylistContentService,
      Toasts toastWindow,
      VideoPlayService videoPlayService,
      YouTubeService youtubeService,
      AuthenticatedUserService authenticatedUserService,
      UserAuthorizer userAuthorizer) {
    this.analytics = analytics;
    this.parentActivity = parentActivity;
    this.sharedPlaylistContentService = sharedPlaylistContentService;
    this.toastWindow = toastWindow;
    this.videoPlayService = videoPlayService;
    this.youtubeService = youtubeService;
    this.authenticatedUserService = authenticatedUserService;
    this.userAuthorizer = userAuthorizer;
  }

  @Override
  public void asyncFlagVideo() {
    analytics.trackEvent(Analytics.Event.FEEDBACK_FLAG);
    PlayState playState = videoPlayService.getPlayState();
    // With no play state or video nothing is launched, although the flag event was already
    // tracked.
    if (playState != null && playState.getVideo() != null) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      String url = String.format("http://m.youtube.com/flag?v=%s", playState.getVideo());
      intent.setData(Uri.parse(url));
      // NEW_TASK is needed because the intent is started from the application context rather than
      // an activity.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Context context = parentActivity.getApplicationContext();
      context.startActivity(intent);
    }
  }

  @Override
  public void asyncRateVideo(
      final boolean isLike,
      final PostExecute listener) {

    // Three outcomes: authenticate then retry, show the unlinked-account message, or rate now.
    if (!authenticatedUserService.hasCredentials()) {
      userAuthorizer.authenticate(parentActivity,
          new LikeDislikeAuthenticationCallback(isLike, listener));
    } else if (authenticatedUserService.getUserProfile() == UserProfile.LIGHTWEIGHT_ACCOUNT) {
      // Neither rating nor a listener callback happens on this branch.
      parentActivity.showUnlinkedAccountMessage();
    } else {
      new RcAsyncTask<Void, Void, Boolean>("Like this video") {
        @Override
        protected Boolean doInBackground(Void... params) {
          // Tracking runs before the validity check, so the event is counted even when the play
          // state turns out invalid.
          analytics.trackEvent(isLike ? Analytics.Event.FEEDBACK_LIKE
              : Analytics.Event.FEEDBACK_DISLIKE);
          PlayState playState = videoPlayService.getPlayState();
          if (!videoPlayService.isValidPlayState(playState)) {
            // False reaches onPostExecute, which shows the failure toast and calls onFailure.
            return false;
          }
          return youtubeService.rateVideo(playState.getVideo(), isLike);
        }

        @Override
        protected void onError(ResponseStatus status) {
          toastWindow.showHighToast(R.string.rating_of_video_failed, Toast.LENGTH_SHORT);
          listener.onFailure();
        }

        @Override
        protected void onPostExecute(Boolean ratingSuccess) {
          if (!ratingSuccess) {
            toastWindow.showHighToast(R.string.rating_of_video_failed, Toast.LENGTH_SHORT);
            listener.onFailure();
            return;
          }
          listener.onSuccess();
        }

        @Override
        protected void onPreExecute() {
          // The like or dislike toast appears before the request, so a failure produces a second
          // toast after it.
          toastWindow.showHighToast(isLike ? R.string.you_like_this_video
              : R.string.you_dislike_this_video, Toast.LENGTH_SHORT);
        }
      }.executeSerial();
    }
  }

  @Override
  public void shareVideo() {
    analytics.trackEvent(Analytics.Event.FEEDBACK_SHARE);
    PlayState playState = videoPlayService.getPlayState();
    // Sharing checks isValidPlayStateVideo, whereas rating checks isValidPlayState.
    if (videoPlayService.isValidPlayStateVideo(playState)) {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      // The title fills the subject and the id builds the watch URL, both taken from the shared
      // playlist entry for the play state's video.
      Video video = sharedPlaylistContentService.get(playState.getVideo());
      intent.putExtra(Intent.EXTRA_SUBJECT,
          parentActivity.getResources().getString(R.string.share_subject, video.getTitle()));
      intent.putExtra(Intent.EXTRA_TEXT, "http://www.youtube.com/watch?v=" + video.getId());
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
      Context context = parentActivity.getApplicationContext();
      // The flags set above stay on the wrapped intent. setFlags then gives the chooser NEW_TASK
      // so the application context can start it.
      intent = Intent.createChooser(intent, context.getText(R.string.send_video));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    }
  }

  private final class LikeDislikeAuthenticationCallback extends AuthenticationCallback {
    private final boolean isLike;
    private final PostExecute postListener;

    public LikeDislikeAuthenticationCallback(boolean isLike, PostExecute postListener) {
      super(parentActivity);
      this.isLike = isLike;
      this.postListener = postListener;
    }

    @Override
    public void onAuthenticationCancelled() {
      // Do nothing.
    }

    @Override
    public void onAuthenticationFailed(Exception cause) {
      parentActivity.showAuthenticationError(this);
    }

    @Override
    public void onAuthenticationSucceeded(
        UserCredentials userCredentials, UserProfile userProfile) {
      // Retries with the same arguments; the credential and profile checks in asyncRateVideo run
      // again.
      asyncRateVideo(isLike, postListener);
    }
  }
}
