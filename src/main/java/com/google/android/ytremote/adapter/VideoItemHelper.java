/*
 * Fills list-row views with video data, loading missing video details and thumbnails in the
 * background. Callers wrap each row view in a ViewHolder, then call displayOrLoadVideo or
 * displayVideo. These clear the thumbnail, show either a progress bar or the text fields, toggle
 * the now-playing icon and set up the add/delete button. Incomplete videos are requested from the
 * AsyncLoadService, and the caller's listener receives the result; downloadingVideos keeps the
 * same id from being requested twice at once. Thumbnails come from RetrieveThumbnailTask's cache,
 * and on a miss a download is started that tells the adapter to redraw when done.
 */
package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.youtube.utils.Util;
import com.google.android.ytremote.R;
import com.google.android.ytremote.backend.SharedPlaylistContentService;
import com.google.android.ytremote.backend.logic.AsyncLoadService;
import com.google.android.ytremote.backend.logic.ScreenStatusService;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.common.collect.Sets;
import com.google.android.ytremote.common.time.Time;
import com.google.android.ytremote.intent.Intents;
import com.google.android.ytremote.logic.Analytics;
import com.google.android.ytremote.logic.VideoPlayService;
import com.google.android.ytremote.model.PlayState;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.task.RetrieveThumbnailTask;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A helper class for displaying videos in a view. It loads the Thumbnails and
 * the corresponding texts asynchronously.
 */
public class VideoItemHelper {
  /**
   * Five spaces put in front of the title of the video marked as now playing; the rest of the
   * title text is unchanged.
   */
  private static final String NOW_PLAYING_SPACE = "     ";

  private final Activity parentActivity;
  private final BaseAdapter parentAdapter;
  private final ScreenStatusService screenStatusService;
  private final VideoPlayService videoPlayService;
  private final AsyncLoadService<VideoId, Video> videoService;
  private final SharedPlaylistContentService sharedPlaylistContentService;
  private final Analytics analytics;

  /**
   * Ids whose async load is in flight: added before the request and removed on success or error. A
   * concurrent set, so the removals in the load callbacks need no extra locking.
   */
  private final Set<VideoId> downloadingVideos;
  /**
   * Pixel sizes read once from dimension resources and passed to every thumbnail download.
   */
  private final int thumbnailWidth;
  private final int thumbnailHeight;
  /**
   * When false, both queue listeners stay null, and rows outside edit mode hide the add/delete
   * button.
   */
  private final boolean hasAddToQueue;
  private View.OnClickListener addToQueueListner;
  private View.OnClickListener removeFromQueueListner;

  /**
   * Handle views and layout results to avoid calling findViewById for every
   * single video
   */
  static class ViewHolder {
    private View held;
    private ProgressBar titleLoading;
    private TextView author;
    private TextView details;
    private TextView duration;
    private ImageView dragItem;
    private ImageView addOrDelete;
    private ImageView notAvailableOnMobile;
    private ImageView nowPlaying;
    private ImageView thumbnail;
    private TextView title;
    private TextView uploadTime;
    private TextView viewcount;
    private View mainView;

    public ViewHolder(View held) {
      this.held = held;
    }

    public ImageView getAddOrDeleteItem() {
      if (addOrDelete == null) {
        addOrDelete = (ImageView) held.findViewById(R.id.add_or_delete);
      }
      return addOrDelete;
    }

    public View getMainView() {
      if (mainView == null) {
        mainView = held.findViewById(R.id.video_item_main_layout);
      }
      return mainView;
    }

    public ProgressBar getTitleLoading() {
      if (titleLoading == null) {
        titleLoading = (ProgressBar) held.findViewById(R.id.title_loading);
      }
      return titleLoading;
    }

    TextView getAuthor() {
      if (author == null) {
        author = (TextView) held.findViewById(R.id.author);
      }
      return author;
    }

