/*
 * Plays a video picked from a station, loading its full details first when it cannot play yet.
 * playVideo logs the selection, then plays at once, or checks the latest copy held by
 * stationContentService, or starts a high-priority background load. LoadVideoListener ends that
 * load by updating the station content, refreshing the adapter, and either playing the video or
 * reporting an error. doPlayVideo adds videos from stations other than the queue to the shared
 * queue, announces the addition, starts playback and opens the watch screen when playing on the
 * device.
 */
package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.google.android.youtube.ui.Toasts;
import com.google.android.ytremote.R;
import com.google.android.ytremote.TabletWatchActivity;
import com.google.android.ytremote.WatchActivity;
import com.google.android.ytremote.WatchActivityProxy;
import com.google.android.ytremote.backend.SharedPlaylistContentService;
import com.google.android.ytremote.backend.logic.AsyncLoadService;
import com.google.android.ytremote.backend.logic.ScreenStatusService;
import com.google.android.ytremote.backend.logic.StationContentService;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.intent.Intents;
import com.google.android.ytremote.logic.Analytics;
import com.google.android.ytremote.logic.VideoPlayService;
import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;

/**
 * Helper class that plays a passed video and loads it if necessary.
 */
public class PlayVideoHelper {

  private static final String LOG_TAG = PlayVideoHelper.class.getCanonicalName();

  private final Activity parentActivity;
  /**
   * May be null; it is only used for a refresh after a background load.
   */
  private final BaseAdapter parentAdapter;
  private final SharedPlaylistContentService sharedPlaylistContentService;
  private final Analytics analytics;
  private final ScreenStatusService screenStatusService;
  private final StationDescription stationDescription;
  /**
   * May be null, in which case playVideo skips straight to the background load.
   */
  private final StationContentService stationContentService;
  private final Toasts toastWindow;
  private final VideoPlayService videoPlayService;
  private final AsyncLoadService<VideoId, Video> videoService;

  public PlayVideoHelper(BaseAdapter parentAdapter, Activity parentActivity,
      StationDescription station, VideoPlayService videoPlayService, 
      StationContentService stationContentService, SharedPlaylistContentService
      sharedPlaylistContentService, ScreenStatusService screenStatusService,
      AsyncLoadService<VideoId, Video> videoService, Analytics analytics) {
    super();
    this.parentAdapter = parentAdapter;
    this.parentActivity = parentActivity;
    this.sharedPlaylistContentService = sharedPlaylistContentService;
    this.analytics = analytics;
    this.screenStatusService = screenStatusService;
    this.stationDescription = station;
    this.stationContentService = stationContentService;
    this.toastWindow = new Toasts(parentActivity);
    this.videoPlayService = videoPlayService;
    this.videoService = videoService;
  }
  
  /**
   * The selection is logged before any branch, so it is recorded even when the video ends up
   * unplayable.
   */
  public void playVideo(Video clickedVideo, int index, Listener callback) {
    analytics.trackPlaySelectedEvent(stationDescription, index, screenStatusService.isConnected());
    if (clickedVideo.isPlayableLocally() || screenStatusService.isConnected()) {
      doPlayVideo(clickedVideo, callback);
      return;
    }
    // If the video is not full, we need to load it first.
    if (stationContentService != null) {
      Video latestVideo = stationContentService.get(clickedVideo.getId());
      if (latestVideo.isPlayableLocally()) {
        doPlayVideo(latestVideo, callback);
        return;
      }
      // A FULL video that still is not playable locally will not become playable by loading again,
      // so the call fails here without a network request.
      if (latestVideo.getLoadingState() == Video.LoadingState.FULL) {
        // A fully loaded video that is not playable locally cannot be played.
        toastWindow.showHighToast(R.string.promo_cant_play_video, Toast.LENGTH_SHORT);
        callback.onError();
        return;
      }
    }
    // If we do not have a video with state FULL, load it.
    videoService.asyncLoad(clickedVideo.getId(), RcAsyncTask.Priority.HIGH,
        new LoadVideoListener(callback));
  }
  
  /**
   * Adding to the queue also clears the auto-play moderated count and sends an ordered broadcast
   * with the video id, so receivers see the queue change; a video already in the queue, or coming
   * from the queue itself, is not added again.
   */
  private void doPlayVideo(Video clickedVideo, Listener callback) {
    // The current shared playlist must also be updated with the
    // new video.
    if (!stationDescription.getId().equals(StationId.QUEUE)
        && !sharedPlaylistContentService.has(clickedVideo.getId())) {
      sharedPlaylistContentService.add(clickedVideo);
      videoPlayService.clearAutoPlayModeratedCount();
      Intent intent = Intents.IntentAction.QUEUE_MODIFIED_VIDEO_ADDED.asIntent();
      intent.putExtra(Intents.IntentData.VIDEO_ID.toString(), clickedVideo.getId());
      parentActivity.sendOrderedBroadcast(intent, null);
    }
    videoPlayService.playVideo(clickedVideo);
    callback.onVideoPlayed();
    
    // If we are not running in a watch activity, then
    // start video playing activity.
    if (!screenStatusService.isConnected() 
        && !(parentActivity instanceof WatchActivity)
        && !(parentActivity instanceof TabletWatchActivity)) {
      Intent intent = new Intent(parentActivity.getApplicationContext(),
          WatchActivityProxy.class);
      parentActivity.startActivity(intent);
    }
  }
  
  /**
   * Every path through playVideo ends in exactly one of these calls, either at once or from
   * LoadVideoListener. NOOP suits callers that need no result.
   */
  public interface Listener {
    void onVideoPlayed();
    void onError();
    
    public static final Listener NOOP = new Listener() {
      @Override
      public void onVideoPlayed() {      
      }
      @Override
      public void onError() {      
      }
    };
  }
  
  private final class LoadVideoListener implements AsyncLoadService.Listener<VideoId, Video> {
    private Listener callback;

    public LoadVideoListener(Listener callback) {
      this.callback = callback;
    }
    @Override
    public void onError(VideoId toLoad) {
      // A failed load removes the video from the station's content and refreshes the adapter, so
      // the entry disappears from the list.
      if (stationContentService != null) {
        stationContentService.remove(toLoad);
      }
      if (parentAdapter != null) {
        parentAdapter.notifyDataSetChanged();
      }
      toastWindow.showHighToast(R.string.promo_cant_play_video, Toast.LENGTH_SHORT);
      callback.onError();
    }

    @Override
    public void onSuccess(Video loaded) {
      if (stationContentService != null) {
        stationContentService.updateVideo(loaded);
      }
      if (parentAdapter != null) {
        parentAdapter.notifyDataSetChanged();
      }
      // After loading, the video plays only if it is locally playable; screen connection is not
      // checked again on this path.
      if (loaded.isPlayableLocally()) {
        doPlayVideo(loaded, callback);
      } else {
        toastWindow.showHighToast(R.string.promo_cant_play_video, Toast.LENGTH_SHORT);
        callback.onError();
      }
    }
  }
}
