package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.ytremote.R;
import com.google.android.ytremote.backend.SharedPlaylistContentService;
import com.google.android.ytremote.backend.logic.AsyncLoadService;
import com.google.android.ytremote.backend.logic.ScreenStatusService;
import com.google.android.ytremote.backend.logic.StationContentService;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.common.collect.Sets;
import com.google.android.ytremote.intent.Intents;
import com.google.android.ytremote.logic.Analytics;
import com.google.android.ytremote.logic.VideoPlayService;
import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.model.topic.TrackSnippet;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Adapter for displaying a list of tracks.
 *
 */
public class TrackListAdapter extends SectionAdapter<TrackSnippet> {

  private final SharedPlaylistContentService sharedPlaylistContentService;
  private final ThumbnailHelper thumbnailHelper;
  private final AsyncLoadService<VideoId, Video> videoService;
  private final Analytics analytics;
  private final PlayVideoHelper playVideoHelper;
  private final ScreenStatusService screenStatusService;
  private final StationContentService stationContentService;

  /**
   * Set with all the video ids that are currently being loaded.
   */
  private final Set<VideoId> downloadingVideos;

  /**
   * Rows can only be played when a station description is given; without one no play helper is
   * built and row clicks do nothing.
   */
  public TrackListAdapter(Activity activity, BaseAdapter detourAdapter, List<TrackSnippet> items,
      StationDescription stationDescription, StationContentService stationContentService,
      SharedPlaylistContentService sharedPlaylistContentService, VideoPlayService videoPlayService,
      ScreenStatusService screenStatusService, AsyncLoadService<VideoId, Video> videoService,
      Analytics analytics) {
    super(activity, detourAdapter, R.layout.track_item, items);
    this.sharedPlaylistContentService = sharedPlaylistContentService;
    this.thumbnailHelper = new ThumbnailHelper(this, activity.getResources());
    this.videoService = videoService;
    this.analytics = analytics;
    this.screenStatusService = screenStatusService;
    this.stationContentService = stationContentService;
    // Holds ids with a load in flight. It is backed by a ConcurrentHashMap so load callbacks and
    // getView can both change it without extra locking.
    downloadingVideos = Sets.newSetFromMap(new ConcurrentHashMap<VideoId, Boolean>());

    // If this list is one of the types where the video is clickable
    PlayVideoHelper playVideoHelpert = null;
    if (stationDescription != null) {
      playVideoHelpert = new PlayVideoHelper(this, activity, stationDescription, videoPlayService,
          stationContentService, sharedPlaylistContentService, screenStatusService, videoService,
          analytics);
    }
    // Stays null when there is no station description; the play listener checks for this.
    playVideoHelper = playVideoHelpert;
  }

  @Override
  public View getView(View view, TrackSnippet track) {

    TextView name = (TextView) view.findViewById(R.id.title);
    name.setText(track.getName());

    getVideoView(view, track);

    return view;
  }

  /**
   * On click this listener swaps itself for a remove listener that keeps a reference back to it,
   * so toggling twice restores this same instance.
   */
  private View.OnClickListener createAddToQueueListner(final Video video) {

    return new View.OnClickListener() {

      public void onClick(View v) {
        // v is the add_to_queue ImageView itself, because the listener is set on it; findViewById
        // below returns the view itself when its id matches.
        analytics.trackEvent(Analytics.Event.VIDEO_LIST_ADD_TO_QUEUE);

        // Add the video to the shared playlist

        sharedPlaylistContentService.add(video);

        // Update the image on the button
        View cv = v.findViewById(R.id.add_to_queue);
        ((ImageView) cv).setImageResource(R.drawable.btn_tick);

        // The click handler changes, so replace the listener

        v.setOnClickListener(createRemoveFromQueueListener(video, this));

        // Redraw the list
        notifyDataSetChanged();

        // Broadcast the intent telling everybody that a video has been added to the queue
        Intent intent = Intents.IntentAction.QUEUE_MODIFIED_VIDEO_ADDED.asIntent();
        intent.putExtra(Intents.IntentData.VIDEO_ID.toString(), video.getId());
        // Ordered broadcast with no receiver permission required.
        activity.sendOrderedBroadcast(intent, null);
      }
    };
  }

  private View.OnClickListener createPlayVideoListener(final Video video) {

    return new View.OnClickListener() {

      public void onClick(View v) {
        // Videos are only playable when the list belongs to a station
        if (playVideoHelper != null) {
          playVideoHelper.playVideo(video, -1, PlayVideoHelper.Listener.NOOP);
        }
      }
    };
  }

