/*
 * Drives an activity's now-playing strip: a gallery of the shared playlist, a title line for the
 * selected item and, when the layout has a container for them, like, dislike, share and flag
 * buttons. Play-state and queue broadcasts reach IntentReceiver, which updates the gallery through
 * NowPlayingGalleryAdapter and then calls updateVisibility to fade the strip in or out as the
 * playlist becomes non-empty or empty. displayedVideo remembers the video last snapped to, so
 * repeated play-state broadcasts do nothing. isGalleryVisible remembers whether the strip is
 * shown, so fades run only on a change. The constructor needs the now_playing view already in the
 * activity's layout.
 */
package com.google.android.ytremote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.youtube.auth.UserAuthorizer;
import com.google.android.youtube.ui.HeaderHelper;
import com.google.android.youtube.ui.Toasts;
import com.google.android.ytremote.adapter.NowPlayingGalleryAdapter;
import com.google.android.ytremote.backend.SharedPlaylistContentService;
import com.google.android.ytremote.backend.logic.AsyncLoadService;
import com.google.android.ytremote.backend.logic.ScreenStatusService;
import com.google.android.ytremote.backend.logic.YouTubeService;
import com.google.android.ytremote.intent.Intents;
import com.google.android.ytremote.logic.Analytics;
import com.google.android.ytremote.logic.AuthenticatedUserService;
import com.google.android.ytremote.logic.FeedbackService;
import com.google.android.ytremote.logic.VideoPlayService;
import com.google.android.ytremote.model.PlayState;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;

/**
 * Helper class for the now playing queue.
 */
public class NowPlayingHelper {

  private static final String LOG_TAG = NowPlayingHelper.class.getCanonicalName();

  /**
   * When the activity calling this helper has the home icon.
   */
  public static final int HAS_HOME_ICON = 0x01;

  /**
   * When the activity calling this helper has a topic hint or feedback.
   */
  public static final int HAS_TOPIC_HINT_OR_FEEDBACK = 0x02;

  /**
   * Intent filter for special handling.
   */
  private static IntentFilter intentFilter;

  static {
    // Create the intent filter.
    IntentFilter intentFilter = new IntentFilter();
    // The filter is built once and shared by all instances; NowPlayingControls registers a
    // separate receiver for the play-state actions.
    intentFilter.addAction(Intents.IntentAction.BIG_SCREEN_PLAYLIST_UPDATE.toString());
    intentFilter.addAction(Intents.IntentAction.BIG_SCREEN_PLAY_STATE_UPDATE.toString());
    intentFilter.addAction(Intents.IntentAction.SHARED_PLAYLIST_MODIFIED.toString());
    intentFilter.addAction(Intents.IntentAction.PLAYSTATE_CHANGED.toString());
    intentFilter.addAction(Intents.IntentAction.QUEUE_MODIFIED.toString());
    intentFilter.addAction(Intents.IntentAction.QUEUE_MODIFIED_VIDEO_ADDED.toString());
    intentFilter.addAction(Intents.IntentAction.QUEUE_MODIFIED_VIDEO_REMOVED.toString());
    NowPlayingHelper.intentFilter = intentFilter;
    NowPlayingHelper.intentFilter.setPriority(997);
  }

