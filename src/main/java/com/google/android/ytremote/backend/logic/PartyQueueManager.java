/*
 * Declares operations on a queue of video ids: insert, append one or many, move to an index,
 * replace with a list, remove and clear.
 */
package com.google.android.ytremote.backend.logic;

import com.google.android.ytremote.model.VideoId;

import java.util.List;

/**
 * Interface to a party queue manager.
 */
public interface PartyQueueManager {
  void partyQueueInsert(VideoId videoId);
  void partyQueueAdd(VideoId videoId);
  void partyQueueAddAll(List<VideoId> videoIdList);
  void partyQueueMove(VideoId videoId, int newIndex);
  void partyQueueClear();
  void partyQueueUpdate(List<VideoId> videoIdList);
  void partyQueueRemove(VideoId videoId);

}