    TextView getDetails() {
      if (details == null) {
        details = (TextView) held.findViewById(R.id.video_details);
      }
      return details;
    }

    ImageView getDragItem() {
      if (dragItem == null) {
        dragItem = (ImageView) held.findViewById(R.id.dragger);
      }
      return dragItem;
    }

    TextView getDuration() {
      if (duration == null) {
        duration = (TextView) held.findViewById(R.id.duration);
      }
      return duration;
    }

    ImageView getNotAvailableOnMobile() {
      if (notAvailableOnMobile == null) {
        notAvailableOnMobile = (ImageView) held.findViewById(R.id.not_available_on_mobile);
      }
      return notAvailableOnMobile;
    }

    ImageView getNowPlaying() {
      if (nowPlaying == null) {
        nowPlaying = (ImageView) held.findViewById(R.id.now_playing_video);
      }
      return nowPlaying;
    }

    ImageView getThumbnail() {
      if (thumbnail == null) {
        thumbnail = (ImageView) held.findViewById(R.id.video_thumbnail);
      }
      return thumbnail;
    }

    TextView getTitle() {
      if (title == null) {
        title = (TextView) held.findViewById(R.id.video_title);
      }
      return title;
    }

    TextView getUploadTime() {
      if (uploadTime == null) {
        uploadTime = (TextView) held.findViewById(R.id.uploadtime);
      }
      return uploadTime;
    }

    View getView() {
      return held;
    }

    TextView getViewcount() {
      if (viewcount == null) {
        viewcount = (TextView) held.findViewById(R.id.views);
      }
      return viewcount;
    }

    /**
     * Compact layouts have one details text instead of separate author, upload-time and view-count
     * fields, so a present details view selects the compact branch everywhere.
     */
    boolean isCompactForm() {
      return getDetails() != null;
    }
  }

  public VideoItemHelper(Activity parentActivity, BaseAdapter parentAdapter,
      ScreenStatusService screenStatusService, AsyncLoadService<VideoId, Video> videoService,
      SharedPlaylistContentService sharedPlaylistContentService, VideoPlayService videoPlayService,
      Analytics analytics, boolean hasAddToQueue) {
    this.parentActivity = parentActivity;
    this.parentAdapter = parentAdapter;
    this.screenStatusService = screenStatusService;
    this.videoService = videoService;
    this.sharedPlaylistContentService = sharedPlaylistContentService;
    this.videoPlayService = videoPlayService;
    this.analytics = analytics;
    this.hasAddToQueue = hasAddToQueue;
    // The two listeners are built together because each one installs the other on the clicked view
    // after it runs.
    if (hasAddToQueue) {
      addToQueueListner = createAddToQueueListner();
      removeFromQueueListner = createRemoveFromQueueListner();
    }
    downloadingVideos = Sets.newSetFromMap(new ConcurrentHashMap<VideoId, Boolean>());

    thumbnailWidth = parentActivity.getResources().getDimensionPixelSize(
        R.dimen.video_thumbnail_width);
    thumbnailHeight = parentActivity.getResources().getDimensionPixelSize(
        R.dimen.video_thumbnail_height);

  }

  /**
   * Displays or triggers an asynchronous load of the video and then calls back
   * the listener.
   * 
   * @param viewHolder The view holder to display the video on
   * @param videoToDisplay The video to load and display
   * @param onVideoLoadedListner The listener to callback when the video is loaded
   */
  public void displayOrLoadVideo(ViewHolder viewHolder, Video videoToDisplay,
      final AsyncLoadService.Listener<VideoId, Video> onVideoLoadedListner) {
    // No delete listener, not marked as now playing, and not in edit mode.
    displayOrLoadVideo(viewHolder, videoToDisplay, onVideoLoadedListner, null, false, false);
  }

