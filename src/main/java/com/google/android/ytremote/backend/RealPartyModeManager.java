/*
 * Moves the app between its normal queue and a party queue shared with other users, and tells the
 * cloud service about each step. Becoming host through initPartyMode waits for the INIT_PARTY_MODE
 * reply: PartyInitCallback turns party mode on and records the host only on OK. switchToPartyMode
 * and joinParty set that state directly, with no confirmation. Each entry path swaps the QUEUE
 * station for a SharedPlaylistContentService registered as a broadcast receiver. endPartyMode
 * unregisters that receiver, rebuilds the plain queue and refills it with the party's videos. The
 * host flag, host name and member set are plain fields with no locking, and the party-mode flag
 * lives in the shared SettablePartyStatusService.
 */
package com.google.android.ytremote.backend;

import android.content.Context;
import android.util.Log;

import com.google.android.ytremote.backend.logic.AsyncLoadService;
import com.google.android.ytremote.backend.logic.CloudService;
import com.google.android.ytremote.backend.logic.CloudService.OnSendMessageResult;
import com.google.android.ytremote.backend.logic.CloudService.OnSendMessageResult.SendMessageResult;
import com.google.android.ytremote.backend.logic.LocalStorage;
import com.google.android.ytremote.backend.logic.PartyModeManager;
import com.google.android.ytremote.backend.logic.PartyQueueManager;
import com.google.android.ytremote.backend.logic.StationContentService;
import com.google.android.ytremote.backend.logic.StationService;
import com.google.android.ytremote.backend.model.Method;
import com.google.android.ytremote.backend.model.Params;
import com.google.android.ytremote.backend.util.SingleThreadAsyncTask;
import com.google.android.ytremote.common.collect.ImmutableList;
import com.google.android.ytremote.common.collect.ImmutableMap;
import com.google.android.ytremote.intent.Intents;
import com.google.android.ytremote.logic.AuthenticatedUserService;
import com.google.android.ytremote.logic.exception.AuthenticationException;
import com.google.android.ytremote.logic.exception.BackendUnavailableException;
import com.google.android.ytremote.logic.exception.NotFoundException;
import com.google.android.ytremote.model.PlayState;
import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.model.Username;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.util.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * PartyModeManager that keeps the party queue and membership in sync through the cloud service.
 *
 */
