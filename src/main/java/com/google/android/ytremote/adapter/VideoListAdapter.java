/*
 * Maps a station's video list, read from StationContentService, to list rows and keeps it in step
 * with paging, per-video loads, drag-and-drop moves, deletes and taps. Scrolling to the last row
 * starts a LoadNextPageTask unless paging is suspended or a load is already flagged; its
 * completion re-reads the list through refreshView. The playlist field is a snapshot that is
 * replaced with stationContentService.list() after service changes, and notifyDataSetChanged also
 * notifies the parent MultiSectionAdapter. Rows are bound by VideoItemHelper, whose per-video
 * results flow back through LoadVideoListener into the service.
 */
package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.youtube.ui.DragAndDropListView;
import com.google.android.youtube.ui.StatusHelper;
import com.google.android.youtube.ui.Toasts;
import com.google.android.ytremote.R;
import com.google.android.ytremote.adapter.VideoItemHelper.ViewHolder;
import com.google.android.ytremote.backend.SharedPlaylistContentService;
import com.google.android.ytremote.backend.logic.AsyncLoadService;
import com.google.android.ytremote.backend.logic.AsyncLoadService.Listener;
import com.google.android.ytremote.backend.logic.ScreenStatusService;
import com.google.android.ytremote.backend.logic.StationContentService;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.backend.util.RcAsyncTask.Priority;
import com.google.android.ytremote.backend.util.RcAsyncTask.ResponseStatus;
import com.google.android.ytremote.intent.Intents;
import com.google.android.ytremote.logic.Analytics;
import com.google.android.ytremote.logic.VideoPlayService;
import com.google.android.ytremote.logic.exception.AuthenticationException;
import com.google.android.ytremote.logic.exception.BackendUnavailableException;
import com.google.android.ytremote.logic.exception.NotFoundException;
import com.google.android.ytremote.model.PlayState;
import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A basic adapter to map an array of videos to views.
 */