  /**
   * Displays or triggers an asynchronous load of the video and then calls back
   * the listener.
   * 
   * @param viewHolder The view holder to display the video on
   * @param videoToDisplay The video to load and display
   * @param loadVideoListener The listener to callback when the video is loaded
   * @param deleteListner delete click listener
   * @param isNowPlayingVideo is the video playing
   * @param editMode should show the delete item and the dragger
   */
  public void displayOrLoadVideo(ViewHolder viewHolder, Video videoToDisplay,
      final AsyncLoadService.Listener<VideoId, Video> loadVideoListener,
      View.OnClickListener deleteListner, boolean isNowPlayingVideo, boolean editMode) {

    VideoId videoId = videoToDisplay.getId();
    // A load starts only for incomplete videos with no request already pending; the row is still
    // drawn below with whatever data the video has now.
    if (isIncomplete(videoToDisplay) && !downloadingVideos.contains(videoId)) {
      loadVideo(videoId, loadVideoListener);
    }

    ProgressBar loading = viewHolder.getTitleLoading();
    // Cleared first because a reused row view may still hold the previous video's bitmap;
    // displayVideo sets it again if the new one is cached.
    viewHolder.getThumbnail().setImageBitmap(null);
    // Any state other than EMPTY, including null, shows the fields that exist; EMPTY shows the
    // spinner and hides every text field and the duration.
    if (videoToDisplay.getLoadingState() != Video.LoadingState.EMPTY) {
      loading.setVisibility(View.GONE);
      displayVideo(videoToDisplay, viewHolder, isNowPlayingVideo);
    } else {
      // We first check it every time here, because we can have stale views to
      // deal with.
      loading.setVisibility(View.VISIBLE);
      viewHolder.getTitle().setVisibility(View.GONE);

      if (viewHolder.isCompactForm()) {
        viewHolder.getDetails().setVisibility(View.GONE);
      } else {
        viewHolder.getAuthor().setVisibility(View.GONE);
        viewHolder.getUploadTime().setVisibility(View.GONE);
        viewHolder.getViewcount().setVisibility(View.GONE);
      }
      viewHolder.getDuration().setVisibility(View.GONE);
    }
    updateNowPlaying(viewHolder, isNowPlayingVideo);
    // Passes the addToQueueListner field, which is null when hasAddToQueue is false, so the button
    // is hidden outside edit mode.
    updateActionButtons(videoToDisplay, viewHolder, editMode, deleteListner, addToQueueListner);
  }

  /**
   * Displays the video progress bar.
   */
  public void displayProgressBar(ViewHolder viewHolder) {
    ProgressBar loading = viewHolder.getTitleLoading();
    viewHolder.getThumbnail().setImageBitmap(null);
    loading.setVisibility(View.VISIBLE);
    viewHolder.getTitle().setVisibility(View.GONE);
    if (viewHolder.isCompactForm()) {
      viewHolder.getDetails().setVisibility(View.GONE);
    } else {
      viewHolder.getAuthor().setVisibility(View.GONE);
      viewHolder.getUploadTime().setVisibility(View.GONE);
      viewHolder.getViewcount().setVisibility(View.GONE);
    }
    viewHolder.getDuration().setVisibility(View.GONE);
    updateNowPlaying(viewHolder, false);
    // With a null video and a null add listener, the button's tag is left as it was and the
    // non-edit branch hides the button, so the missing video is never dereferenced.
    updateActionButtons(null, viewHolder, false, null, null);
  }

  /**
   * Displays the given video. Will not attempt to load the video if is not
   * loaded.
   * 
   * @param viewHolder The view to display the pre-loaded video on.
   * @param videoToDisplay The video displayed
   */
  public void displayVideo(ViewHolder viewHolder, Video videoToDisplay) {
    // Same defaults as the short displayOrLoadVideo: no delete listener, not now playing, not in
    // edit mode.
    displayVideo(viewHolder, videoToDisplay, null, false, false);
  }

