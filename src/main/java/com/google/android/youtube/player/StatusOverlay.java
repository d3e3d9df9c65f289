/*
 * Shows one status indicator at a time over the YouTubePlayer: an indeterminate progress bar, a
 * centred error text, or a paused icon near the top-left corner. After install(), player messages
 * reach handleMessage, which picks the indicator; the public show and hide methods can also be
 * called directly. show(View) hides all three indicators and records the one made visible, and
 * onLayout positions only that recorded view.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.ytremote.R;
import com.google.android.ytremote.common.net.NetworkStatus;
import com.google.android.ytremote.util.Preconditions;

/**
 * An overlay used for displaying status in the {@link YouTubePlayer}, for instance: the loading
 * view while the video is buffering, an error view if the video cannot be loaded and a "paused"
 * symbol.
 */
public class StatusOverlay extends FrameLayout implements Handler.Callback {

  private final YouTubePlayer player;
  private final ProgressBar loadingView;
  private final TextView errorView;
  private final ImageView pausedView;
  /**
   * The single indicator onLayout positions; null means nothing is shown.
   */
  private View visibleView;

  public StatusOverlay(Context context, YouTubePlayer player) {
    super(context);
    this.player = Preconditions.checkNotNull(player, "player cannot be null");

    FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

    loadingView = new ProgressBar(context);
    loadingView.setIndeterminate(true);
    addView(loadingView, params);

    errorView = new TextView(context);
    errorView.setGravity(Gravity.CENTER);
    addView(errorView, params);

    pausedView = new ImageView(context);
    pausedView.setImageResource(R.drawable.player_osd_paused);
    addView(pausedView, params);
  }

  // From Handler.Callback.
  @Override
  public boolean handleMessage(Message msg) {
    boolean handled = true;
    switch (msg.what) {
      // Messages 6 and 7 toggle the progress bar, 3 shows the paused icon, and 2 clears every
      // indicator.
      case 6:
        showLoading();
        break;
      case 7:
        hideLoading();
        break;
      case 3:
        show(pausedView);
        break;
      case 9:
        // The error text depends on whether the network is reachable at the moment the message
        // arrives.
        if (!NetworkStatus.isNetworkAvailable(getContext())) {
          showMessage(R.string.no_network);
        } else {
          showMessage(R.string.problem_while_playing);
        }
        break;
      case 2:
        show(null);
        break;
      default:
        handled = false;
        break;
    }
    return handled;
  }

  /**
   * Only hides the progress bar; visibleView keeps pointing at it.
   */
  public void hideLoading() {
    loadingView.setVisibility(GONE);
  }

  public void install() {
    player.addView(this, new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    // The Handler is bound to the calling thread's Looper, so player messages are handled on that
    // thread.
    player.addListener(new Handler(this));
  }

  public void showLoading() {
    show(loadingView);
  }

  public void showMessage(int resourceId) {
    errorView.setText(getContext().getString(resourceId));
    show(errorView);
  }

  public void showMessage(String text) {
    errorView.setText(text);
    show(errorView);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    if (visibleView != null) {
      int w = visibleView.getMeasuredWidth();
      int h = visibleView.getMeasuredHeight();
      int x;
      int y;
      if (visibleView == pausedView) {
        // Paused icon sits inset from the top-left corner by 1/32 of the width, e.g. 20 px for a
        // 640 px wide overlay.
        x = (r - l) / 32;
        y = x;
      } else {
        // Layout the view in the center of the player.
        x = (r - l - w) / 2;
        y = (b - t - h) / 2;
      }
      visibleView.layout(x, y, x + w, y + h);
    }
  }

  private void show(View view) {
    // All three are hidden first, so calling show(null) leaves the overlay empty.
    loadingView.setVisibility(GONE);
    errorView.setVisibility(GONE);
    pausedView.setVisibility(GONE);
    visibleView = view;
    if (view != null) {
      visibleView.setVisibility(View.VISIBLE);
    }
  }
}
