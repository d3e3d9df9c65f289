/*
 * Adapts the watch screen to orientation, fullscreen state and whether a big screen is connected.
 * onCreate looks up the layout containers and applies the portrait arrangement at once if it
 * starts in portrait. updateLayout reruns updateLayoutToOrientation only when the orientation or
 * fullscreen state differs from the last pass, then sizes the player frame and box for either
 * connected or local playback. updateLayoutToOrientation arranges the root, the right column and
 * the workspace, and calls updateFullscreenSettings to switch the window flags, system UI, action
 * bar and now-playing bar. Back leaves fullscreen before doing the normal back action.
 */
package com.google.android.ytremote;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.ytremote.util.PlatformChooser;

public class TabletWatchActivity extends WatchActivity {

  /**
   * Local copies of the platform's View system UI flags of the same names.
   * updateFullscreenSettings ORs LOW_PROFILE (1) and HIDE_NAVIGATION (2) into 3, and uses VISIBLE
   * (0) to restore the system UI.
   */
  static final int SYSTEM_UI_FLAG_LOW_PROFILE = 1;

  static final int SYSTEM_UI_FLAG_HIDE_NAVIGATION = 2;

  static final int SYSTEM_UI_FLAG_VISIBLE = 0;

  private ViewGroup playerLayout;
  private ViewGroup playerFrameLayout;
  private ViewGroup playerBoxLayout;
  private LinearLayout rightColumnLayout;
  private LinearLayout workspaceLayout;
  private LinearLayout rootLayout;
  /**
   * The orientation and fullscreen state from the last layout pass; updateLayout compares against
   * them to skip work that isn't needed. oldFullscreen starts as false.
   */
  private int oldOrientation;
  private boolean oldFullscreen;
  private ViewGroup topicSectionLayout;