  /**
   * Displays the given video. Will not attempt to load the video if is not
   * loaded.
   * 
   * @param viewHolder The view to display the pre-loaded video on.
   * @param videoToDisplay The video displayed
   * @param deleteListner delete request listener
   * @param isNowPlayingVideo is the video currently playing
   * @param editMode should the delete item and the dragger be shown
   */
  public void displayVideo(ViewHolder viewHolder, Video videoToDisplay,
      View.OnClickListener deleteListner, boolean isNowPlayingVideo, boolean editMode) {
    ProgressBar loading = viewHolder.getTitleLoading();
    viewHolder.getThumbnail().setImageBitmap(null);
    loading.setVisibility(View.GONE);
    displayVideo(videoToDisplay, viewHolder, isNowPlayingVideo);
    updateNowPlaying(viewHolder, isNowPlayingVideo);
    updateActionButtons(videoToDisplay, viewHolder, editMode, deleteListner, addToQueueListner);
  }

  private View.OnClickListener createAddToQueueListner() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The tag is the row's Video, set by updateActionButtons; clicks on a view without a tag
        // do nothing.
        if (view.getTag() != null) {
          Video video = (Video) view.getTag();
          analytics.trackEvent(Analytics.Event.VIDEO_LIST_ADD_TO_QUEUE);
          sharedPlaylistContentService.add(video);

          // Send a video added intent
          Intent intent = Intents.IntentAction.QUEUE_MODIFIED_VIDEO_ADDED.asIntent();
          intent.putExtra(Intents.IntentData.VIDEO_ID.toString(), video.getId());
          // Ordered broadcast with no required receiver permission, carrying the added video's id.
          parentActivity.sendOrderedBroadcast(intent, null);

          ((ImageView) view.findViewById(R.id.add_or_delete))
              .setImageResource(R.drawable.btn_tick);
          // The clicked view is the add_or_delete image itself, so findViewById above returns it.
          // It now shows a tick and removes the video on its next click.
          if (removeFromQueueListner != null) {
            view.setOnClickListener(removeFromQueueListner);
          }
        }

      }
    };
  }

  private View.OnClickListener createRemoveFromQueueListner() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (view.getTag() != null) {
          analytics.trackEvent(Analytics.Event.VIDEO_LIST_REMOVE_FROM_QUEUE);

          Video video = (Video) view.getTag();
          PlayState playState = videoPlayService.getPlayState();

          // If the removed video is the one currently playing, playback moves to the next video,
          // and stops when next reports it could not advance. This runs before the video leaves
          // the shared playlist.
          if (videoPlayService.isValidPlayState(playState)
              && playState.getVideo().equals(video.getId())) {
            if (!videoPlayService.next(VideoPlayService.PlayType.USER)) {
              videoPlayService.stop();
            }
          }

          // Removed by id. The broadcast below tells listeners which video left the queue.
          sharedPlaylistContentService.remove(video.getId());

          // Send a video removed intent
          Intent intent = Intents.IntentAction.QUEUE_MODIFIED_VIDEO_REMOVED.asIntent();
          intent.putExtra(Intents.IntentData.VIDEO_ID.toString(), video.getId());
          parentActivity.sendOrderedBroadcast(intent, null);

          ((ImageView) view.findViewById(R.id.add_or_delete))
              .setImageResource(R.drawable.selector_add);
          // Reverts the view to the add icon and the add behavior, mirroring the add listener.
          if (addToQueueListner != null) {
            view.setOnClickListener(addToQueueListner);
          }

        }

      }
    };
  }

  /**
   * Fills the text fields, thumbnail and warning icon from the video without loading anything.
   * Callers then set the now-playing icon and buttons.
   */
  private void displayVideo(Video videoToDisplay, ViewHolder viewHolder,
      boolean isNowPlayingVideo) {

    TextView author = viewHolder.getAuthor();
    TextView titleView = viewHolder.getTitle();
    TextView details = viewHolder.getDetails();
    TextView duration = viewHolder.getDuration();
    TextView uploadTime = viewHolder.getUploadTime();
    ImageView thumbnail = viewHolder.getThumbnail();
    ImageView notAvailableOnMobile = viewHolder.getNotAvailableOnMobile();
    TextView viewcount = viewHolder.getViewcount();

    viewHolder.getTitleLoading().setVisibility(View.GONE);
    thumbnail.setImageBitmap(null);
    updateThumbnail(videoToDisplay, thumbnail);

    // The warning shows only when no screen is connected and the video cannot play on the device;
    // either condition alone hides it.
    if (!screenStatusService.isConnected() && !videoToDisplay.isPlayableLocally()) {
      notAvailableOnMobile.setVisibility(View.VISIBLE);
    } else {
      notAvailableOnMobile.setVisibility(View.GONE);
    }

    // Colour and text are reset on every bind because row views are reused between videos.
    titleView.setTextColor(parentActivity.getResources().getColor(R.color.white_text));
    titleView.setText(videoToDisplay.getTitle());
    
    if (isNowPlayingVideo) {
      // Applied after setText, so the prefix is added to the new title once per bind.
      titleView.setText(NOW_PLAYING_SPACE + titleView.getText());
    }
   
    
    // A non-null details view means the compact layout; author, upload time and view count go into
    // one formatted string.
    if (details != null) {
      details.setText(parentActivity.getResources().getString(
          R.string.control_author_and_views,
          videoToDisplay.getAuthor().toString(),
          videoToDisplay.getViewCount()));
      details.setVisibility(View.VISIBLE);
    } else {
      // The full form passes each resource string through Html.fromHtml, so the format strings can
      // carry markup around the inserted values.
      author.setText(
          Html.fromHtml(parentActivity.getString(R.string.author, videoToDisplay.getAuthor()
              .toString())));
      uploadTime.setText(Html.fromHtml(parentActivity.getString(R.string.upload_time,
          Util.getTimeAgoString(videoToDisplay.getPublicationDateTime(),
              parentActivity.getResources()))));
      viewcount.setText(Html.fromHtml(parentActivity.getString(R.string.views,
          videoToDisplay.getViewCount())));
      author.setVisibility(View.VISIBLE);
      uploadTime.setVisibility(View.VISIBLE);
      viewcount.setVisibility(View.VISIBLE);
      
    }
    // Duration is narrowed to whole int seconds before being formatted.
    duration.setText(Time.secondsToString((int) videoToDisplay.getDuration()));

    titleView.setVisibility(View.VISIBLE);
    duration.setVisibility(View.VISIBLE);
  }

  /**
   * @param videoToDisplay The Video for which we want to know if it doesn't
   *        contain all the information.
   * @return True if the video is incomplete, all the needed fields are not
   *         available and the video needs to be loaded before displaying it.
   */
  private boolean isIncomplete(Video videoToDisplay) {
    // Null or EMPTY always needs loading, and FULL never does. Any other state needs loading only
    // when no screen is connected and the video is not playable locally. For example, a non-FULL,
    // non-EMPTY video with a screen connected is shown as is.
    return (videoToDisplay.getLoadingState() == null)
        || (videoToDisplay.getLoadingState() == Video.LoadingState.EMPTY)
        // without a connected screen, a video not playable locally needs the full loading state
        || ((videoToDisplay.getLoadingState() != Video.LoadingState.FULL)
            && !screenStatusService.isConnected() && !videoToDisplay.isPlayableLocally());
  }

  private void loadVideo(VideoId videoId,
      final AsyncLoadService.Listener<VideoId, Video> loadVideoListener) {
    // Marked before the request so that a rebind during the load does not start a second one.
    downloadingVideos.add(videoId);
    // Requested at HIGH priority. The wrapper listener clears the pending mark and then forwards
    // the outcome to the caller's listener.
    videoService.asyncLoad(videoId, RcAsyncTask.Priority.HIGH,
        new AsyncLoadService.Listener<VideoId, Video>() {
      @Override
      public void onError(VideoId param) {
        // Cleared on failure too, so the next bind of an incomplete video tries the load again.
        downloadingVideos.remove(param);
        loadVideoListener.onError(param);
      }

      @Override
      public void onSuccess(Video result) {
        // The pending mark is removed using the id of the returned video.
        downloadingVideos.remove(result.getId());
        loadVideoListener.onSuccess(result);
      }

    });
  }

  /**
   * The parameter addToQueueListner shadows the field of the same name; the non-edit branch tests
   * only this parameter.
   */
  private void updateActionButtons(Video videoToDisplay, ViewHolder rowHolder, boolean editMode,
      View.OnClickListener deleteListner, View.OnClickListener addToQueueListner) {
    ImageView drager = rowHolder.getDragItem();
    ImageView addOrDelete = rowHolder.getAddOrDeleteItem();
    // The tag lets the queue listeners read the Video on click. With a null video the previous tag
    // stays.
    if (videoToDisplay != null) {
      addOrDelete.setTag(videoToDisplay);
    }
    if (editMode) {
      // With no delete listener, whatever click listener the reused view already had stays
      // attached.
      if (deleteListner != null) {
        addOrDelete.setOnClickListener(deleteListner);
      }
      
      addOrDelete.setVisibility(View.VISIBLE);
      // Edit mode always shows the clear icon and the drag handle, whatever queue state the video
      // has.
      addOrDelete.setImageResource(R.drawable.selector_clear);
      
      drager.setVisibility(View.VISIBLE);
    } else {
      // Outside edit mode, a video already in the shared playlist gets a tick and the remove
      // action; any other video gets the add icon and the add action.
      if (hasAddToQueue && addToQueueListner != null) {
        addOrDelete.setVisibility(View.VISIBLE);
        if (sharedPlaylistContentService.has(videoToDisplay.getId())) {
          addOrDelete.setImageResource(R.drawable.btn_tick);
          addOrDelete.setOnClickListener(removeFromQueueListner);
        } else {
          addOrDelete.setImageResource(R.drawable.selector_add);
          addOrDelete.setOnClickListener(addToQueueListner);
        }
      } else {
        addOrDelete.setVisibility(View.GONE);
      }
      
      // The drag handle is shown only in edit mode.
      drager.setVisibility(View.GONE);
    }
  }

  /**
   * Shows the now-playing icon only for the marked video; other rows have it hidden.
   */
  private void updateNowPlaying(ViewHolder viewHolder, boolean isNowPlayingVideo) {
    ImageView nowPlaying = viewHolder.getNowPlaying();
    if (isNowPlayingVideo) {
      nowPlaying.setVisibility(View.VISIBLE);
    } else {
      nowPlaying.setVisibility(View.GONE);
    }
  }

  private void updateThumbnail(Video videoToDisplay, final ImageView thumbnail) {
    // Without a thumbnail URI the image stays cleared.
    if (videoToDisplay.getThumbnailUri() != null) {
      String uri = videoToDisplay.getThumbnailUri().toString();
      Bitmap currentThumbnail = RetrieveThumbnailTask.getFromCache(uri);
      if (currentThumbnail != null) {
        thumbnail.setImageBitmap(currentThumbnail);
      } else {
        // On a cache miss, a download is started only if none is running for this URI, so many
        // rows with the same thumbnail trigger one request.
        if (!RetrieveThumbnailTask.isDownloading(uri)) {
          new RetrieveThumbnailTask(uri, new RetrieveThumbnailTask.ThumbnailLoadedListener() {
            @Override
            public void onThumbnailLoaded(Bitmap bitmap) {
              // The bitmap argument is not used here. The adapter is told to rebind its rows, and
              // updateThumbnail then checks the cache again for this URI.
              parentAdapter.notifyDataSetChanged();
            }
          }, thumbnailWidth, thumbnailHeight).executeSmallTask();

        }
      }
    }
  }
}
