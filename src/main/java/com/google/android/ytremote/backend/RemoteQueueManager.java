/*
 * Translates party queue edits into cloud messages, one message per call. Unlike
 * RemotePlayerController it checks no screen connection before sending. Single-video calls build
 * their params with paramCreator.fromVideoId and list calls with fromVideoIds.
 */
package com.google.android.ytremote.backend;

import com.google.android.ytremote.backend.logic.CloudService;
import com.google.android.ytremote.backend.logic.PartyQueueManager;
import com.google.android.ytremote.backend.model.Method;
import com.google.android.ytremote.backend.model.Params;
import com.google.android.ytremote.model.VideoId;

import java.util.List;

public class RemoteQueueManager implements PartyQueueManager {

  private final CloudService cloudService;
  private final ParamCreator paramCreator;

  public RemoteQueueManager(CloudService cloudService) {
    this.cloudService = cloudService;
    this.paramCreator = new ParamCreator();
  }

  @Override
  public void partyQueueAdd(VideoId videoId) {
    cloudService.asyncSendMessage(Method.ADD_VIDEO, paramCreator.fromVideoId(videoId));
  }

  @Override
  public void partyQueueAddAll(List<VideoId> videoId) {
    cloudService.asyncSendMessage(Method.ADD_VIDEOS, paramCreator.fromVideoIds(videoId));
  }

  @Override
  public void partyQueueClear() {
    // Clearing takes no arguments, so it sends the shared Params.EMPTY.
    cloudService.asyncSendMessage(Method.CLEAR_PLAYLIST, Params.EMPTY);
  }

  @Override
  public void partyQueueMove(VideoId videoId, int delta) {
    Params params = paramCreator.fromVideoId(videoId);
    // The move distance is added to the video params as a decimal string under delta.
    params.put("delta", "" + delta);
    cloudService.asyncSendMessage(Method.MOVE_VIDEO, params);
  }

  @Override
  public void partyQueueRemove(VideoId videoId) {
    cloudService.asyncSendMessage(Method.REMOVE_VIDEO, paramCreator.fromVideoId(videoId));
  }

  @Override
  public void partyQueueInsert(VideoId videoId) {
    cloudService.asyncSendMessage(Method.INSERT_VIDEO, paramCreator.fromVideoId(videoId));
  }

  @Override
  public void partyQueueUpdate(List<VideoId> videoIds) {
    cloudService.asyncSendMessage(Method.UPDATE_PLAYLIST, paramCreator.fromVideoIds(videoIds));
  }

}