  /**
   * Removes the video from the shared playlist and puts addToQueueListener back on the button, so
   * the button keeps toggling between the two states.
   */
  private View.OnClickListener createRemoveFromQueueListener(final Video video,
      final View.OnClickListener addToQueueListener) {

    return new View.OnClickListener() {

      public void onClick(View v) {
        // removeFromSharedPlaylist
        analytics.trackEvent(Analytics.Event.VIDEO_LIST_REMOVE_FROM_QUEUE);

        // Removal is by id, while adding takes the whole video.
        sharedPlaylistContentService.remove(video.getId());

        // Update the image on the button
        View cv = v.findViewById(R.id.add_to_queue);
        ((ImageView) cv).setImageResource(R.drawable.selector_add);

        // The click handler changes, so replace the listener

        v.setOnClickListener(addToQueueListener);

        // Redraw the list
        notifyDataSetChanged();

        // Broadcast the intent telling everybody that a video has been removed from the queue
        Intent intent = Intents.IntentAction.QUEUE_MODIFIED_VIDEO_REMOVED.asIntent();
        intent.putExtra(Intents.IntentData.VIDEO_ID.toString(), video.getId());
        activity.sendOrderedBroadcast(intent, null);
      }
    };
  }
  
  /**
   * Retrieves the video.
   */
  private Video getVideo(VideoId videoId) {
    // Null when the track has no video id, there is no station content service, or the service
    // does not hold the video yet. Callers then hide the row's controls.
    return ((videoId != null) && (stationContentService != null)) && stationContentService.has(videoId) ?
        stationContentService.get(videoId) : null;
  }

  /**
   * Rows are recycled, so every bind must set or clear each control and listener. Otherwise a
   * reused row keeps the previous track's state.
   */
  private View getVideoView(View view, TrackSnippet track) {
    ImageView addToQueueView = (ImageView) view.findViewById(R.id.add_to_queue);
    View frame = view.findViewById(R.id.frame);
    View mobileView = view.findViewById(R.id.not_available_on_mobile);
    View playingView = view.findViewById(R.id.main_layout);

    Video video = getVideo(track.getVideoId());

    if (video != null) {
      View.OnClickListener addToQueueListner = createAddToQueueListner(video);

      // Get the thumbnail for the video
      thumbnailHelper.displayThumbnail(view, R.id.video_thumbnail, track.getVideoUrl(), 0);

      // Show the button if the video is not currently in the queue
      VideoId videoId = video.getId();

      // Queue membership is read again on each bind. A recycled row may show an icon that an
      // earlier click set for another video.
      if (!sharedPlaylistContentService.has(videoId)) {
        addToQueueView.setImageResource(R.drawable.selector_add);
        addToQueueView.setOnClickListener(addToQueueListner);
      } else {
        addToQueueView.setImageResource(R.drawable.btn_tick);
        // The add listener is passed in so one remove click returns the button to adding.
        addToQueueView.setOnClickListener(createRemoveFromQueueListener(video, addToQueueListner));
      }
      addToQueueView.setVisibility(View.VISIBLE);
      frame.setVisibility(View.VISIBLE);

      playingView.setOnClickListener(createPlayVideoListener(video));

      updateNotAvailableOnMobileView(mobileView, video);
    } else {
      addToQueueView.setVisibility(View.GONE);
      frame.setVisibility(View.GONE);
      mobileView.setVisibility(View.GONE);
      // Cleared so a recycled row cannot start the previous track's video.
      playingView.setOnClickListener(null);
    }

    return view;
  }

  /**
   * Updates a view containing the message that the video is not available
   * on mobile.
   * 
   * @param mobileView the view to update.
   * @param video the video.
   */
  private void updateNotAvailableOnMobileView(View mobileView, Video video) {

    // Applies only when no screen is connected and the video cannot play locally. A fully loaded
    // video shows the message. A partly loaded one hides it and starts a single load; a success
    // updates the station content and redraws, so the next bind sees FULL.
    final VideoId videoId = video.getId();

    if (!screenStatusService.isConnected() && !video.isPlayableLocally()) {

      if (video.getLoadingState() == Video.LoadingState.FULL) {
        mobileView.setVisibility(View.VISIBLE);
      } else {
        mobileView.setVisibility(View.GONE);

        // Only one load request per id at a time. The id is removed again on error or success, so
        // a later bind can retry.
        if (!downloadingVideos.contains(videoId)) {
          downloadingVideos.add(videoId);

          AsyncLoadService.Listener<VideoId, Video> listener =
              new AsyncLoadService.Listener<VideoId, Video>() {

                @Override
                public void onError(VideoId key) {
                  // Uses the key passed to the callback; onSuccess uses the captured id instead.
                  downloadingVideos.remove(key);
                }

                @Override
                public void onSuccess(Video result) {
                  // Remove the key from the downloading set.
                  downloadingVideos.remove(videoId);

                  // Add this video to the station content service.
                  stationContentService.updateVideo(result);

                  // Notify that the list is dirty and should be redrawn.
                  notifyDataSetChanged();
                }
              };

          videoService.asyncLoad(videoId, RcAsyncTask.Priority.NORMAL, listener);
        }
      }
    } else {
      mobileView.setVisibility(View.GONE);
    }
  }
}
