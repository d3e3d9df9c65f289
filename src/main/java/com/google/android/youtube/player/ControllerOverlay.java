/*
 * Draws a playback overlay on top of the YouTubePlayer: a timeline with buffered and played bars,
 * a draggable scrubber and time labels, plus an HQ button and a row of like, dislike, share and
 * flag buttons. After install(), the player's messages arrive in handleMessage, which stores time
 * and buffer progress and shows or hides the controls. onTouchEvent sends taps and flings to a
 * GestureDetector, and handles scrubbing and two-finger pinches itself; the results go out to the
 * player, to Listener and to PlayerControlsListener. Visibility follows a cycle: show() cancels
 * any pending fade, maybeStartHiding() starts hideAnimation, and its end calls hide(). Because
 * draw() skips everything while hidden, the timeline disappears along with the buttons.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.youtube.ui.HeaderHelper;
import com.google.android.ytremote.R;
import com.google.android.ytremote.logic.AuthenticatedUserService;
import com.google.android.ytremote.logic.FeedbackService;
import com.google.android.ytremote.logic.PlayerControlsListener;
import com.google.android.ytremote.util.Preconditions;

import java.util.Formatter;
import java.util.Locale;

/**
 * A control overlay for the {@link YouTubePlayer}, with a timeline, scrubber, HQ and feedback
 * buttons, and gestures for zooming and navigation.
 */
