/*
 * Turns player commands into messages sent through the cloud service to the connected screen.
 * Every command first checks the screen service and is dropped silently when no screen is
 * connected. requestPlayState goes through asyncRequestData; the others are sent with
 * asyncSendMessage.
 */
package com.google.android.ytremote.backend;

import com.google.android.ytremote.backend.logic.CloudService;
import com.google.android.ytremote.backend.logic.PlayerController;
import com.google.android.ytremote.backend.logic.ScreenStatusService;
import com.google.android.ytremote.backend.model.Method;
import com.google.android.ytremote.backend.model.Params;
import com.google.android.ytremote.model.VideoId;

public class RemotePlayerController implements PlayerController {

  private final CloudService cloudService;
  private final ParamCreator paramCreator;
  private final ScreenStatusService screenService;

  public RemotePlayerController(CloudService cloudService,
                                ScreenStatusService screenService) {
    this.cloudService = cloudService;
    this.screenService = screenService;
    this.paramCreator = new ParamCreator();
  }

  @Override
  public void next() {
    // Commands without arguments share Params.EMPTY.
    conditionalSendMessage(Method.NEXT, Params.EMPTY);
  }

  @Override
  public void pause() {
    conditionalSendMessage(Method.PAUSE, Params.EMPTY);
  }

  @Override
  public void play() {
    conditionalSendMessage(Method.PLAY, Params.EMPTY);
  }

  @Override
  public void previous() {
    conditionalSendMessage(Method.PREV, Params.EMPTY);
  }

  @Override
  public void requestPlayState() {
    Params params = new Params();
    conditionalRequestMessage(Method.GET_NOW_PLAYING, params);
  }

  @Override
  public void seekTo(int position) {
    Params params = new Params();
    // The position is sent as a decimal string under newTime.
    params.put("newTime", "" + (position));
    conditionalSendMessage(Method.SEEK_TO, params);
  }

  @Override
  public void setPlayingVideo(VideoId videoId, int position) {
    // Same connection check as conditionalSendMessage; the params built from the video id gain the
    // start position under currentTime.
    if (screenService.isConnected()) {
      Params params = paramCreator.fromVideoId(videoId);
      params.put("currentTime", Integer.toString(position));
      cloudService.asyncSendMessage(Method.SET_VIDEO, params);
    }
  }

  @Override
  public void setVolume(int volumeValue) {
    Params params = new Params();
    params.put("volume", String.valueOf(volumeValue));
    conditionalSendMessage(Method.SET_VOLUME, params);
  }

  @Override
  public void stop() {
    conditionalSendMessage(Method.STOP, Params.EMPTY);
  }

  private void conditionalRequestMessage(Method method, Params params) {
    if (screenService.isConnected()) {
      // Uses asyncRequestData, unlike every other command here.
      cloudService.asyncRequestData(method, params);
    }
  }

  private void conditionalSendMessage(Method method, Params params) {
    if (screenService.isConnected()) {
      cloudService.asyncSendMessage(method, params);
    }
  }
}
