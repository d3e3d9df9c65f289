/*
 * Routes every player command to the controller registered for the type of the screen that the
 * screen status service currently reports. The controller is looked up again on each call, so
 * switching screens redirects later commands without rebuilding this object. When there is no
 * screen info, or no controller for its type, the command is dropped without any error.
 */
package com.google.android.ytremote.presentationdevice;

import com.google.android.ytremote.backend.logic.PlayerController;
import com.google.android.ytremote.backend.logic.ScreenStatusService;
import com.google.android.ytremote.model.Screen;
import com.google.android.ytremote.model.VideoId;

import java.util.Map;

/**
 * An implementation of the {@link PlayerController} that delegates commands to
 * controllers for particular screen types.
 */
public class ScreenTypeAwareRemotePlayerController implements PlayerController {
  private final ScreenStatusService screenStatusService;
  /**
   * Stored as given, so later changes the caller makes to this map change the routing.
   */
  private final Map<Screen.Type, PlayerController> playerControllers;

  public ScreenTypeAwareRemotePlayerController(
      ScreenStatusService screenStatusService,
      Map<Screen.Type, PlayerController> playerControllers) {
    this.screenStatusService = screenStatusService;
    this.playerControllers = playerControllers;
  }

  @Override
  public void next() {
    if (getCurrentController() != null) {
      getCurrentController().next();
    }
  }

  @Override
  public void pause() {
    if (getCurrentController() != null) {
      getCurrentController().pause();
    }
  }

  @Override
  public void play() {
    if (getCurrentController() != null) {
      getCurrentController().play();
    }
  }

  @Override
  public void previous() {
    if (getCurrentController() != null) {
      getCurrentController().previous();
    }
  }

  @Override
  public void requestPlayState() {
    if (getCurrentController() != null) {
      getCurrentController().requestPlayState();
    }
  }

  @Override
  public void seekTo(int playbackPositionMillis) {
    if (getCurrentController() != null) {
      getCurrentController().seekTo(playbackPositionMillis);
    }
  }

  @Override
  public void setPlayingVideo(VideoId videoId, int playbackPositionMillis) {
    if (getCurrentController() != null) {
      getCurrentController().setPlayingVideo(videoId, playbackPositionMillis);
    }
  }

  @Override
  public void setVolume(int newVolume) {
    if (getCurrentController() != null) {
      getCurrentController().setVolume(newVolume);
    }
  }

  @Override
  public void stop() {
    if (getCurrentController() != null) {
      getCurrentController().stop();
    }
  }

  /**
   * Returns null when there is no screen info, and also when the map has no entry for that screen
   * type.
   */
  private PlayerController getCurrentController() {
    return screenStatusService.getScreenInfo() == null ? null : playerControllers.get(
        screenStatusService.getScreenInfo().getType());
  }
}
