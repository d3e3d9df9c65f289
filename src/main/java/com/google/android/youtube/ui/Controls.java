/*
 * Builds and drives a player control bar with a main row (previous, play/pause, next and a
 * scrubber toggle) and an extra row holding the scrubber plus like, dislike, share and flag
 * buttons. The constructor finds the views in the activity layout, fills both rows through
 * HeaderHelper and wires clicks to the PlayerControlsListener and FeedbackService. The expanded,
 * alwaysShowExtra and showPlayerControls flags together decide which rows are shown and which
 * background the main row uses. expand and collapse move the scrubber in and out of its layout and
 * notify the ScrubberToggleListener. When the layout has no scrubber toggle, the extra row is
 * treated as permanent and collapse does nothing.
 */
package com.google.android.youtube.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.ytremote.BaseActivity;
import com.google.android.ytremote.R;
import com.google.android.ytremote.YtRemoteApplication;
import com.google.android.ytremote.logic.FeedbackService;
import com.google.android.ytremote.logic.PlayerControlsListener;

/**
 * Controls for the player.
 */
public class Controls {

  private static final String LOG_TAG = Controls.class.getCanonicalName();

  private final RelativeLayout scrubberLayout;
  private final View mainControlsView;
  private final View extraControlsView;
  /**
   * True between an effective expand() and the next effective collapse(); both methods check it,
   * so repeated calls change nothing.
   */
  private boolean expanded;

  /**
   * Set once in addScrubber: true when the layout has no scrubber_toggle button, in which case
   * scrubberToggle stays null.
   */
  private boolean alwaysShowExtra;

  private Scrubber scrubber;
  /**
   * Starts true to match the pause icon the play/pause button is created with; setPlayingState
   * keeps flag and icon in step.
   */
  private boolean playing = true;

  private final Resources resources;

  private ImageButton scrubberToggle;

  private ImageButton likeButton;
  private ImageButton dislikeButton;
  private ImageView playPauseButton;
  private HeaderHelper mainControlsHelper;
  private HeaderHelper extraControlsHelper;

  private final ScrubberToggleListener scrubberToggleListener;

  /**
   * Last value passed to showPlayerControls, compared there so a repeated call with the same value
   * does nothing.
   */
  private boolean showPlayerControls;

