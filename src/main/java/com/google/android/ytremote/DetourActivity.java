/*
 * Shows details for a topic whose id arrives as the "topicId" string extra. onStart requests the
 * topic asynchronously; on success, a list is filled with sections chosen by the topic's type. A
 * second related-videos list is added when the layout has one. A now-playing bar built in onCreate
 * gets back presses first and manages its own receiver. Both receivers are registered in onResume
 * and unregistered in onPause, and play-state broadcasts refresh the adapters. detoursTopic keeps
 * the last loaded topic, so restarting with the same id only refreshes the lists instead of
 * loading again.
 */
package com.google.android.ytremote;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.google.android.youtube.utils.Distance;
import com.google.android.ytremote.adapter.DetourAdapterBuilder;
import com.google.android.ytremote.adapter.MultiSectionAdapter;
import com.google.android.ytremote.backend.logic.AsyncLoadService;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.intent.Intents;
import com.google.android.ytremote.model.TopicId;
import com.google.android.ytremote.model.TopicRequest;
import com.google.android.ytremote.model.topic.Topic;

import java.util.Locale;

/**
 * Activity supposed to display different topic information.
 */
public class DetourActivity extends BaseActivity {

  /**
   * A receiver of intents being sent from some other component to this
   * activity.
   */
  private final class IntentReceiver extends BroadcastReceiver {

    /**
     * Any exception, including a missing extras bundle, is logged instead of being thrown from the
     * receiver.
     */
    public void onReceive(Context context, Intent intent) {
      try {
        // Any action other than the two handled cases leaves the switch with no effect.
        Intents.IntentAction intentAction = Intents.IntentAction.fromIntent(intent);
        switch (intentAction) {
          case PLAYSTATE_CHANGED:
            DetourActivity.this.onPlayStateChanged();
            break;
          case BIG_SCREEN_PLAYER_STATE_CHANGED: {
            // Only a state of zero or more triggers a refresh; negative values are ignored.
            int state = intent.getExtras().getInt(Intents.IntentData.PLAYER_STATE_DATA.name());
            if (state >= 0) {
              DetourActivity.this.onPlayStateChanged();
            }
            break;
          }
        }
      } catch (Exception e) {
        Log.e(LOG_TAG, "Error receiving intent: " + intent, e);
      }
    }
  }

  /**
   * Hints that there should be at most 3 items in a section.
   */
  private static final int MAX_SECTION_SIZE = 3;

  private static final String LOG_TAG = DetourActivity.class.getCanonicalName();

  /**
   * One filter is shared by every instance. Priority 997 orders this receiver relative to others
   * for ordered broadcasts, where higher priorities run first.
   */
  private static IntentFilter intentFilter;
  static {
    intentFilter = new IntentFilter();
    intentFilter.addAction(Intents.IntentAction.BIG_SCREEN_PLAYER_STATE_CHANGED.toString());
    intentFilter.addAction(Intents.IntentAction.PLAYSTATE_CHANGED.toString());
    intentFilter.setPriority(997);
  }

  private YtRemoteApplication app;

  private IntentReceiver intentReceiver;

  private AsyncLoadService<TopicRequest, Topic> topicService;

  private MultiSectionAdapter detourAdapter;

  private Topic detoursTopic;

  private MultiSectionAdapter relatedVideosAdapter;

  private NowPlayingControls nowPlayingControls;

  private ProgressDialog progressDialog;

  /**
   * Last known location, sent with the topic request and reused for movie showtimes.
   */
  private Location location;

  /**
   * Pixel size read from resources and passed to the related-videos builder.
   */
  private int minimalItemThreshold;

  private int maxVideoSectionSize;