public class ControllerOverlay extends ViewGroup implements Handler.Callback, View.OnClickListener,
    Animation.AnimationListener {
  /**
   * A listener that can be hooked up to get callbacks when certain events happen in the
   * {@code ControllerOverlay}.
   */
  public interface Listener {
    /**
     * Called when the HQ button is tapped.
     */
    void onHq();

    /**
     * Called when the user pinches to zoom in the view.
     */
    void onZoomIn();

    /**
     * Called when the user pinches to zoom out the view.
     */
    void onZoomOut();
  }

  /*
   * Debug constants.
   */
  private static final String LOG_TAG = ControllerOverlay.class.getCanonicalName();

  /*
   * Touch gesture constants.
   */
  private static final int SWIPE_MIN_DISTANCE = 120;
  /**
   * Vertical flings are checked against half of this value and half of SWIPE_MIN_DISTANCE.
   */
  private static final int SWIPE_THRESHOLD_VELOCITY = 200;
  // Tangents used to detect left/right swipes.
  private static final double MAX_TANGENT_FOR_X_AXIS_MOVEMENT = 0.6;
  // Tangents used to detect bottom/up swipes.
  private static final double MIN_TANGENT_FOR_Y_AXIS_MOVEMENT = 1.2;

  /*
   * Timeline and scrubber.
   */
  private final Rect fullBar;
  /**
   * Track between the two time labels; the scrubber is clamped to it and scrub times are measured
   * along it.
   */
  private final Rect timeBar;
  private final Rect bufferedBar;
  private final Rect playedBar;
  private final Paint bgPaint;
  private final Paint fgPaint;
  private final Paint timePaint;
  private final Rect timeBounds;
  /**
   * Shared buffer behind formatter; stringForTime empties it before each format.
   */
  private final StringBuilder stringBuilder;
  private final Formatter formatter;
  private final Bitmap scrubber;
  /**
   * Playback position in milliseconds, set by message 5 and overwritten while scrubbing.
   */
  private long currentTime;
  /**
   * Buffered share of the video on a 0 to 100 scale, used directly as a percentage in update().
   */
  private int bufferedPercent;
  private long totalTime;
  private int scrubberLeft;
  private int scrubberTop;
  /**
   * Offset from the scrubber's left edge to the finger at ACTION_DOWN, so dragging does not make
   * the bitmap jump under the finger.
   */
  private int scrubberCorrection;
  private boolean scrubbing;

  /*
   * Playback controls.
   */
  private final YouTubePlayer player;
  private ImageButton likeButton;
  private ImageButton dislikeButton;
  private View feedbackControlsView;
  private Listener controlListener;
  private ImageView hqButton;
  private final PlayerControlsListener playerControlsListener;
  private final int controlsLeftPadding;
  private final int controlsTopPadding;

  /*
   * State.
   */
  private boolean hasFeedbackButtons;
  /**
   * True after hide(); draw() then paints nothing, and the next single tap calls show() instead of
   * toggling playback.
   */
  private boolean hidden;
  private boolean ended;
  /**
   * Minimal mode draws only a thin bar with no scrubber or labels, disables scrubbing and never
   * auto-hides.
   */
  private boolean minimal;
  private boolean isFullscreen;

  /*
   * Animation.
   */
  private Animation hideAnimation;

  /*
   * Gesture detector.
   */
  private GestureDetector mGestureDetector;
  //A pinch-zoom is performed if the distance between both fingers changes more than this amount.
  private final double minPinchDelta;
  //The distance between both fingers when the first of 2 pointers is down.
  private double startPinchDistance = -1;
  // The distance between both fingers performed during the last move action.
  private double lastPinchDelta;

  /**
   * Feedback buttons exist only if the inflated layout contains R.id.header_buttons; otherwise
   * likeButton and dislikeButton stay null and hasFeedbackButtons guards their setters.
   */
  public ControllerOverlay(final Activity parentActivity, YouTubePlayer player,
      AuthenticatedUserService authenticatedUserService, final Listener listener,
      PlayerControlsListener playerControlsListner,
      FeedbackService feedbackServiceListener) {
    super(parentActivity);
    this.player = Preconditions.checkNotNull(player, "player cannot be null");
    playerControlsListener = playerControlsListner;
    this.controlListener = listener;


    fullBar = new Rect();
    timeBar = new Rect();
    bufferedBar = new Rect();
    playedBar = new Rect();

    bgPaint = new Paint();
    bgPaint.setColor(0x33ffffff);

    fgPaint = new Paint();
    fgPaint.setColor(0x44ff0000);

    timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    timePaint.setColor(0xffffffff);
    timePaint.setTypeface(Typeface.DEFAULT_BOLD);
    timePaint.setTextSize(20);
    timePaint.setTextAlign(Paint.Align.CENTER);
    timeBounds = new Rect();

    stringBuilder = new StringBuilder();
    formatter = new Formatter(stringBuilder, Locale.getDefault());

    Resources resources = getResources();
    scrubber = BitmapFactory.decodeResource(resources, R.drawable.player_scrubber);

    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    hqButton = new ImageView(parentActivity);
    hqButton.setImageResource(R.drawable.player_hq_drawable);
    hqButton.setFocusable(true);
    hqButton.setClickable(true);
    hqButton.setSelected(true);
    hqButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onHq();
      }
    });
    addView(hqButton, layoutParams);

    // Feedback buttons (like/dislike/share/flag).
    feedbackControlsView = LayoutInflater.from(parentActivity).inflate(
        R.layout.player_feedback_controls, this, false);
    ViewGroup headerButtons = (ViewGroup) feedbackControlsView.findViewById(R.id.header_buttons);
    if (headerButtons != null) {
      hasFeedbackButtons = true;
      HeaderHelper controlsHelper =
          new HeaderHelper(parentActivity, headerButtons, (int) resources
              .getDimension(R.dimen.like_button_width), (int) resources
              .getDimension(R.dimen.landscape_controls_height));
      addFeedbackControls(controlsHelper, feedbackServiceListener);
    } else {
      hasFeedbackButtons = false;
    }
    addView(feedbackControlsView, layoutParams);
    controlsLeftPadding =
        resources.getDimensionPixelSize(R.dimen.feedback_controls_left_padding);
    controlsTopPadding =
        resources.getDimensionPixelSize(R.dimen.feedback_controls_top_padding);
    minPinchDelta =
        resources.getDimensionPixelOffset(R.dimen.min_delta_distance_to_pinch);

    hideAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.player_out);
    hideAnimation.setAnimationListener(this);

    mGestureDetector = new GestureDetector(parentActivity, new VideoGestureListener());
    // A ViewGroup skips its own drawing by default, so without this the draw() override would not
    // paint the timeline.
    setWillNotDraw(false);
  }

  @Override
  public void draw(Canvas canvas) {
    // super.draw also draws the child buttons, so while hidden they are not painted either.
    if (!hidden) {
      super.draw(canvas);

      // Timeline.
      canvas.drawRect(fullBar, bgPaint);
      canvas.drawRect(timeBar, bgPaint);
      canvas.drawRect(bufferedBar, fgPaint);
      canvas.drawRect(playedBar, fgPaint);

      if (!minimal) {
        canvas.drawBitmap(scrubber, scrubberLeft, scrubberTop, null);
        // Current time is centred in the left label slot and total time in the right one, both 2
        // px above the bottom of the bar.
        canvas.drawText(stringForTime(currentTime),
            timeBounds.width() / 2, fullBar.bottom - 2, timePaint);
        canvas.drawText(stringForTime(totalTime),
            fullBar.right - timeBounds.width() / 2, fullBar.bottom - 2, timePaint);
      }
    }
  }

  // From Callback.
  @Override
  public boolean handleMessage(Message msg) {
    // Unhandled messages return false, which lets the Handler fall through to its own
    // handleMessage.
    boolean handled = true;
    switch (msg.what) {
      // Messages 4, 8 and 9 mark playback as ended, so show() keeps the HQ and feedback buttons
      // invisible and no fade is started.
      case 4:
      case 8:
      case 9:
        ended = true;
        show();
        break;
      case 2:
        ended = false;
        show();
        maybeStartHiding();
        break;
      // Message 5 carries current time in arg1, buffered percent in arg2 and total time as an
      // Integer in obj; update() then recomputes the bar ends from them.
      case 5:
        currentTime = msg.arg1;
        bufferedPercent = msg.arg2;
        totalTime = ((Integer) msg.obj).intValue();
        update();
        invalidate();
        break;
      default:
        handled = false;
        break;
    }
    return handled;
  }

  public void install() {
    // Fills the player's whole area so every touch on the video reaches onTouchEvent.
    player.addView(this, new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    // The Handler is bound to the calling thread's Looper, so player messages are processed on
    // that thread.
    player.addListener(new Handler(this));
  }

  // From Animation.AnimationListener.
  @Override
  public void onAnimationEnd(Animation animation) {
    hide();
  }

  // From Animation.AnimationListener;
  @Override
  public void onAnimationRepeat(Animation animation) {
  }

  // From Animation.AnimationListener;
  @Override
  public void onAnimationStart(Animation animation) {
  }

  // From OnClickListener.
  @Override
  public void onClick(View v) {
    if (playerControlsListener != null) {
    }
  }

  // From View.
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The detector is skipped while a pinch or a scrub is in progress, so neither can also fire a
    // tap or a fling.
    if ((startPinchDistance == -1) && !scrubbing) {
      // Prevent any pinch-zoom action from triggering scrubbing or any other gesture.
      mGestureDetector.onTouchEvent(event);
    }
    int x = (int) event.getX();
    int y = (int) event.getY();
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // Touching the overlay stops a running fade; ACTION_UP starts it again through
        // maybeStartHiding.
        cancelHiding();
        if (!minimal) {
          if (inScrubber(x, y)) {
            scrubbing = true;
            scrubberCorrection = (x - scrubberLeft);
          }
        }
        break;
      case MotionEvent.ACTION_MOVE:
        // A pinch begins on the first two-finger move and cancels any scrub. A non-positive
        // minPinchDelta turns pinch handling off entirely.
        if (event.getPointerCount() == 2 && minPinchDelta > 0) {
          if (startPinchDistance == -1) {
            scrubbing = false;
            startPinchDistance = getPinchDistance(event);
            lastPinchDelta = 0;
          } else {
            lastPinchDelta = getPinchDistance(event) - startPinchDistance;
          }
        } else if (scrubbing) {
          scrubberLeft = x - scrubberCorrection;
          clampScrubber();
          currentTime = getScrubberTime();
          invalidate();
        }
        break;
      case MotionEvent.ACTION_UP:
        // Zoom fires only in the direction that changes the mode. For example, with minPinchDelta
        // 50, fingers spreading by 80 px zoom in when not fullscreen, and closing by 80 px zoom
        // out when fullscreen.
        if (startPinchDistance > 0) {
          if (isFullscreen && (lastPinchDelta < -minPinchDelta)) {
            controlListener.onZoomOut();
          } else if (!isFullscreen && (lastPinchDelta > minPinchDelta)) {
            controlListener.onZoomIn();
          }
          startPinchDistance = -1;
        }
        if (scrubbing) {
          // The seek is sent once, on release; during the drag only the drawn position changes.
          player.seekTo((int) getScrubberTime());
          player.playVideo();
          scrubbing = false;
        }
        maybeStartHiding();
        break;
      default:
        break;
    }
    // Every event is consumed so that the overlay keeps receiving the rest of the gesture.
    return true;
  }

  public void setDislikeSelected(boolean selected) {
    if (hasFeedbackButtons) {
      dislikeButton.setSelected(selected);
    }
  }

  public void setFullscreen(boolean fullscreenMode) {
    isFullscreen = fullscreenMode;
  }

  public void setHQ(boolean selected) {
    hqButton.setSelected(selected);
  }

  public void setLikeSelected(boolean selected) {
    if (hasFeedbackButtons) {
      likeButton.setSelected(selected);
    }
  }

  public void setMinimal(boolean minimal) {
    this.minimal = minimal;
    // Calls onLayout with changed set to true so the bar geometry is rebuilt for the new mode even
    // when the bounds are unchanged.
    onLayout(true, getLeft(), getTop(), getRight(), getBottom());
    show();
    maybeStartHiding();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Bar geometry is recomputed when the bounds change or when setMinimal is called.
    if (changed) {
      // Measured sizes are valid because onMeasure has already measured this view and its
      // children.
      int w = getMeasuredWidth();
      int h = getMeasuredHeight();
      if (minimal) {
        // In minimal mode the bar is the bottom 1/32 of the height, e.g. 10 px for a height of
        // 320, and has no label slots.
        fullBar.set(0, h - h / 32, w, h);
        timeBar.set(fullBar);
      } else {
        // Measuring the widest expected label, "0:00:00", gives the width of both label slots; 4
        // px is added to the height as room below the text.
        timePaint.getTextBounds("0:00:00", 0, 7, timeBounds);
        timeBounds.bottom += 4;
        fullBar.set(0, h - timeBounds.height(), w, h);
        // Leaves a label slot of timeBounds.right pixels at each end of the bar.
        timeBar.set(timeBounds.right, h - timeBounds.height(), w - timeBounds.right,
            h);
      }
      scrubberTop = fullBar.bottom - scrubber.getHeight();

      // Layout HQ and feedback buttons.
      int br = r;
      // HQ button is placed against the right edge at the top; the feedback row is placed at the
      // top left, offset by the padding dimensions.
      int bl = br - hqButton.getMeasuredWidth();
      int bt = t;
      int bb = bt + hqButton.getMeasuredHeight();
      hqButton.layout(bl, bt, br, bb);
      bl = l + controlsLeftPadding;
      bt = t + controlsTopPadding;
      feedbackControlsView.layout(bl, bt,
          bl + feedbackControlsView.getMeasuredWidth(),
          bt + feedbackControlsView.getMeasuredHeight());

      update();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Children must be measured here, because onLayout places them using their measured sizes.
    measureChildren(widthMeasureSpec, heightMeasureSpec);
  }

  private void addFeedbackControls(HeaderHelper helper,
      final FeedbackService listener) {
    likeButton =
        helper.addImageButton(R.drawable.landscape_like_drawable, HeaderHelper.DividerType.NONE);
    dislikeButton =
        helper.addImageButton(R.drawable.landscape_dislike_drawable, HeaderHelper.DividerType.LEFT);
    ImageButton shareButton =
        helper.addImageButton(R.drawable.landscape_share_drawable, HeaderHelper.DividerType.LEFT);
    ImageButton flagButton =
        helper.addImageButton(R.drawable.landscape_flag_drawable, HeaderHelper.DividerType.LEFT);

    likeButton.setOnClickListener(new LikeDislikeOnClickListener(listener, true));
    dislikeButton.setOnClickListener(new LikeDislikeOnClickListener(listener, false));
    flagButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.asyncFlagVideo();
        maybeStartHiding();
      }
    });
    shareButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.shareVideo();
        maybeStartHiding();
      }
    });
  }

  /**
   * Clearing the view's animation means hideAnimation will not reach onAnimationEnd, so hide() is
   * not called.
   */
  private void cancelHiding() {
    // This will cancel the animation, if any.
    setAnimation(null);
  }

  private void clampScrubber() {
    int half = scrubber.getWidth() / 2;
    // Bounds keep the scrubber's centre inside timeBar, because getScrubberTime reads the time at
    // the bitmap's centre.
    int minX = timeBar.left - half;
    int maxX = timeBar.right - half;
    scrubberLeft = Math.min(maxX, Math.max(minX, scrubberLeft));
  }

  private double getPinchDistance(MotionEvent event) {
    double x = (double) event.getX(0) - event.getX(1);
    double y = (double) event.getY(0) - event.getY(1);
    return Math.sqrt(x * x + y * y);
  }

  /**
   * Maps the scrubber's centre to a time. For example, with timeBar.left 100, width 400, a 20 px
   * scrubber at scrubberLeft 290 and totalTime 60000, the centre is at 300 and the time is 200 *
   * 60000 / 400 = 30000.
   */
  private long getScrubberTime() {
    return (scrubberLeft + scrubber.getWidth() / 2 - timeBar.left) * totalTime /
        timeBar.width();
  }

  private void hide() {
    hqButton.setVisibility(View.INVISIBLE);
    feedbackControlsView.setVisibility(View.INVISIBLE);
    hidden = true;
    invalidate();
  }

  /**
   * Bounds are exclusive, so a touch exactly on the bitmap's edge does not start a scrub.
   */
  private boolean inScrubber(float x, float y) {
    int right = scrubberLeft + scrubber.getWidth();
    int bottom = scrubberTop + scrubber.getHeight();
    return scrubberLeft < x && x < right && scrubberTop < y && y < bottom;
  }

  /**
   * Controls fade away after hideAnimation, and hide() runs only once that animation has finished.
   */
  private void maybeStartHiding() {
    if (!minimal) {
      startAnimation(hideAnimation);
    }
  }

  /**
   * Pressing the rating that is already selected does nothing. Otherwise the buttons are updated
   * at once, before the server replies, and both are cleared if the request fails.
   */
  private void rateVideo(FeedbackService feedbackServiceListener, boolean rateUp) {
    if ((rateUp && likeButton.isSelected())
        || (!rateUp && dislikeButton.isSelected())) {
      return;
    }
    likeButton.setSelected(rateUp);
    dislikeButton.setSelected(!rateUp);
    feedbackServiceListener.asyncRateVideo(rateUp, new FeedbackService.PostExecute() {
      @Override
      public void onFailure() {
        likeButton.setSelected(false);
        dislikeButton.setSelected(false);
      }

      @Override
      public void onSuccess() {
      }
    });
    maybeStartHiding();
  }

  private void show() {
    // Buttons are shown only in full mode before playback ends, but the timeline is drawn again in
    // any case because hidden is cleared.
    boolean enabled = !minimal && !ended;
    int visibility = enabled ? View.VISIBLE : View.INVISIBLE;
    hqButton.setVisibility(visibility);
    feedbackControlsView.setVisibility(visibility);
    cancelHiding();
    hidden = false;
    invalidate();
  }

  /**
   * Returns H:MM:SS once the time reaches an hour, otherwise MM:SS. For example, 3725000 ms gives
   * "1:02:05" and 65000 ms gives "01:05".
   */
  private String stringForTime(long ms) {
    long totalSeconds = ms / 1000;
    int seconds = (int) (totalSeconds % 60);
    int minutes = (int) ((totalSeconds / 60) % 60);
    long hours = totalSeconds / 3600;

    // Formatter appends to stringBuilder, so it must be emptied first or earlier labels would
    // accumulate.
    stringBuilder.delete(0, stringBuilder.length());
    return (hours > 0)
        ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        : formatter.format("%02d:%02d", minutes, seconds).toString();
  }

  private void update() {
    // These compute the right edge of the play bar.
    bufferedBar.set(timeBar);
    playedBar.set(timeBar);
    if (totalTime > 0) {
      bufferedBar.right = bufferedBar.left + timeBar.width() * bufferedPercent / 100;
      // currentTime is a long, so the product is computed in long arithmetic before the division.
      playedBar.right = (int) (playedBar.left + timeBar.width() * currentTime / totalTime);
    } else {
      bufferedBar.right = timeBar.left;
      playedBar.right = timeBar.left;
    }
    // While dragging, the finger position sets the scrubber, so it is not snapped back to the
    // played position.
    if (!scrubbing) {
      scrubberLeft = playedBar.right - scrubber.getWidth() / 2;
    }
  }

  /**
   * @see GestureDetector SimpleOnGestureListener
   */
  private class VideoGestureListener implements GestureDetector.OnGestureListener {
    @Override
    public boolean onDown(MotionEvent e) {
      return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      // The detector may pass a null start event, so such flings are ignored.
      if (e1 == null || e2 == null) {
        return false;
      }

      float verticalSwipe = e1.getY() - e2.getY();
      float horizontalSwipe = e1.getX() - e2.getX();
      // Ratio of vertical to horizontal travel. A perfectly vertical fling divides by zero and
      // gives infinity, which counts as vertical; 0/0 gives NaN, which fails both tests.
      double flingTangent = Math.abs(verticalSwipe / horizontalSwipe);

      if (flingTangent < MAX_TANGENT_FOR_X_AXIS_MOVEMENT
          && Math.abs(horizontalSwipe) > SWIPE_MIN_DISTANCE
          && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
        // A positive value means the finger moved left, which triggers onNext; moving right
        // triggers onPrevious.
        if (horizontalSwipe > 0) {
          playerControlsListener.onNext();
        } else {
          playerControlsListener.onPrevious();
        }
        player.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
      } else if (flingTangent > MIN_TANGENT_FOR_Y_AXIS_MOVEMENT
          && verticalSwipe > SWIPE_MIN_DISTANCE / 2
          && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY / 2) {
        playerControlsListener.onSendVideo();
        player.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
      }
      return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
      // Do nothing.
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
      // Do nothing.
    }

    /**
     * A tap on hidden controls only brings them back; once playback has ended, taps do not toggle
     * playback.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      if (hidden) {
        show();
      } else {
        if (!ended) {
          playerControlsListener.onTogglePlayPause();
        }
      }
      return true;
    }
  }

  /**
   * Binds a rating direction to one of the two buttons so that both can share rateVideo.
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