  public Controls(BaseActivity activity, PlayerControlsListener playerControlsListener,
      FeedbackService feedbackService, ScrubberToggleListener scrubberToggleListener) {
    YtRemoteApplication application = (YtRemoteApplication) activity.getApplication();

    this.scrubberToggleListener = scrubberToggleListener;
    this.resources = activity.getApplicationContext().getResources();
    mainControlsView = activity.findViewById(R.id.player_controls);
    extraControlsView = activity.findViewById(R.id.extra_controls);
    // Container the scrubber is installed into on expand and emptied from on collapse.
    scrubberLayout = (RelativeLayout) activity.findViewById(R.id.scrubber);
    expanded = false;

    mainControlsView.setBackgroundResource(R.drawable.leanback_control_background_unexpanded);
    extraControlsView.setVisibility(View.GONE);

    // Clicking the extra controls area outside of the feedback controls collapses it.
    extraControlsView.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        collapse();
      }
    });

    // Consume clicks on the feedback controls so they do not collapse the extra controls.
    View feedbackControlsView = extraControlsView.findViewById(R.id.feedback_controls);
    feedbackControlsView.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // Do nothing
      }
    });

    // Main-row buttons use control_button_width and extra-row buttons use like_button_width, both
    // with wrap-content height.
    mainControlsHelper =
        new HeaderHelper(activity, (ViewGroup) mainControlsView.findViewById(R.id.header_buttons),
            (int) resources.getDimension(R.dimen.control_button_width), ViewGroup.LayoutParams.WRAP_CONTENT);
    extraControlsHelper =
        new HeaderHelper(activity, (ViewGroup) extraControlsView.findViewById(R.id.header_buttons),
            (int) resources.getDimension(R.dimen.like_button_width), ViewGroup.LayoutParams.WRAP_CONTENT);
    showPlayerControls = true;

    addPlayerControls(mainControlsHelper, playerControlsListener);
    // addScrubber must run before expand, collapse or the time setters, since it creates scrubber
    // and looks up scrubberToggle, which those methods dereference.
    addScrubber(activity, mainControlsView, playerControlsListener);
    addFeedbackControls(extraControlsHelper, feedbackService);
  }

  /**
   * Hides the extra controls.
   */
  public void collapse() {
    // Do nothing if already collapsed.
    if (!expanded || alwaysShowExtra) {
      // With alwaysShowExtra set the extra row can never be collapsed, which also keeps this
      // method from touching the null scrubberToggle.
      return;
    }
    // Undoes expand(): notify the listener, restore the 'more' icon, hide the scrubber and detach
    // it, then restore the collapsed background and hide the extra row.
    scrubberToggleListener.onHide();
    scrubberToggle.setImageResource(R.drawable.more_drawable);
    scrubber.hide();
    scrubberLayout.removeAllViews();
    mainControlsView.setBackgroundResource(R.drawable.leanback_control_background_unexpanded);
    extraControlsView.setVisibility(View.GONE);
    expanded = false;
  }

  /**
   * Shows the extra controls.
   */
  public void expand() {
    // Do nothing if already expanded.
    if (expanded) {
      return;
    }
    scrubberToggleListener.onShow();
    // scrubberToggle is null when alwaysShowExtra is set, so the icon is switched only when a
    // toggle exists.
    if (!alwaysShowExtra) {
      scrubberToggle.setImageResource(R.drawable.less_drawable);
    }
    // The scrubber is installed again on each expand because collapse removes every view from
    // scrubberLayout.
    scrubber.install(scrubberLayout);
    scrubber.show();
    mainControlsView.setBackgroundResource(R.drawable.leanback_control_background_expanded_top);
    extraControlsView.setVisibility(View.VISIBLE);
    expanded = true;
  }

  public boolean isAlwaysShowExtra() {
    return alwaysShowExtra;
  }

  /**
   * Returns whether the control is currently expanded.
   */
  public boolean isExpanded() {
    return expanded;
  }

  public boolean isPlaying() {
    return playing;
  }

  /**
   * Sets the current time for the playing video.
   * 
   * @param time the current time for the playing video.
   */
  public void setCurrentTime(int time) {
    scrubber.setCurrentTime(time);
    // The time is stored even while the scrubber is hidden, but it is redrawn only while shown.
    if (!scrubber.isHidden()) {
      scrubber.refresh();
    }
  }

  public void setDislikeSelected(boolean selected) {
	  dislikeButton.setSelected(selected);
  }

  public void setLikeSelected(boolean selected) {
    likeButton.setSelected(selected);
  }

  /**
   * Sets whether the video is playing or not. The play/pause button will reflect the new state
   * after this operation.
   * 
   * @param playing if <code>true</code> then the state will be the playing state and vice versa
   */
  public void setPlayingState(boolean playing) {
    this.playing = playing;
    // Playing shows the pause drawable and paused shows the play drawable, matching the initial
    // state of playing = true with a pause icon.
    if (playing) {
      playPauseButton.setImageResource(R.drawable.pause_drawable);
    } else {
      playPauseButton.setImageResource(R.drawable.play_drawable);
    }
  }

  /**
   * Sets the duration of the video.
   * 
   * @param duration the duration of the video.
   */
  public void setVideoDuration(int duration) {
    scrubber.setTotalTime(duration);
    if (!scrubber.isHidden()) {
      scrubber.refresh();
    }
  }

  /**
   * Sets the visibility of the controls. The extra controls are shown only when the controls are
   * visible and either expanded or always showing the extra controls.
   * 
   * @param visibility either {@link View#VISIBLE} or {@link View#GONE}
   */
  public void setVisibility(int visibility) {
    mainControlsView.setVisibility(visibility);
    // Cases: GONE always hides the extra row; VISIBLE with neither expanded nor alwaysShowExtra
    // also hides it; VISIBLE with either flag set shows it with the expanded background.
    if (visibility != View.VISIBLE || (!expanded && !alwaysShowExtra)) {
      mainControlsView.setBackgroundResource(R.drawable.leanback_control_background_unexpanded);
      extraControlsView.setVisibility(View.GONE);
    } else {
      mainControlsView.setBackgroundResource(R.drawable.leanback_control_background_expanded_top);
      extraControlsView.setVisibility(View.VISIBLE);
      // With alwaysShowExtra set, expand() installs the scrubber if expanded is still false; if
      // already expanded it returns at once.
      if (alwaysShowExtra) {
        expand();
      }
    }
  }

  public void showPlayerControls(boolean showPlayerControls) {
    // Acts only when the requested value differs from the stored one.
    if (this.showPlayerControls != showPlayerControls) {
      if (showPlayerControls) {
        mainControlsView.setVisibility(View.VISIBLE);
        mainControlsView.setBackgroundResource(R.drawable.leanback_control_background_unexpanded);
        extraControlsView.setVisibility(View.GONE);
        // With a toggle present, collapse the extra row and reset the toggle to its visible 'more'
        // icon; the explicit icon reset covers the case where collapse returned early because
        // nothing was expanded.
        if (!alwaysShowExtra) {
          collapse();
          scrubberToggle.setImageResource(R.drawable.more_drawable);
          scrubberToggle.setVisibility(View.VISIBLE);
        }
      } else {
        mainControlsView.setVisibility(View.GONE);
        extraControlsView.setVisibility(View.GONE);
      }
      this.showPlayerControls = showPlayerControls;
    }
  }

  private void addFeedbackControls(HeaderHelper helper, final FeedbackService listener) {
	// Like gets no divider and dislike, share and flag each get one on their left, giving like |
	// dislike | share | flag.
	likeButton = helper.addImageButton(R.drawable.like_drawable, HeaderHelper.DividerType.NONE);
    dislikeButton =
        helper.addImageButton(R.drawable.dislike_drawable, HeaderHelper.DividerType.LEFT);
    ImageButton shareButton = helper.addImageButton(R.drawable.share_drawable, HeaderHelper.DividerType.LEFT);
    ImageButton flagVideoButton =
        helper.addImageButton(R.drawable.flag_drawable, HeaderHelper.DividerType.LEFT);

    // Like and dislike both go through rateVideo, which updates the selection of both buttons
    // together.
    likeButton.setOnClickListener(new LikeDislikeOnClickListener(listener, true));
    dislikeButton.setOnClickListener(new LikeDislikeOnClickListener(listener, false));
    flagVideoButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        listener.asyncFlagVideo();
      }
    });

    shareButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.shareVideo();
      }
    });
  }

  private void addPlayerControls(HeaderHelper helper, final PlayerControlsListener listener) {
    ImageButton previousButton = helper.addImageButton(R.drawable.prev_drawable, HeaderHelper.DividerType.NONE);
    // Starts with the pause drawable, consistent with playing starting as true.
    playPauseButton = helper.addImageButton(R.drawable.pause_drawable, HeaderHelper.DividerType.NONE);
    ImageButton nextButton = helper.addImageButton(R.drawable.next_drawable, HeaderHelper.DividerType.NONE);

    nextButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        listener.onNext();
      }
    });

    previousButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        listener.onPrevious();
      }
    });

    playPauseButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        listener.onTogglePlayPause();
      }
    });
  }

  private void addScrubber(Activity activity, View rootView, PlayerControlsListener listener) {
    scrubber = new Scrubber(activity, listener);

    scrubberToggle = (ImageButton) rootView.findViewById(R.id.scrubber_toggle);
    // A layout without scrubber_toggle makes the extra row permanent: alwaysShowExtra is set and
    // no toggle click listener is installed.
    if (scrubberToggle == null) {
      alwaysShowExtra = true;
    } else {
      alwaysShowExtra = false;
      scrubberToggle.setBackgroundDrawable(null);
      scrubberToggle.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          // Each tap flips between expanded and collapsed.
          if (!expanded) {
            expand();
          } else {
            collapse();
          }
        }
      });
    }
  }
  
  private void rateVideo(final FeedbackService feedbackService,
      boolean valueToSet) {
    // Tapping a rating that is already selected returns here, so a second like tap neither clears
    // nor resends it.
    if ((valueToSet && likeButton.isSelected())
        || (!valueToSet && dislikeButton.isSelected())) {
      // This value is already set. Nothing to do.
      return;
    }
	// Selection changes before the request finishes, so like and dislike are never both selected;
	// for example, liking a disliked video selects like and clears dislike, and a failure then
	// leaves neither selected rather than restoring dislike.
	likeButton.setSelected(valueToSet);
    dislikeButton.setSelected(!valueToSet);
    feedbackService.asyncRateVideo(valueToSet,
        new FeedbackService.PostExecute() {
          @Override
          public void onFailure() {
        	likeButton.setSelected(false);
            dislikeButton.setSelected(false);
          }

          @Override
          public void onSuccess() {
          }
        });
  }

  /**
   * expand calls onShow and an effective collapse calls onHide, each before the views change.
   */
  public interface ScrubberToggleListener {
    void onHide();

    void onShow();
  }
  
  /**
   * Binds one FeedbackService and a fixed rating to a button: isLike true rates as a like, false
   * as a dislike.
   */
  private final class LikeDislikeOnClickListener implements OnClickListener {
    private final FeedbackService listener;
    private final boolean isLike;

    private LikeDislikeOnClickListener(FeedbackService listener, boolean isLike) {
      this.listener = listener;
      this.isLike = isLike;
    }

    @Override
    public void onClick(View v) {
      rateVideo(listener, isLike);
    }
  }

}