public class RealPartyModeManager implements
    PartyModeManager {

  private static final String LOG_TAG = RealPartyModeManager.class.getCanonicalName();

  private final StationService stationsService;
  private final CloudService cloudService;
  private final PartyQueueManager partyQueueManager;
  private final SettablePartyStatusService partyStatusService;
  private final AuthenticatedUserService authenticatedUserService;
  private final ParamCreator paramCreator;
  private final AsyncLoadService<VideoId, Video> videoService;
  private final LocalStorage localStorage;

  /**
   * True only after this client became host through switchToPartyMode or an OK init reply;
   * joinParty and endPartyMode clear it.
   */
  private boolean isPartyHost;
  /**
   * Set by joinParty, switchToPartyMode or an OK init reply; endPartyMode leaves it as it was, so
   * it keeps the last host.
   */
  private Username partyHost;
  /**
   * setPartyMembers replaces this set object itself, so getPartyMembers returns whichever set was
   * stored last, and add or remove then act on that set.
   */
  private Set<Username> partyMembers;
  private final Context context;

  public RealPartyModeManager(Context context,
      AuthenticatedUserService authenticatedUserService,
      AsyncLoadService<VideoId, Video> videoService,
      CloudService cloudService,
      PartyQueueManager partyQueueManager, SettablePartyStatusService partyStatusService,
      StationService stationsService, LocalStorage localStorage) {

    // Every collaborator except the queue manager and the status service is null-checked; those
    // two are stored as given.
    this.context = Preconditions.checkNotNull(context);
    this.authenticatedUserService = Preconditions.checkNotNull(authenticatedUserService);
    this.stationsService = Preconditions.checkNotNull(stationsService);
    this.cloudService = Preconditions.checkNotNull(cloudService);
    this.videoService = Preconditions.checkNotNull(videoService);
    this.localStorage = Preconditions.checkNotNull(localStorage);
    this.paramCreator = new ParamCreator();
    this.partyQueueManager = partyQueueManager;
    this.partyStatusService = partyStatusService;
    this.partyMembers = new HashSet<Username>();
  }

  public void addPartyMember(Username username) {
    partyMembers.add(username);
  }

  /**
   * Carries only the host's username under "username", and no result callback is attached.
   */
  public void declineInvitation(Username host) {
    Params declineRequestParams = new Params();
    declineRequestParams.put("username", host.toString());
    cloudService.asyncSendMessage(Method.USER_DECLINED_PARTY, declineRequestParams);
  }

  /**
   * Does nothing unless party mode is on. A host sends END_PARTY_MODE with its own username, while
   * a guest sends USER_LEFT_PARTY with no parameters; in both cases local party state is cleared
   * before the queue is rebuilt.
   */
  public void endPartyMode() {
    if (partyStatusService.isInPartyMode()) {
      if (isPartyHost) {
        Params params = new Params(ImmutableMap.of(
            "username",
            authenticatedUserService.getUserProfile().getUsername().toString()
        ));
        cloudService.asyncSendMessage(Method.END_PARTY_MODE, params);
      } else {
        cloudService.asyncSendMessage(Method.USER_LEFT_PARTY, Params.EMPTY);
      }
      partyStatusService.setInPartyMode(false);
      isPartyHost = false;

      List<Video> previousVideoList;
      // The old QUEUE content is kept only if it is the shared party playlist. Its receiver is
      // unregistered to balance the registerReceiver in updateQueueStation, and its videos are
      // captured before the station is replaced.
      if (stationsService.hasContentService(StationId.QUEUE) &&
          stationsService.getContentService(StationId.QUEUE)
              instanceof SharedPlaylistContentService) {
        SharedPlaylistContentService sharedPlaylistService =
          (SharedPlaylistContentService)stationsService.getContentService(StationId.QUEUE);
        context.unregisterReceiver(
            sharedPlaylistService.getBroadcastReceiver());
        previousVideoList = sharedPlaylistService.list();
      } else {
        previousVideoList = new ArrayList<Video>();
      }

      // Swaps the party queue for a fresh queue station from addQueue. The content service must be
      // fetched after this so the task below works on the new service.
      stationsService.remove(StationId.QUEUE);
      stationsService.addQueue();

      final StationContentService contentService =
          stationsService.getContentService(StationId.QUEUE);
      // Ids are taken now, on the calling thread, because the old service is dropped once the task
      // runs.
      final List<VideoId> videosToRestore = videoIds(previousVideoList);
      // The first page loads off the UI thread. Each of the three failures is only logged, so the
      // restore in onPostExecute still runs on an empty or partial queue.
      new SingleThreadAsyncTask<Void, Void, Void>("Load Queue") {
        @Override
        protected Void doInBackground(Void... params) {  // Runs in background thread
          try {
            contentService.loadNextPage();
          } catch (NotFoundException ex) {
            Log.e(LOG_TAG, "Error loading first page of the queue" + ex);
          } catch (BackendUnavailableException ex) {
            Log.e(LOG_TAG, "Error loading first page of the queue" + ex);
          } catch (AuthenticationException ex) {
            Log.e(LOG_TAG, "Error loading first page of the queue" + ex);
          }
          return null;
        }
        // Runs after loading even when loading failed. The cast means the service created by
        // addQueue must be a StaticContentService, or a ClassCastException is thrown here.
        @Override
        protected void onPostExecute(Void result) { // Runs in UI thread
          ((StaticContentService) contentService).addAll(videosToRestore);
          context.sendBroadcast(Intents.IntentAction.QUEUE_MODIFIED.asIntent());
        }
      }.execute();
    }
  }

  public Username getHost() {
    return partyHost;
  }

  public Set<Username> getPartyMembers() {
    return partyMembers;
  }

  /**
   * Ignored when already in party mode. The QUEUE station becomes a party queue holding the given
   * videos at once, but party mode itself is turned on only by PartyInitCallback after the cloud
   * replies.
   */
  public void initPartyMode(final PlayState playState, List<Video> videos,
      String partyId, final Username currentUser,
      final OnSendMessageResult onSendMessageResult) {
    if (!partyStatusService.isInPartyMode()) {
      updateQueueStation(partyId, videos);
      double currentTime = playState==null?0:playState.getPlaybackPosition();
      VideoId currentVideoId;
      // Without a play state or its video, the first given video is current. For example, a null
      // playState with videos [a, b] sends current_video a and current_time "0"; with no videos,
      // neither parameter is sent.
      if (playState == null || playState.getVideo() == null) {
        currentVideoId = videos.isEmpty()?null:videos.get(0).getId();
      } else {
        currentVideoId = playState.getVideo();
      }

      // We need to send playState to device included in party
      List<OnSendMessageResult> initPartyResults = ImmutableList.of(
        onSendMessageResult, new PartyInitCallback());
      Params params = paramCreator.fromStation(
          stationsService.get(StationId.QUEUE),
          videos);
      if (currentVideoId != null) {
        params.put("current_video", currentVideoId.toString());
        // The position is truncated toward zero, so 12.9 is sent as "12".
        params.put("current_time", Integer.toString((int)currentTime));
      }
      // Only the current user goes into the usernames JSON array.
      params.put("usernames", new JSONArray().put(currentUser).toString());
      // Both callbacks receive the send result: the caller's callback is listed first, then
      // PartyInitCallback.
      cloudService.asyncSendMessage(Method.INIT_PARTY_MODE, params, initPartyResults);
    }
  }

  public boolean isHost() {
    return isPartyHost;
  }

  /**
   * Joins as a guest without sending any message. The party queue starts empty, and party mode is
   * turned on at once.
   */
  public void joinParty(Username host, String partyId) {
    updateQueueStation(partyId, Collections.<Video>emptyList());
    partyHost = host;
    isPartyHost = false;
    partyStatusService.setInPartyMode(true);
  }

  public void removePartyMember(Username partyMember) {
    partyMembers.remove(partyMember);
  }

  public void requestLoungeStatus() {
    cloudService.asyncSendMessage(
        Method.PARTY_GET_LOUNGE_STATUS, new Params());
  }

  /**
   * The invite names partyHost, so a host must already have been set by joinParty,
   * switchToPartyMode or an OK init reply.
   */
  public void sendInvite(Username username,
      final OnSendMessageResult onSendMessageResult) {
    Params msgParams = new Params();
    msgParams.put("host", partyHost.toString());
    msgParams.put("usernames", new JSONArray().put(username).toString());
    cloudService.asyncSendMessage(Method.SEND_PARTY_INVITE, msgParams,
        ImmutableList.of(onSendMessageResult));
  }

  public void setPartyMembers(Set<Username> partyMembers) {
    this.partyMembers = partyMembers;
  }

  /**
   * Makes the signed-in user host without sending any message. Each id becomes a Video holding
   * only that id, with loading state EMPTY.
   */
  public void switchToPartyMode(String partyId, List<String> existingVideos) {
    List<Video> videoList = new ArrayList<Video>(existingVideos.size());
    for (String videoId : existingVideos) {
      videoList.add(createStandIn(new VideoId(videoId)));
    }
    updateQueueStation(partyId, videoList);
    partyStatusService.setInPartyMode(true);
    isPartyHost = true;
    partyHost = authenticatedUserService.getUserProfile().getUsername();
  }

  private Video createStandIn(VideoId id) {
    return new Video.Builder().setId(id).setLoadingState(Video.LoadingState.EMPTY).build();
  }

  private static List<VideoId> videoIds(List<Video> videos) {
    List<VideoId> ids = new ArrayList<VideoId>(videos.size());
    for (Video video : videos) {
      ids.add(video.getId());
    }
    return ids;
  }

  /**
   * Installs a new SharedPlaylistContentService as the QUEUE station, named after the party and
   * typed PARTY_QUEUE, fills it with the video ids, then broadcasts PARTY_QUEUE_INITIALIZED.
   */
  private void updateQueueStation(String name, List<Video> videos) {
    StationDescription stationDescription = new StationDescription(
        StationId.QUEUE, name, StationDescription.Type.PARTY_QUEUE);
    SharedPlaylistContentService contentService = new SharedPlaylistContentService(
        partyQueueManager, videoService, localStorage);
    // The party queue follows the playlist the screen sends; endPartyMode or the next update
    // unregisters it.
    context.registerReceiver(contentService.getBroadcastReceiver(),
        contentService.getIntentFilter());
    // Only an earlier party queue is let go; the app's own queue keeps its receiver for later.
    if (stationsService.has(StationId.QUEUE) && stationsService.get(StationId.QUEUE).getType()
        == StationDescription.Type.PARTY_QUEUE) {
      // The cast relies on PARTY_QUEUE stations carrying a SharedPlaylistContentService, as the
      // one added below does.
      context.unregisterReceiver(((SharedPlaylistContentService)
          stationsService.getContentService(StationId.QUEUE)).getBroadcastReceiver());
    }
    stationsService.remove(StationId.QUEUE);
    stationsService.addStation(stationDescription, contentService);
    contentService.addAll(videoIds(videos));

    context.sendBroadcast(Intents.IntentAction.PARTY_QUEUE_INITIALIZED.asIntent());
  }

  /**
   * Applies the INIT_PARTY_MODE reply. OK makes the signed-in user host and turns party mode on.
   * NOT_CONNECTED or FAILED leaves party mode off, while the party queue that initPartyMode
   * already installed stays in place.
   */
  private final class PartyInitCallback implements OnSendMessageResult {
    @Override
    public void onSendMessageResult(SendMessageResult result) {
      switch (result) {
        case OK:
          RealPartyModeManager.this.partyStatusService.setInPartyMode(true);
          RealPartyModeManager.this.partyHost =
              RealPartyModeManager.this.authenticatedUserService.getUserProfile().getUsername();
          RealPartyModeManager.this.isPartyHost = true;
          break;
        case NOT_CONNECTED:
        case FAILED:
          RealPartyModeManager.this.partyStatusService.setInPartyMode(false);
          break;
      }
    }
  }
}