  /**
   * See {@link Intents.IntentAction}
   */
  private final class IntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        Intents.IntentAction intentAction = Intents.IntentAction.fromIntent(intent);
        switch (intentAction) {
          // A video id extra means the change may concern the playing video. If there is no valid
          // play state, or it plays a different video, the now-playing position is recomputed
          // without animation; otherwise only the gallery contents reload. The validity check
          // comes first so state.getVideo() is never read from an invalid state.
          case SHARED_PLAYLIST_MODIFIED:
            final VideoId currentVideo;
            if (intent.hasExtra(Intents.IntentData.VIDEO_ID.name())) {
              // Here the id arrives as a String and is wrapped in a VideoId; the queue cases below
              // read a VideoId object instead.
              currentVideo =
                  new VideoId(intent.getExtras().getString(Intents.IntentData.VIDEO_ID.name()));
            } else {
              currentVideo = null;
            }
            PlayState state = videoPlayService.getPlayState();
            if (currentVideo != null
                && (!videoPlayService.isValidPlayState(state)
                  || !currentVideo.equals(state.getVideo()))) {
              updateNowPlayingVideo(false);
            } else {
              nowPlayingGalleryAdapter.refreshContent();
            }
            break;
          case BIG_SCREEN_PLAYLIST_UPDATE:
          case BIG_SCREEN_PLAY_STATE_UPDATE:
          case PLAYSTATE_CHANGED:
            // Play-state broadcasts animate the gallery's scroll to the new video.
            updateNowPlayingVideo(true);
            break;
          case QUEUE_MODIFIED:
            nowPlayingGalleryAdapter.refreshContent();
            // A general queue change forces the strip visible; updateVisibility below then
            // reconciles it with the playlist size.
            nowPlayingView.setVisibility(View.VISIBLE);
            break;
          case QUEUE_MODIFIED_VIDEO_ADDED:
            // Without the id extra the addition or removal is ignored, though updateVisibility
            // still runs.
            if (intent.hasExtra(Intents.IntentData.VIDEO_ID.toString())) {
              VideoId videoAdded =
                  (VideoId) intent.getExtras().get(Intents.IntentData.VIDEO_ID.toString());
              onNewVideoAdded(videoAdded);
            }
            break;
          case QUEUE_MODIFIED_VIDEO_REMOVED:
            if (intent.hasExtra(Intents.IntentData.VIDEO_ID.toString())) {
              VideoId removedVideo =
                  (VideoId) intent.getExtras().get(Intents.IntentData.VIDEO_ID.toString());
              onVideoRemoved(removedVideo);
            }
            break;
          default:
        }
        // Runs after every action, including unmatched ones, but is skipped when a handler above
        // throws.
        updateVisibility();
      } catch (Exception e) {
        Log.e(NowPlayingHelper.LOG_TAG, "Error receiving intent: " + intent, e);
      }
    }
  }

  /**
   * Rates the current video as liked or disliked when clicked.
   */
  private final class LikeDislikeOnClickListener implements View.OnClickListener {

    /**
     * The service that sends the rating, and whether this instance belongs to the like (true) or
     * dislike (false) button.
     */
    private final FeedbackService listener;
    private final boolean isLike;

    private LikeDislikeOnClickListener(FeedbackService listener, boolean isLike) {
      this.listener = listener;
      this.isLike = isLike;
    }

    @Override
    public void onClick(View view) {
      rateVideo(listener, isLike);
    }
  }

  private final AuthenticatedUserService authenticatedUserService;
  private final UserAuthorizer userAuthorizer;
  private final VideoPlayService videoPlayService;
  private final AsyncLoadService<VideoId, Video> videoService;
  private final Toasts toasts;
  private final Resources resources;
  private SharedPlaylistContentService sharedPlaylistContentService;
  private ImageButton likeButton;
  private ImageButton dislikeButton;
  private Analytics analytics;

  private final RelativeLayout nowPlayingView;
  private final TextView stationTitleView;
  /**
   * True when the layout has no feedback controls; likeButton and dislikeButton then stay null, so
   * code touching them is either guarded by this flag or reachable only from those buttons.
   */
  private final boolean noFeedbackButtons;

  private final Gallery gallery;
  private final NowPlayingGalleryAdapter nowPlayingGalleryAdapter;
  /**
   * The video last snapped to by updateNowPlayingVideo; null until the first valid play state and
   * after clear().
   */
  private VideoId displayedVideo;

  /**
   * Whether updateVisibility considers the strip shown; reset from the playlist size at
   * construction and in onResume.
   */
  private boolean isGalleryVisible;
  private final IntentReceiver intentReceiver;
  private Animation galleryIn;
  private Animation galleryOut;

  private ScreenStatusService screenStatusService;

  public NowPlayingHelper(final BaseActivity activity, int nowPlayingOptions) {
    final YtRemoteApplication application = ((YtRemoteApplication) activity.getApplication());
    authenticatedUserService = application.getAuthenticatedUserService();
    userAuthorizer = application.getUserAuthorizer();

    videoPlayService = application.getVideoPlayService();
    videoService = application.getVideoService();
    toasts = new Toasts(activity);
    resources = activity.getResources();

    sharedPlaylistContentService = application.getSharedPlaylistContentService();

    nowPlayingView = (RelativeLayout) activity.findViewById(R.id.now_playing);
    stationTitleView = (TextView) nowPlayingView.findViewById(R.id.title);

    // Only the 0x02 bit is tested here: options 0x01 hide the separator and topic hint, while 0x03
    // keep them.
    if ((nowPlayingOptions & HAS_TOPIC_HINT_OR_FEEDBACK) == 0) {
      // Hide the separator and the topic hint.
      nowPlayingView.findViewById(R.id.vertical_separator).setVisibility(View.GONE);
      View dummyTopicHintLayout = nowPlayingView.findViewById(R.id.topic_hint_layout);
      // The topic hint layout may be absent from the layout, so it is checked before hiding.
      if (dummyTopicHintLayout != null) {
        dummyTopicHintLayout.setVisibility(View.GONE);
      }
    }

    analytics = application.getAnalytics();
    YouTubeService youTubeService = application.getCachedYouTubeService();

    final FeedbackService listener;
    ViewGroup feedbackControls = (ViewGroup) nowPlayingView.findViewById(R.id.nowplaying_feedback_controls);

    // Feedback buttons are built only if the layout has a container for them.
    if (feedbackControls != null) {
      noFeedbackButtons = false;
      listener = new AuthenticatingFeedbackService(activity, analytics,
          sharedPlaylistContentService, toasts, videoPlayService,
          youTubeService, authenticatedUserService, userAuthorizer);
      HeaderHelper headerHelper =
          new HeaderHelper(activity, feedbackControls,
              (int) resources.getDimension(R.dimen.like_button_width),
              (int) resources.getDimension(R.dimen.landscape_controls_height));
      addFeedbackControls(headerHelper, listener);
    } else {
      noFeedbackButtons = true;
    }

    gallery = (Gallery) nowPlayingView.findViewById(R.id.now_playing_gallery);

    screenStatusService = application.getScreenStatusService();

    nowPlayingGalleryAdapter = new NowPlayingGalleryAdapter(
        activity,
        application.getSharedPlaylistContentService(),
        videoService,
        videoPlayService,
        screenStatusService,
        analytics,
        gallery);
    gallery.setAdapter(nowPlayingGalleryAdapter);
    gallery.setOnItemClickListener(nowPlayingGalleryAdapter);
    gallery.setOnItemLongClickListener(nowPlayingGalleryAdapter);
    gallery.setOnItemSelectedListener(createOnItemSelectedListener());
    gallery.setAnimationCacheEnabled(false);

    intentReceiver = new IntentReceiver();
    // Starts visible only if the shared playlist already has items, so the first updateVisibility
    // fades only on a change.
    isGalleryVisible = (sharedPlaylistContentService.size() > 0);
    galleryIn = AnimationUtils.loadAnimation(activity, R.anim.gallery_in);
    galleryOut = AnimationUtils.loadAnimation(activity, R.anim.gallery_out);
    // Only the fade-out needs a listener, because the view must be set to GONE once it ends; the
    // fade-in starts after the view is made visible.
    galleryOut.setAnimationListener(createGalleryOutAnimationListener());
  }

  /**
   * Forgets the shown video, so the next updateNowPlayingVideo with a valid state passes its early
   * return even for the same video.
   */
  public void clear() {
    displayedVideo = null;
  }

  public void hide() {
    nowPlayingView.setVisibility(View.GONE);
  }

  public void onPlaylistEnded() {
    nowPlayingGalleryAdapter.notifyDataSetChanged();
  }

  public void onResume() {
    // Visibility is set straight from the playlist size without animation, then the gallery
    // reloads and moves to the playing video without animating the scroll.
    isGalleryVisible = (sharedPlaylistContentService.size() > 0);
    nowPlayingView.setVisibility(isGalleryVisible ? View.VISIBLE : View.GONE);
    nowPlayingGalleryAdapter.refreshContent();
    updateNowPlayingVideo(false);
  }

  public void registerIntentReceiver(Context context) {
    context.registerReceiver(intentReceiver, intentFilter);
  }

  public void setDislikeSelected(boolean isSelected) {
    // No-op when the layout had no feedback buttons.
    if (!noFeedbackButtons) {
      dislikeButton.setSelected(isSelected);
    }
  }

  public void setLikeSelected(boolean isSelected) {
    if (!noFeedbackButtons) {
      likeButton.setSelected(isSelected);
    }
  }

  public void show() {
    nowPlayingView.setVisibility(View.VISIBLE);
  }

  public void unregisterIntentReceiver(Context context) {
    context.unregisterReceiver(intentReceiver);
  }

  private void addFeedbackControls(HeaderHelper headerHelper, FeedbackService listener) {
    likeButton = headerHelper.addImageButton(R.drawable.landscape_like_drawable, HeaderHelper.DividerType.NONE);
    dislikeButton =
        headerHelper.addImageButton(R.drawable.landscape_dislike_drawable, HeaderHelper.DividerType.LEFT);

    ImageButton shareButton = headerHelper.addImageButton(
        R.drawable.landscape_share_drawable, HeaderHelper.DividerType.LEFT);

    ImageButton flagButton = headerHelper.addImageButton(R.drawable.landscape_flag_drawable, HeaderHelper.DividerType.LEFT);

    // Like and dislike share one FeedbackService; flag and share call it directly without touching
    // button state.
    likeButton.setOnClickListener(new LikeDislikeOnClickListener(listener, true));
    dislikeButton.setOnClickListener(new LikeDislikeOnClickListener(listener, false));
    flagButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        listener.asyncFlagVideo();
      }});
    shareButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        listener.shareVideo();
      }});
  }

  /**
   * Creates an AnimationListener for the gallery out animation to hide the view after the animation
   * is finished.
   */
  private Animation.AnimationListener createGalleryOutAnimationListener() {
    return new Animation.AnimationListener() {

      @Override
      public void onAnimationEnd(Animation animation) {
        // An animation does not change the view's visibility, so the view is hidden here once the
        // fade-out finishes.
        nowPlayingView.setVisibility(View.GONE);
        nowPlayingGalleryAdapter.clearAnimation();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
        // ignore
      }

      @Override
      public void onAnimationStart(Animation animation) {
        // ignore
      }
    };
  }

  private AdapterView.OnItemSelectedListener createOnItemSelectedListener() {
    return new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The title falls back to empty text when the position has no item or the video has no
        // title yet.
        Object object = nowPlayingGalleryAdapter.getItem(position);
        if (object != null) {
          Video video = (Video) object;
          if (video.getTitle() != null) {
            stationTitleView.setText(video.getTitle());
            return;
          }
        }
        stationTitleView.setText("");
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapter) {
        stationTitleView.setText("");
      }};
  }

  private void rateVideo(final FeedbackService listener, final boolean isLike) {
    // Clicking the already selected button sends nothing. Otherwise the selection flips before the
    // request so the UI responds at once; e.g. with like selected, tapping dislike selects
    // dislike, clears like and sends a dislike.
    if ((isLike && likeButton.isSelected())
        || (!isLike && dislikeButton.isSelected())) {
      return; // already rated.
    }
    likeButton.setSelected(isLike);
    dislikeButton.setSelected(!isLike);

    listener.asyncRateVideo(isLike, new FeedbackService.PostExecute() {
      @Override
      public void onFailure() {
        // A failed request clears both buttons rather than restoring the previous choice.
        likeButton.setSelected(false);
        dislikeButton.setSelected(false);
      }
      @Override
      public void onSuccess() {
      }});
  }

  private void onNewVideoAdded(VideoId videoAdded) {
    // The new video is marked before the refresh so the adapter knows about it while rebuilding;
    // then the gallery scrolls to it with animation.
    nowPlayingGalleryAdapter.setNewlyAddedVideo(videoAdded);
    nowPlayingGalleryAdapter.refreshContent();
    nowPlayingGalleryAdapter.snapToVideo(videoAdded, true);
  }

  private void onVideoRemoved(VideoId removedVideoId) {
    // The adapter is told which video is leaving and then only notified, without reloading
    // content.
    nowPlayingGalleryAdapter.setRemovedVideo(removedVideoId);
    nowPlayingGalleryAdapter.notifyDataSetChanged();
  }

  private void updateNowPlayingVideo(boolean animateUpdate) {
    // Without a valid play state the gallery loses its now-playing mark, and displayedVideo is
    // left as it was. With one, the method stops early when the video equals displayedVideo, so
    // repeated broadcasts for one video cost nothing.
    PlayState newPlayState = videoPlayService.getPlayState();

    if (!videoPlayService.isValidPlayState(newPlayState)) {
      nowPlayingGalleryAdapter.setNowPlayingVideo(null);
      nowPlayingGalleryAdapter.refreshContent();
    } else {
      VideoId newPlayingVideo = newPlayState.getVideo();
      if (newPlayingVideo.equals(displayedVideo)) {
        return;
      }
      displayedVideo = newPlayingVideo;
      nowPlayingView.setVisibility(View.VISIBLE);
      // The adapter may already mark this video, e.g. after clear(); then it is neither reloaded
      // nor scrolled.
      if (!displayedVideo.equals(nowPlayingGalleryAdapter.getNowPlayingVideo())) {
        nowPlayingGalleryAdapter.setNowPlayingVideo(displayedVideo);
        nowPlayingGalleryAdapter.refreshContent();
        nowPlayingGalleryAdapter.snapToVideo(displayedVideo, animateUpdate);
      }
    }
  }

  /**
   * Updates the visibility of the gallery based on the amount of videos in the queue. If the queue
   * is not empty and the gallery is currently not visible, it fades in the gallery. If the queue is
   * empty and the gallery is visible it fades out the gallery.
   */
  private void updateVisibility() {
    // The now_playing_animation resource chooses between an animated fade and an instant change,
    // in both directions.
    if (sharedPlaylistContentService.size() > 0) {
      if (!isGalleryVisible) {
        nowPlayingView.setVisibility(View.VISIBLE);
        if (nowPlayingView.getResources().getBoolean(R.integer.now_playing_animation)) {
          nowPlayingView.startAnimation(galleryIn);
        } else {
          nowPlayingView.setVisibility(View.VISIBLE);
        }
        isGalleryVisible = true;
      }
    } else if (isGalleryVisible) {
      // The flag drops at once while the view stays visible until galleryOut ends.
      isGalleryVisible = false;
      if (nowPlayingView.getResources().getBoolean(R.integer.now_playing_animation)) {
        nowPlayingView.startAnimation(galleryOut);
      } else {
        nowPlayingView.setVisibility(View.GONE);
      }
    }
  }
}
