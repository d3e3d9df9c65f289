/*
 * Builds the now-playing controls and a list adapter for the queue station once, in onCreate.
 * While the screen is resumed, it listens for play-state, queue and shared-playlist broadcasts and
 * redraws on each one. Both its own receiver and the controls' receiver are registered on the
 * application context in onResume and removed in onPause, so updates arrive only while the screen
 * is in front. Each redraw refreshes the queue list and asks the video service, at high priority,
 * for the title of the current video. The title is shown only if that video is still playing when
 * the answer arrives.
 */
package com.google.android.ytremote;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.ytremote.adapter.VideoListAdapter;
import com.google.android.ytremote.backend.logic.AsyncLoadService;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.intent.Intents;
import com.google.android.ytremote.model.PlayState;
import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;

/**
 * Shows what plays now: the queue's station, the current video and the queue, with the remote
 * controls and the now-playing strip.
 */
public class NowPlayingActivity extends BaseActivity {

  /**
   * Shared by every instance of this screen; the static block below fills it once, and after that
   * it is only read.
   */
  private static final IntentFilter intentFilter = new IntentFilter();

  static {
    intentFilter.addAction(Intents.IntentAction.PLAYSTATE_CHANGED.toString());
    intentFilter.addAction(Intents.IntentAction.BIG_SCREEN_PLAY_STATE_UPDATE.toString());
    intentFilter.addAction(Intents.IntentAction.SHARED_PLAYLIST_MODIFIED.toString());
    intentFilter.addAction(Intents.IntentAction.QUEUE_MODIFIED.toString());
    // Below BigScreenPlaystateListener and the queue (999), which update the state first.
    intentFilter.setPriority(997);
  }

  /** Shows the current video and the queue again on every change. */
  private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      showNowPlaying();
    }
  };

  private NowPlayingControls nowPlayingControls;
  private AsyncLoadService<VideoId, Video> videoService;
  private VideoListAdapter queueAdapter;
  private TextView videoTitle;

  @Override
  protected void onCreate(Bundle savedData) {
    super.onCreate(savedData);
    setContentView(R.layout.now_playing_activity);
    YtRemoteApplication app = (YtRemoteApplication) getApplication();
    // Handed to the controls rather than shown here. Because it is indeterminate and not
    // cancelable, the user cannot close it with Back.
    ProgressDialog progressDialog = new ProgressDialog(this);
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    videoService = app.getVideoService();
    // The services not declared in this class are inherited from BaseActivity, and they are used
    // only after super.onCreate has run.
    nowPlayingControls = new NowPlayingControls(this, videoPlayService,
        sharedPlaylistContentService, screenStatusService, videoService, progressDialog, false);
    nowPlayingControls.init();

    // One queue description supplies both the station name shown at the top and the station that
    // the adapter lists.
    StationDescription queue = app.getStationService().get(StationId.QUEUE);
    ((TextView) findViewById(R.id.now_playing_station)).setText(queue.getName());
    videoTitle = (TextView) findViewById(R.id.now_playing_video);
    queueAdapter = new VideoListAdapter(this, null, null, queue, screenStatusService,
        app.getStationService().getContentService(StationId.QUEUE), sharedPlaylistContentService,
        videoPlayService, videoService, analytics);
    ((ListView) findViewById(R.id.now_playing_queue)).setAdapter(queueAdapter);
  }

  @Override
  public void onBackPressed() {
    // The controls get Back first, and the activity closes only when they report that they did not
    // handle it.
    if (!nowPlayingControls.onBackPressed()) {
      super.onBackPressed();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Receivers are removed from the same application context they were registered on in onResume.
    // Android throws if asked to unregister a receiver it does not know, so the two calls must
    // stay paired.
    nowPlayingControls.unregisterIntentReceiver(getApplicationContext());
    getApplicationContext().unregisterReceiver(intentReceiver);
  }

  @Override
  protected void onResume() {
    super.onResume();
    nowPlayingControls.registerIntentReceiver(getApplicationContext());
    getApplicationContext().registerReceiver(intentReceiver, intentFilter);
    nowPlayingControls.onResume();
    // Redraws right away, because broadcasts sent while the screen was paused reached no receiver.
    showNowPlaying();
  }

  /** Refreshes the queue and shows the title of the current video, loading it when needed. */
  private void showNowPlaying() {
    queueAdapter.refreshView();
    PlayState state = videoPlayService.getPlayState();
    // Without a valid play state there is no video to name, so the title is cleared instead of
    // keeping an old one.
    if (!videoPlayService.isValidPlayState(state)) {
      videoTitle.setText("");
      return;
    }
    videoService.asyncLoad(state.getVideo(), RcAsyncTask.Priority.HIGH,
        new AsyncLoadService.Listener<VideoId, Video>() {
          @Override
          public void onError(VideoId toLoad) {
            // The title stays as it was.
          }

          @Override
          public void onSuccess(Video loaded) {
            // An answer for a video that no longer plays is dropped.
            if (loaded.getId().equals(videoPlayService.getPlayState().getVideo())) {
              videoTitle.setText(loaded.getTitle());
            }
          }
        });
  }
}