  @Override
  public void onBackPressed() {
    // The now-playing controls get the back press first; the activity handles it only if they
    // decline.
    if (!nowPlayingControls.onBackPressed()) {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedData) {
    super.onCreate(savedData);

    setContentView(R.layout.detour_activity);

    app = (YtRemoteApplication) getApplication();
    topicService = app.getTopicService();

    progressDialog = new ProgressDialog(this);
    progressDialog.setIndeterminate(true);
    // Cannot be dismissed by the user; it is handed to NowPlayingControls, which controls its
    // display.
    progressDialog.setCancelable(false);

    intentReceiver = new IntentReceiver();

    nowPlayingControls = new NowPlayingControls(
        this, app.getVideoPlayService(), app.getSharedPlaylistContentService(),
        app.getScreenStatusService(), app.getVideoService(), progressDialog,
        findViewById(R.id.use_feedback_controls) != null);
    
    minimalItemThreshold = getResources().
        getDimensionPixelSize(R.dimen.detour_video_threshold);
    maxVideoSectionSize = getResources().getInteger(R.integer.max_video_section_size);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Mirrors the registrations in onResume; the two calls must stay paired, because unregistering
    // a receiver that is not registered throws.
    nowPlayingControls.unregisterIntentReceiver(getApplicationContext());
    unregisterReceiver(intentReceiver);
  }

  @Override
  protected void onResume() {
    super.onResume();

    nowPlayingControls.registerIntentReceiver(getApplicationContext());
    registerReceiver(intentReceiver, intentFilter);

    nowPlayingControls.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
    Intent intent = getIntent();
    String topicIdAsString = intent.getStringExtra("topicId");
    // Without the extra, the screen stays empty and only a warning is logged.
    if (topicIdAsString == null) {
      Log.w(LOG_TAG, "Warning - no entity id to load; doing exactly nothing");
    } else {
      TopicId topicId = new TopicId(topicIdAsString);

      // The same id as the loaded topic only refreshes the existing adapters. While a load is
      // still pending, detoursTopic is null, so the topic is requested again.
      if (detoursTopic != null && detoursTopic.getId().equals(topicId)) {
        Log.w(LOG_TAG, "Same topic id, will not dispaly it again");
        if (detourAdapter != null) {
          detourAdapter.notifyDataSetChanged();
        }
        if (relatedVideosAdapter != null) {
          relatedVideosAdapter.notifyDataSetChanged();
        }
      } else {
        location = Distance.getLastKnownLocation(this);
        // The request carries the device language code, the country from the country service and
        // the location.
        TopicRequest request = new TopicRequest(
            topicId, Locale.getDefault().getLanguage(), app.getCountryService().getCountry(),
            location);

        findViewById(R.id.topic_loading).setVisibility(View.VISIBLE);
        AsyncLoadService.Listener<TopicRequest, Topic> topicServiceListener =
            new AsyncLoadService.Listener<TopicRequest, Topic>() {
              @Override
              public void onError(TopicRequest request) {
                // On failure the user sees a toast, the spinner is hidden and the activity closes.
                toasts.showMiddleToast(R.string.error_loading_topic, -1);
                findViewById(R.id.topic_loading).setVisibility(View.GONE);
                finish();
              }

              @Override
              public void onSuccess(Topic entity) {
                findViewById(R.id.topic_loading).setVisibility(View.GONE);
                detoursTopic = entity;
                displayEntity(detoursTopic);

                // The page name is the activity's simple class name, a slash and the topic name.
                analytics.trackPage(
                    DetourActivity.this.getClass().getSimpleName() + "/" + detoursTopic.getName());
              }
            };
        topicService.asyncLoad(request, RcAsyncTask.Priority.HIGH, topicServiceListener);

        // Runs each time a new topic load starts, not when the same topic is only refreshed.
        nowPlayingControls.init();
      }
    }
  }

  /**
   * Each section is capped at MAX_SECTION_SIZE items; any type without its own case gets summary,
   * tweets and news.
   */
  private MultiSectionAdapter buildAdapter(Topic entity, boolean addRelatedVideos) {
    DetourAdapterBuilder adapterBuilder =
        new DetourAdapterBuilder(this, entity, MAX_SECTION_SIZE);
    switch (entity.getType()) {
      case ALBUM:
        adapterBuilder
            .addSummary()
            .addTracks()
            .addNews();
        break;
      case ARTIST:
        adapterBuilder
            .addSummary()
            .addAlbums()
            .addTweets()
            .addNews()
            .addInfluences();
        break;
      case ACTOR:
        adapterBuilder
            .addSummary()
            .addMovies()
            .addTvShows()
            .addTweets()
            .addNews();
        break;
      case BAND:
        adapterBuilder
            .addSummary()
            .addMembers()
            .addAlbums()
            .addNews();
        break;
      case DIRECTOR:
        adapterBuilder
            .addSummary()
            .addMovies()
            .addTweets()
            .addNews();
        break;
      case TV_EPISODE:
        adapterBuilder
            .addSummary()
            .addCast()
            .addNews();
        break;
      case TV_PROGRAM:
        adapterBuilder
            .addTvShowSummary()
            .addCast()
            .addCreators()
            .addAwards()
            .addNews();
        break;
      // Only movies use the location and country, for showtimes.
      case MOVIE:
        adapterBuilder
            .addMovieSummary()
            .addTrailer()
            .addShowtime(location, app.getCountryService().getCountry())
            .addCast()
            .addAwards()
            .addFilmingLocations()
            .addNews();
        break;
      case SONG:
        adapterBuilder
            .addSummary()
            .addArtists()
            .addAlbums()
            .addNews();
        break;
      default:
        adapterBuilder
            .addSummary()
            .addTweets()
            .addNews();
        break;
    }
    // Related videos join the main list only when the layout has no separate list for them.
    if (addRelatedVideos) {
      adapterBuilder.addRelatedVideos();
    }
    return adapterBuilder.build();
  }

  private void displayEntity(Topic entity) {
    ListView listView = (ListView) findViewById(R.id.topic);
    listView.setDivider(null);
    listView.setDividerHeight(0);
    listView.setSelector(R.drawable.black);

    ListView videoListView = (ListView) findViewById(R.id.related_videos);

    // A null videoListView means a single-list layout, so related videos are built into the main
    // adapter.
    detourAdapter = buildAdapter(entity, videoListView == null);
    listView.setAdapter(detourAdapter);
    listView.setOnItemClickListener(detourAdapter);

    if (videoListView != null) {
      videoListView.setDivider(null);
      videoListView.setDividerHeight(0);
      videoListView.setSelector(R.drawable.black);
      relatedVideosAdapter = new DetourAdapterBuilder(this, entity, maxVideoSectionSize)
          .addRelatedVideos(true, minimalItemThreshold, R.layout.minimal_video_item)
          .build();
      // ListView rejects an adapter with no view types, so an adapter without sections is replaced
      // by null.
      if (relatedVideosAdapter.getViewTypeCount() > 0) {
        videoListView.setAdapter(relatedVideosAdapter);
        videoListView.setOnItemClickListener(relatedVideosAdapter);
      } else {
        videoListView.setAdapter(null);
      }
    }
  }

  /**
   * Called when the playstate has been changed, for example, a play or pause
   * has been executed.
   */
  private void onPlayStateChanged() {
    // Both adapters stay null until a topic first loads, so early broadcasts are ignored.
    if (detourAdapter != null) {
      detourAdapter.notifyDataSetChanged();
    }
    if (relatedVideosAdapter != null) {
      relatedVideosAdapter.notifyDataSetChanged();
    }
  }
}