public class VideoListAdapter extends BaseAdapter implements OnScrollListener,
    DragAndDropListView.DropListener {

  private static final String LOG_TAG = VideoListAdapter.class.getCanonicalName();
  private final Activity parentActivity;
  private final MultiSectionAdapter parentAdapter;
  private final StationContentService stationContentService;
  private final VideoPlayService videoPlayService;
  private final Analytics analytics;

  protected final StatusHelper statusHelper;

  /**
   * Snapshot of the service's list; it is replaced rather than edited, and clear() sets an empty
   * list without touching the service.
   */
  private List<Video> playlist;

  /**
   * Most recently started page task, kept so cancelLoadNextPage can cancel it; the reference is
   * not cleared when the task ends.
   */
  private LoadNextPageTask loadNextPageTask;

  /**
   * Set by onScroll before a page task starts and reset in the task's onPostExecute or onError;
   * while set, onScroll starts no further load.
   */
  private final AtomicBoolean loading = new AtomicBoolean(false);

  /**
   * Set when the service list starts empty or by clear(), and cleared by refreshView,
   * onStationContentLoaded or setLoadingSuspended(false); while set, onScroll never pages.
   */
  private final AtomicBoolean loadingSuspended = new AtomicBoolean(false);

  /**
   * Wall-clock milliseconds of the last change into a state other than touch scrolling.
   */
  private long lastScrollTime;

  private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

  private final Toasts toastWindow;

  private final StationDescription station;

  private boolean inEditMode;

  private final OnClickListener deleteListner;

  private final VideoItemHelper videoItemHelper;

  /**
   * Caps getCount; the shorter constructor passes Integer.MAX_VALUE so the cap has no effect
   * there.
   */
  private final Integer maxSize;

  private final PlayVideoHelper playVideoHelper;

  /**
   * When true, getView inflates a new row on every call and picks the layout from the parent's
   * width against listItemThreshold.
   */
  private final boolean hasMinimalLayout;

  private final int minimalLayoutResId;

  private final int listItemThreshold;

  private final class LoadNextPageTask extends RcAsyncTask<Void, Void, List<Video>> {

    public LoadNextPageTask(Priority priority) {
      super("Loading next page for " + station.getName(), priority);
    }

    @Override
    protected List<Video> doInBackground(Void... params) {
      // Every exception is logged and turned into a null result, which onPostExecute shows as a
      // loading error.
      try {
        return stationContentService.loadNextPage();
      } catch (NotFoundException e) {
        Log.e(LOG_TAG, "Error loading more videos", e);
      } catch (BackendUnavailableException e) {
        Log.e(LOG_TAG, "Error loading more videos", e);
      } catch (AuthenticationException e) {
        Log.e(LOG_TAG, "Error loading more videos", e);
      } catch (Exception e) {
        Log.e(LOG_TAG, "Error loading more videos", e);
      }
      return null;
    }

    @Override
    protected void onError(ResponseStatus error) {
      loading.set(false);
      statusHelper.setMessage("Cancelled ... ", false);
    }

    @Override
    protected void onPostExecute(List<Video> result) {
      // The flag is reset before the cancellation check, so the result being ignored does not
      // block later page loads.
      loading.set(false);
      if (!isCancelled()) {
        if (result != null) {
          statusHelper.hide();
          // refreshView re-reads the whole list from the service, so the returned page itself is
          // not used here.
          refreshView();
        } else {
          statusHelper.setErrorMessage(R.string.error_loading_video_list, false /* autoHide */);
        }
      }
    }

    @Override
    protected void onPreExecute() {
      statusHelper.setMessage(R.string.loading, true /* autoHide */);
    }
  }

  private final class LoadVideoListener implements Listener<VideoId, Video> {

    @Override
    public void onError(VideoId toLoad) {
      // A video that fails to load is dropped from the service, and the snapshot is re-read so its
      // row disappears.
      stationContentService.remove(toLoad);
      playlist = stationContentService.list();
      notifyDataSetChanged();
    }

    @Override
    public void onSuccess(Video loaded) {
      // Loaded details replace the stored entry before the snapshot is re-read.
      stationContentService.updateVideo(loaded);
      playlist = stationContentService.list();
      notifyDataSetChanged();
    }

  }

  public VideoListAdapter(Activity parentActivity, MultiSectionAdapter parentAdapter,
      StatusHelper statusHelper, StationDescription station, Integer maxSize,
      ScreenStatusService screenStatusService,
      StationContentService stationContentService,
      SharedPlaylistContentService playlistContentService, VideoPlayService videoPlayService,
      AsyncLoadService<VideoId, Video> videoService, Analytics analytics,
      boolean hasMinimalLayout, int minimalLayoutResId, int listItemThreshold) {
    this.parentActivity = parentActivity;
    this.parentAdapter = parentAdapter;
    this.stationContentService = stationContentService;
    this.videoPlayService = videoPlayService;
    this.analytics = analytics;
    // An empty initial list suspends paging until refreshView or onStationContentLoaded runs.
    this.playlist = stationContentService.list();
    if (playlist.isEmpty()) {
      this.loadingSuspended.set(true);
    }
    this.station = station;
    this.statusHelper = statusHelper;
    this.toastWindow = new Toasts(parentActivity);
    this.inEditMode = false;
    this.deleteListner = createDeleteListner();
    // Status display in rows is turned off only for the queue station.
    this.videoItemHelper = new VideoItemHelper(parentActivity, this, screenStatusService,
        videoService, playlistContentService, videoPlayService, analytics,
        station.getId() != StationId.QUEUE /* showStatus */);
    this.maxSize = maxSize;
    this.playVideoHelper = new PlayVideoHelper(this, parentActivity, station, videoPlayService,
        stationContentService, playlistContentService, screenStatusService, videoService,
        analytics);
    this.hasMinimalLayout = hasMinimalLayout;
    this.minimalLayoutResId = minimalLayoutResId;
    this.listItemThreshold = listItemThreshold;
  }

  public VideoListAdapter(Activity parentActivity, MultiSectionAdapter parentAdapter,
      StatusHelper statusHelper, StationDescription station,
      ScreenStatusService screenStatusService,
      StationContentService stationContentService,
      SharedPlaylistContentService playlistContentService, VideoPlayService videoPlayService,
      AsyncLoadService<VideoId, Video> videoService, Analytics analytics) {
    // Delegates with no size cap, no minimal layout and a threshold of 0.
    this(parentActivity, parentAdapter, statusHelper, station, Integer.MAX_VALUE,
        screenStatusService, stationContentService, playlistContentService, videoPlayService,
        videoService, analytics, false, 0, 0);
  }

  /**
   * Cancels loading for next page.
   */
  public void cancelLoadNextPage() {
    if (loadNextPageTask != null) {
      // Passing true asks for the running background call to be interrupted.
      loadNextPageTask.cancel(true);
    }
  }

  /**
   * Clears current video list.
   */
  public void clear() {
    this.playlist = new ArrayList<Video>();
    this.loadingSuspended.set(true); // don't load
    notifyDataSetChanged();
  }

  @Override
  public void drop(int from, int to) {
    // The target is clamped to the last index and passed to the service as a relative offset; for
    // example, size 5, from 1, to 9 gives newPosition 4 and an offset of +3.
    int newPosition = Math.min(to, playlist.size() - 1);
    VideoId movedVideo = playlist.get(from).getId();
    // The snapshot can lag behind the service, so the video's presence is checked before moving.
    if (!stationContentService.has(movedVideo)) {
      Log.i(LOG_TAG, "Oooops. The video "
          + movedVideo
          + " was removed from the list. Will not move it.");
    } else {
      stationContentService.move(movedVideo, newPosition - from);
      analytics.trackEvent(Analytics.Event.VIDEO_LIST_MOVE_VIDEO, station);
      refreshView();
    }
  }

  @Override
  public int getCount() {
    // Rows beyond maxSize are hidden even though they stay in the playlist.
    return Math.min(maxSize, playlist.size());
  }

  public Object getItem(int position) {
    // Items are exposed as VideoId values, not Video objects.
    return playlist.get(position).getId();
  }

  public long getItemId(int position) {
    // Every item reports id 0.
    return 0;
  }

  public long getLastScrollTime() {
    return lastScrollTime;
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    // Positions past the maxSize cap yield no view.
    if (position >= getCount()) {
      return null;
    }

    final Video videoToDisplay = playlist.get(position);
    final LinearLayout videoItem;  // The top level view
    final ViewHolder rowHolder;    // Holder for the row content

    // Create/restore the view.
    if (convertView == null || hasMinimalLayout) {
      videoItem = (LinearLayout) parentActivity.getLayoutInflater().inflate(
          getItemLayout(parent.getWidth()), /* root */ null);
      rowHolder = new ViewHolder(videoItem);
      videoItem.setTag(rowHolder);
    } else {
      videoItem = (LinearLayout) convertView;
      rowHolder = (ViewHolder) convertView.getTag();
      // A recycled view without a ViewHolder is returned unchanged and unbound.
      if (rowHolder == null) {
        return convertView;
      }
    }

    // Attach the view to the video.
    videoItemHelper.displayOrLoadVideo(rowHolder, videoToDisplay, new LoadVideoListener(),
        deleteListner, isNowPlayingVideo(videoToDisplay.getId()), inEditMode);

    // Set up the on-click listener.
    View mainLayout = videoItem.findViewById(R.id.video_item_main_layout);
    // A new listener is attached per bind, capturing this row's video.
    mainLayout.setOnClickListener(createOnVideoClickListener(videoToDisplay));
    return videoItem;
  }

  /**
   * Hides an otherwise standard loading message in the status field.
   */
  public void hideLoadingMessage() {
    if (statusHelper != null) {
      statusHelper.hide();
    }
  }

  @Override
  public boolean isEnabled(int position) {
    // Disables items to allow having buttons inside items.
    return false;
  }

  public boolean isInEditMode() {
    return inEditMode;
  }

  public boolean isScrollStateIdle() {
    return this.scrollState == OnScrollListener.SCROLL_STATE_IDLE;
  }

  @Override
  public void notifyDataSetChanged() {
    // The parent adapter is notified too, so a list that shows this adapter as a section redraws
    // as well.
    super.notifyDataSetChanged();
    if (parentAdapter != null) {
      parentAdapter.notifyDataSetChanged();
    }
  }

  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    // Equals totalItemCount when the last item is on screen; for example, first 10 plus 5 visible
    // against 15 total starts a load.
    int lastInScreen = firstVisibleItem + visibleItemCount;
    if (stationContentService.hasNextPage() && !loadingSuspended.get() && !loading.get()
        && (lastInScreen == totalItemCount)) {
      // The flag is set before the task is created, so a scroll callback that arrives before the
      // task runs cannot start a second load.
      loading.set(true);
      Priority priority = Priority.NORMAL;
      // A visible list gets its page loaded at high priority; a hidden one uses normal priority.
      if (view.isShown()) {
        priority = Priority.HIGH;
      }
      this.loadNextPageTask = new LoadNextPageTask(priority);
      this.loadNextPageTask.executeSerial();
    }
  }

  public void onScrollStateChanged(AbsListView view, int scrollState) {
    // Only real changes into idle or fling are timed; repeated reports of the same state are
    // ignored.
    if ((this.scrollState != scrollState)
        && (scrollState != OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)) {
      lastScrollTime = System.currentTimeMillis();
    }
    this.scrollState = scrollState;
  }

  /**
   * Reloads the playlist and notifies that station content has been loaded.
   */
  public void onStationContentLoaded() {
    this.loadingSuspended.set(false);
    this.statusHelper.hide();
    this.playlist = stationContentService.list();
    notifyDataSetChanged();
  }

  public void refreshView() {
    // Any refresh also resumes paging that clear() or an empty start had suspended.
    this.loadingSuspended.set(false);
    this.playlist = stationContentService.list();
    if ((station.getId() != StationId.QUEUE) && playlist.isEmpty()
        && !stationContentService.hasNextPage()) {
      // Outside the queue, an empty list with no further pages means there are no playable
      // videos, so show a status message saying so.
      showNoPlayableVideosMessage();
    }
    notifyDataSetChanged();
  }

  public void setEditMode(boolean inEditMode) {
    this.inEditMode = inEditMode;
  }

  /**
   * Controls whether we should stop to load station content at this moment or not.
   */
  public void setLoadingSuspended(boolean loadingSuspended) {
    this.loadingSuspended.set(loadingSuspended);
  }

  public void showNoPlayableVideosMessage() {
    String string = parentActivity.getResources().getString(R.string.error_no_playable_videos_in_playlist,
        station.getName());
    statusHelper.setMessage(Html.fromHtml(string), false /* autoHide */);
  }

  public void showStatusMessage(int statusMessage) {
    if (statusHelper != null) {
      statusHelper.setMessage(statusMessage, true /* autoHide */);
    }
  }

  private OnClickListener createDeleteListner() {
    return new OnClickListener() {
      public void onClick(View v) {
        // The delete button's tag is expected to hold the row's Video.
        Video video = (Video) v.getTag();
        deleteVideo(video);
      }
    };
  }

  private OnClickListener createOnVideoClickListener(final Video video) {
    return new OnClickListener() {
      public void onClick(View v) {
        // Taps do nothing in edit mode; -1 is passed as the position.
        if (!inEditMode) {
          playVideoHelper.playVideo(video, -1 /* position */, new PlayVideoHelper.Listener() {

            public void onError() {
              // Nothing to do here.
            }

            public void onVideoPlayed() {
              // Redrawing after a play moves the now-playing marker to the new video.
              notifyDataSetChanged();
            }
          });
        }
      }
    };
  }

  private void deleteVideo(Video video) {
    analytics.trackEvent(Analytics.Event.VIDEO_LIST_REMOVE_VIDEO, station);
    PlayState playState = videoPlayService.getPlayState();
    // In the queue, the video that is currently playing cannot be deleted; a toast is shown
    // instead.
    if (playState != null && station.getId().equals(StationId.QUEUE)
        && video.getId().equals(playState.getVideo())) {
      toastWindow.showMiddleToast(R.string.cannot_delete_video,
          Toast.LENGTH_SHORT);
    } else {
      stationContentService.remove(video.getId());
      if (station.getId() == StationId.QUEUE) {
        // After removing a video from the queue, an ordered broadcast carrying its id announces
        // the change.
        Intent intent = Intents.IntentAction.QUEUE_MODIFIED_VIDEO_REMOVED.asIntent();
        intent.putExtra(Intents.IntentData.VIDEO_ID.toString(), video.getId());
        parentActivity.sendOrderedBroadcast(intent, null /* receiverPermission */);
      }
      refreshView();
    }
  }

  private int getItemLayout(int width) {
    // For example, with a minimal layout, a threshold of 480 and a width of 320, the minimal
    // layout is used; at width 600 the standard row is used.
    return (hasMinimalLayout && width < listItemThreshold) ? minimalLayoutResId : R.layout.video_item;
  }

  private boolean isNowPlayingVideo(VideoId videoToDisplay) {
    PlayState playState = videoPlayService.getPlayState();
    // Only true for the queue station, when the play state is valid and names this video.
    return (videoPlayService.isValidPlayStateVideo(playState)
          && StationId.QUEUE.equals(station.getId())
          && playState.getVideo().equals(videoToDisplay));
  }

}