  @Override
  public void onBackPressed() {
    if (isFullscreen()) {
      setFullscreen(false);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.playerLayout = (ViewGroup) findViewById(R.id.player_layout);
    this.playerFrameLayout = (ViewGroup) findViewById(R.id.player_frame);
    this.playerBoxLayout = (ViewGroup) findViewById(R.id.player_box);
    this.rightColumnLayout = (LinearLayout) findViewById(R.id.leftcolumn_layout);
    this.rootLayout = (LinearLayout) findViewById(R.id.top_layout);
    this.workspaceLayout = (LinearLayout) findViewById(R.id.workspace_layout);
    this.topicSectionLayout = (ViewGroup) findViewById(R.id.topic_section_layout);

    Resources res = getResources();
    this.controllerOverlay.setMinimal(false);
    this.oldOrientation = res.getConfiguration().orientation;
    // Only portrait is applied here, and a landscape start keeps the inflated layout. Because
    // oldOrientation now holds the current value, the orientation pass runs again only when
    // orientation or fullscreen later changes.
    if (oldOrientation == Configuration.ORIENTATION_PORTRAIT) {
      updateLayoutToOrientation(oldOrientation);
    }
  }

  @Override
  protected void updateLayout() {
    int currOrientation = getResources().getConfiguration().orientation;
    // Recording both values after the pass means repeated calls with no change skip the container
    // rearrangement.
    if (oldFullscreen != isFullscreen() || oldOrientation != currOrientation) {
      updateLayoutToOrientation(currOrientation);
      oldOrientation = currOrientation;
      oldFullscreen = isFullscreen();
    }
    ViewGroup.LayoutParams boxParams = playerBoxLayout.getLayoutParams();
    ViewGroup.LayoutParams frameParams = playerFrameLayout.getLayoutParams();
    // While connected, the local player is hidden and the remote controls are shown. The frame
    // takes the fixed tv_height dimension and the box fills its parent.
    if (screenStatusService.isConnected()) {
      playerControlsHelper.setControlsVisibility(View.VISIBLE);
      controllerOverlay.setMinimal(true);
      this.player.setVisibility(View.GONE);
      frameParams.height = getResources().getDimensionPixelSize(R.dimen.tv_height);
      boxParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
      playerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.now_playing_on));
    } else {
      playerControlsHelper.setControlsVisibility(View.GONE);
      controllerOverlay.setMinimal(false);

      this.player.setVisibility(View.VISIBLE);
      // Local fullscreen sizing applies only in landscape. A fullscreen request in portrait keeps
      // the wrap-content player with its border.
      if (isFullscreen() && currOrientation == Configuration.ORIENTATION_LANDSCAPE) {
        // Fullscreen mode while locally playing.
        boxParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        frameParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        playerLayout.setBackgroundDrawable(null);
        player.setFullScreenMode(true);
      } else {
        boxParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        frameParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        playerLayout.setBackgroundDrawable(getResources().getDrawable(
            R.drawable.channel_sidebar_border));
        player.setFullScreenMode(false);
      }
    }
    // The changed params are set back so the new heights take effect.
    this.playerFrameLayout.setLayoutParams(frameParams);
    this.playerBoxLayout.setLayoutParams(boxParams);
  }

  private void updateFullscreenSettings(boolean value) {
    Window window = this.getWindow();
    if (value) {
      // setFlags with the same value and mask turns on both fullscreen bits; the else branch
      // passes 0 under the same mask to turn them off.
      window.setFlags(
          WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
      // setSystemUiVisibility and getActionBar exist only from Honeycomb on, so older platforms
      // change just the window flags and the now-playing bar.
      if (PlatformChooser.isHoneycombOrHigher()) {
        int flags = SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LOW_PROFILE;
        this.rootLayout.setSystemUiVisibility(flags);
        this.getActionBar().hide();
      }
      this.nowPlayingHelper.hide();
    } else {
      window.setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN
          | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
      if (PlatformChooser.isHoneycombOrHigher()) {
        this.rootLayout.setSystemUiVisibility(SYSTEM_UI_FLAG_VISIBLE);
        getActionBar().show();
      }
      this.nowPlayingHelper.show();
    }
  }

  private void updateLayoutToOrientation(int orientation) {
    rootLayout.setOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    rightColumnLayout.setOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    workspaceLayout.setVisibility(View.VISIBLE);
    topicSectionLayout.setVisibility(View.VISIBLE);


    LinearLayout.LayoutParams wsParams = (LinearLayout.LayoutParams)workspaceLayout.getLayoutParams();
    ViewGroup.LayoutParams layParams = playerLayout.getLayoutParams();
    ViewGroup.LayoutParams rightParams = rightColumnLayout.getLayoutParams();
    // The workspace is taken out and added back at a position that depends on orientation: at
    // index 0 in landscape, so it comes first in the horizontal row, and last in portrait.
    rootLayout.removeView(workspaceLayout);

    Resources res = getResources();

    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      // Landscape fullscreen hides the workspace and topic section, lets the right column take the
      // full width and switches the window to fullscreen.
      if (isFullscreen()) {
        rightParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        workspaceLayout.setVisibility(View.GONE);
        topicSectionLayout.setVisibility(View.GONE);
        updateFullscreenSettings(true);
        layParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      } else {
        updateFullscreenSettings(false);
        rightParams.width = res.getDimensionPixelOffset(R.dimen.player_width_landscape);
        layParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
      }
      rightParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
      this.playerLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
      this.controllerOverlay.setMinimal(false);
      wsParams.width = 1;
      rootLayout.addView(workspaceLayout, 0);
    } else {
      // Portrait never uses window fullscreen. A fullscreen request here only widens the player to
      // the full width and hides the topic section.
      updateFullscreenSettings(false);
      rightParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
      rightParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      layParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      if (isFullscreen()) {
        layParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        topicSectionLayout.setVisibility(View.GONE);
      } else {
        layParams.width = res.getDimensionPixelOffset(R.dimen.player_width_portrait);
      }
      this.controllerOverlay.setMinimal(true);
      wsParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
      rootLayout.addView(workspaceLayout);
    }
    // The changed params are set back so the new sizes take effect.
    this.playerLayout.setLayoutParams(layParams);
    this.rightColumnLayout.setLayoutParams(rightParams);
  }

}
