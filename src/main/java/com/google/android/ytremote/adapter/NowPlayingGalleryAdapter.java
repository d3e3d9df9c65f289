/*
 * Backs a Gallery that shows the shared play queue: position 0 is an edit button and positions
 * 1..n show content[position - 1]. getView binds thumbnails, asks for missing video details and
 * thumbnails in the background, and starts the appear and disappear animations for videos marked
 * through setNewlyAddedVideo and setRemovedVideo. While an animation or a scroll started by moveTo
 * is running, notifyDataSetChanged and refreshContent do nothing. The animation listeners and
 * GalleryScroller call refreshContent when they finish, so the held-back queue changes are applied
 * then. Clicks play a video, or open the watch screen when playback is on the device; long clicks
 * offer an edit dialog.
 */
package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Scroller;

import com.google.android.youtube.ui.Toasts;
import com.google.android.ytremote.R;
import com.google.android.ytremote.StationActivity;
import com.google.android.ytremote.TabletWatchActivity;
import com.google.android.ytremote.WatchActivity;
import com.google.android.ytremote.WatchActivityProxy;
import com.google.android.ytremote.backend.SharedPlaylistContentService;
import com.google.android.ytremote.backend.logic.AsyncLoadService;
import com.google.android.ytremote.backend.logic.ScreenStatusService;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.common.collect.Sets;
import com.google.android.ytremote.logic.Analytics;
import com.google.android.ytremote.logic.VideoPlayService;
import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.task.RetrieveThumbnailTask;
import com.google.android.ytremote.util.Preconditions;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Adapter that adapts the view that shows the current queue to 
 * the java entities.
 */
public class NowPlayingGalleryAdapter extends BaseAdapter implements
    AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
  
  private static final String LOG_TAG = NowPlayingGalleryAdapter.class.getCanonicalName();
  
  private final Activity activity;
  private final SharedPlaylistContentService sharedPlaylistContentService;
  private final AsyncLoadService<VideoId, Video> videoService;
  private final VideoPlayService videoPlayService;
  private final ScreenStatusService screenStatusService;
  private final Analytics analytics;
  private final Gallery gallery;

  private final Toasts toasts;
  
  /**
   * Ids whose full details are being loaded; getView checks it so each rebind does not issue
   * another load for the same id. It is backed by a ConcurrentHashMap because the load callbacks
   * remove entries.
   */
  private final Set<VideoId> downloadingVideos;

  /**
   * Snapshot of the queue; it is replaced only in the constructor and in refreshContent, so it can
   * lag behind the service while animations or scrolls are running.
   */
  private List<Video> content;
  
  /**
   * lastVideoAdded is the video that should play the appear animation; animatedVideoIn records
   * which one already got it, so later rebinds do not restart it. The in-animation listener clears
   * both when the animation ends.
   */
  private VideoId lastVideoAdded;
  private VideoId animatedVideoIn;
  private final AtomicBoolean animatingIn = new AtomicBoolean();
  private final Animation thumbnailIn;
  
  /**
   * Removal counterpart of the pair above; the out-animation listener clears both when the
   * animation ends.
   */
  private VideoId removedVideo;
  private VideoId animatedVideoOut;
  private final AtomicBoolean animatingOut = new AtomicBoolean();
  private final Animation thumbnailOut;
  private final GalleryScroller galleryScroller;

  /**
   * Pixels the gallery moves per item, the item width plus the spacing; for example 100 + 10 gives
   * 110 px per position.
   */
  private final int scrollWidth;
  private final View.OnClickListener editClickedListener;

  /**
   * Id drawn with the now-playing icon; it is set by onItemClick or setNowPlayingVideo.
   */
  private VideoId nowPlayingVideo;
  
  private final StationDescription stationDescription;
  
  public NowPlayingGalleryAdapter(Activity activity,
      SharedPlaylistContentService sharedPlaylistContentService,
      AsyncLoadService<VideoId, Video> videoService, VideoPlayService videoPlayService,
      ScreenStatusService screenStatusService, Analytics analytics, Gallery gallery) {
    this.activity = activity;
    this.sharedPlaylistContentService = sharedPlaylistContentService;
    this.videoService = videoService;
    this.videoPlayService = videoPlayService;
    this.screenStatusService = screenStatusService;
    this.analytics = analytics;
    this.gallery = gallery;
    this.downloadingVideos = Sets.newSetFromMap(new ConcurrentHashMap<VideoId, Boolean>());
    this.thumbnailIn = AnimationUtils.loadAnimation(activity, R.anim.thumbnail_in);
    this.thumbnailIn.setAnimationListener(new ThumbnailInAnimationListener());
    this.thumbnailOut = AnimationUtils.loadAnimation(activity, R.anim.thumbnail_out);
    this.thumbnailOut.setAnimationListener(new ThumbnailOutAnimationListener());
    this.galleryScroller = new GalleryScroller(gallery);
    Resources resources = activity.getResources();
    this.scrollWidth = resources.getDimensionPixelSize(R.dimen.gallery_item_width)
        + resources.getDimensionPixelSize(R.dimen.video_gallery_spacing);
    this.stationDescription = new StationDescription(StationId.QUEUE, "Now playing", 
        StationDescription.Type.QUEUE);
    this.editClickedListener = onEditClickedListener();
    this.toasts = new Toasts(activity);

    this.content = sharedPlaylistContentService.list();
  }

  /**
   * Cancels both animations and any running scroll, and drops the pending add and remove ids.
   * After this, notifyDataSetChanged and refreshContent take effect again.
   */
  public void clearAnimation() {
    thumbnailIn.cancel();
    thumbnailOut.cancel();
    galleryScroller.forceFinished();
    animatingIn.set(false);
    animatingOut.set(false);
    lastVideoAdded = null;
    removedVideo = null;
    
  }
  
  @Override
  public int getCount() {
    // The first item is the edit button.
    int size = content.size();
    // Three videos give a count of 4 (edit button plus three); an empty queue gives 0, so not even
    // the edit button is shown.
    return size == 0 ? 0 : size + 1;
  }

  @Override
  public Object getItem(int position) {
    // The edit button at position 0 and any position outside the count map to null.
    return position > 0 && position < getCount() ? content.get(position - 1) : null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  public VideoId getNowPlayingVideo() {
    return nowPlayingVideo;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Positions beyond the count fall back to a plain item view with nothing bound.
    if (position > getCount()) {
      Log.w(LOG_TAG, "Position " + position + " out of range( " + getCount()
          + ") Returning " + convertView);
      return defaultView(convertView);
    }
    // The view passed in, used by the fallback paths below.
    View recycledView = convertView;
    ViewHolder holder;
    if (convertView == null) {
      convertView = activity.getLayoutInflater().inflate(R.layout.video_gallery_item, null);
      holder = new ViewHolder(convertView);
      convertView.setTag(holder);
    } else {
      // A recycled view that has no tag gets a fresh holder for this bind only; the holder is not
      // stored on the view.
      if (convertView.getTag() == null) {
        holder = new ViewHolder(convertView);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
    }
    // The edit button slot hides the thumbnail and returns before any video binding.
    if (position == 0) {
      holder.thumbnailLayout.setVisibility(View.GONE);
      holder.editButton.setVisibility(View.VISIBLE);
      holder.editButton.setOnClickListener(editClickedListener);
      return convertView;
    }
    holder.thumbnailLayout.setVisibility(View.VISIBLE);
    holder.editButton.setVisibility(View.GONE);
    // Covers a position equal to the count, or content that shrank. It falls back to the caller's
    // original view, and inflates one if that is null.
    if (position > content.size()) {
      Log.w(LOG_TAG, "Index " + position + " out of bounds. Content size is "
          + " " + content.size());
      return defaultView(recycledView);
    }
    Video video = content.get(position - 1);
    if (video == null) {
      Log.w(LOG_TAG, "Video for position " + position + " was null."
          + " Returning " + recycledView);
      return defaultView(recycledView);
    }
    
    // Full details are requested once per id; loadVideo's success handler stores the result in the
    // service and calls refreshContent, which rebinds with the loaded data.
    if (video.getLoadingState() != Video.LoadingState.FULL && !downloadingVideos.contains(video.getId())) {
      loadVideo(video.getId());
    }

    // Obtain the cached thumbnail
    Uri thumbnailUri = video.getThumbnailUri();
    
    // A cached bitmap is shown at once; otherwise loadThumbnail fetches it, and its callback
    // triggers a rebind that finds the bitmap in the cache.
    if (thumbnailUri != null) {
      Bitmap currentThumbnail = RetrieveThumbnailTask.getFromCache(thumbnailUri.toString());
      if (currentThumbnail != null) {
        holder.thumbnail.setImageBitmap(currentThumbnail);
      } else {
        loadThumbnail(thumbnailUri, holder);
      }      
    }

    // If it is not available locally, we darken it and write a message
    // saying it is not available.
    if (screenStatusService.isConnected() || video.isPlayableLocally()) {
      // Playable when a screen is connected or the video plays on the device; otherwise the
      // thumbnail is dimmed and the overlay is shown.
      holder.notAvailableOnMobileView.setVisibility(View.GONE);
      holder.thumbnail.setColorFilter(null);
    } else {
      holder.notAvailableOnMobileView.setVisibility(View.VISIBLE);
      holder.thumbnail.setColorFilter(activity.getResources().getColor(
          R.color.light_transparent));
    }

    // The now playing icon is only displayed if the shared playlist is playing
    // the video that this view represents. 
    holder.playingVideoIcon.setVisibility(
        video.getId().equals(nowPlayingVideo) ? View.VISIBLE : View.GONE);

    // If we are animating a new video, start the appear animation.
    if (video.getId().equals(lastVideoAdded) && !animatingIn.get()
        && !video.getId().equals(animatedVideoIn)) {
      convertView.startAnimation(thumbnailIn);
      animatedVideoIn = lastVideoAdded;
    }

    // If this video is being removed and it is the selected one, scroll
    // to the previous one. Otherwise start the disappear animation.
    if (video.getId().equals(removedVideo) && !animatingOut.get()
        && !video.getId().equals(animatedVideoOut)) {
      // A removed video that is selected scrolls to its left neighbour instead of animating out;
      // for example, selected position 3 moves to 2.
      if (gallery.getSelectedItemPosition() == position) {
        moveTo(position - 1);
      } else {
        convertView.startAnimation(thumbnailOut);
        animatedVideoOut = removedVideo;
      }
    }
    return convertView;
  }

  public void moveTo(int nextPosition) {
    // An identical destination leaves the running scroll alone; any other target restarts the
    // scroller from the gallery's current state.
    if (galleryScroller.isScrolling()
        && galleryScroller.getDestination() == nextPosition) {
      // This is the case when multiple tasks are trying to scroll this view
      // to the same destination. In this case we do not want to cancel
      // the current scroll, because it will leave the gallery in a
      // scrolled state.
    } else {
      galleryScroller.start(nextPosition);      
    }
  }

  @Override
  public void notifyDataSetChanged() {
    // Rebinding during an animation or a scroll is skipped, so those rebinds are lost. The
    // listeners and the scroller later call refreshContent or this method again to catch up.
    if (!animatingIn.get() && !galleryScroller.isScrolling() && !animatingOut.get()) {
      super.notifyDataSetChanged();
    }
  }
  
  @Override
  public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
    if (position >= getCount()) {
      Log.w(LOG_TAG, "Position " + position + " out of range( " + getCount()
          + ")  Will not play video.");
      return;
    }
    if (position == 0) {
      // Nothing to play for the first queue thumbnail. 
      return;
    }
    Video video = content.get(position - 1);
    if (video == null) {
      Log.w(LOG_TAG, "Video for position " + position + " was null." + " Will not play video.");
      return;
    }
    // Same playability rule as in getView. Recording nowPlayingVideo and then notifying moves the
    // now-playing icon, unless an animation or a scroll delays the rebind.
    if (screenStatusService.isConnected() || video.isPlayableLocally()) {
      analytics.trackPlaySelectedEvent(stationDescription, position, screenStatusService.isConnected());
      videoPlayService.playVideo(video);
      nowPlayingVideo = video.getId();
      notifyDataSetChanged();
      // If we are not running in a watch activity, then
      // start video playing activity.
      if (!screenStatusService.isConnected() 
          && !(activity instanceof WatchActivity)
          && !(activity instanceof TabletWatchActivity)) {
        Intent intent = new Intent(activity.getApplicationContext(), WatchActivityProxy.class);
        activity.startActivity(intent);
      }
    } else {
      toasts.showHighToast(R.string.promo_cant_play_video, 0);
    }
  }
  
  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
    if (position >= getCount()) {
      Log.w(LOG_TAG, "Position " + position + " out of range( " + getCount() + ").");
      return false;
    }
    if (position == 0) {
      // The first queue thumbnail does not get longClicks.
      return false;
    }
    final Video video = content.get(position - 1);
    if (video == null) {
      Log.w(LOG_TAG, "Video for position " + position + " was null.");
      return false;
    }

    // The dialog has a single item, index 0, which opens the station screen for the queue with
    // this video's id.
    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

    CharSequence[] items = {activity.getResources().getString(R.string.edit)};
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setItems(items, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        switch(item) {
          // The only option is 'Edit', click of which leads the user to 
          // the station activity.
          case 0:
            Intent intent = new Intent(activity.getApplicationContext(), StationActivity.class);
            intent.putExtra("stationId", StationId.QUEUE.toString());
            intent.putExtra("videoId", video.getId().toString());
            activity.startActivity(intent);
            analytics.trackEvent(Analytics.Event.EDIT_OPTION_CLICKED);
            break;
          default:
            break;
        }
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
    return true;
  }
  
  public void refreshContent() {
    // When an animation or a scroll is running the reload is skipped; the animation listeners and
    // GalleryScroller call this method again when they finish.
    if (!animatingIn.get() && !galleryScroller.isScrolling() 
        && !animatingOut.get()) {
      content = sharedPlaylistContentService.list();
      notifyDataSetChanged();
    }
  }

  /**
   * Only marks the id. The appear animation starts when getView next binds that video, so the
   * caller must trigger a rebind.
   */
  public void setNewlyAddedVideo(VideoId videoAdded) {
    lastVideoAdded = videoAdded;
  }
  
  public void setNowPlayingVideo(VideoId nowPlayingVideo) {
    this.nowPlayingVideo = nowPlayingVideo;
  }
  
  /**
   * The out-animation, or the scroll away from the selected item, starts when getView next binds
   * that video.
   */
  public void setRemovedVideo(VideoId id) {
    removedVideo = id;
  }
  
  public void snapToVideo(VideoId videoId, boolean animate) {
    // Gallery positions are the queue index plus one because of the edit button; queue index 2
    // becomes gallery position 3.
    int nextPosition = sharedPlaylistContentService.getPosition(videoId) + 1;
    if (animate) {
      moveTo(nextPosition);
    } else {
      gallery.setSelection(nextPosition);
    }
  }

  private View defaultView(View convertView) {
    if (convertView == null) {
      convertView = activity.getLayoutInflater().inflate(R.layout.video_gallery_item, null);
      ViewHolder holder = new ViewHolder(convertView);
      convertView.setTag(holder);
    }
    return convertView;
  }

  /**
   * Requests a bitmap sized to the ImageView's current width and height. The result is not set on
   * the holder; the listener only triggers a rebind, which reads it from the cache.
   */
  private void loadThumbnail(Uri thumbnailUri, final ViewHolder holder) {
    new RetrieveThumbnailTask(thumbnailUri.toString(), 
        new RetrieveThumbnailTask.ThumbnailLoadedListener() {
        @Override
        public void onThumbnailLoaded(Bitmap bitmap) {
          notifyDataSetChanged();
        }
    }, holder.thumbnail.getWidth(), holder.thumbnail.getHeight()).executeSmallTask();
  }
  
  private void loadVideo(VideoId id) {
    // The id is added before the request so that rebinds in the meantime skip it; both callbacks
    // remove it, so a failed id can be requested again.
    downloadingVideos.add(id);
    videoService.asyncLoad(id, RcAsyncTask.Priority.NORMAL, 
        new AsyncLoadService.Listener<VideoId, Video>() {
      @Override
      public void onError(VideoId param) {
        downloadingVideos.remove(param);        
      }
      @Override
      public void onSuccess(Video result) {
        downloadingVideos.remove(result.getId());
        sharedPlaylistContentService.updateVideo(result);
        refreshContent();
      }
    });    
  }
  
  private View.OnClickListener onEditClickedListener() {
    return new View.OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent(activity.getApplicationContext(), StationActivity.class);
        intent.putExtra("stationId", StationId.QUEUE.toString());
        activity.startActivity(intent);
        analytics.trackEvent(Analytics.Event.EDIT_BUTTON_CLICKED);
      }
    };
  }
  
  private final class ThumbnailInAnimationListener
      implements Animation.AnimationListener {

    @Override
    public void onAnimationEnd(Animation animation) {
      animatingIn.set(false);
      lastVideoAdded = null;
      animatedVideoIn = null;
      refreshContent();
    }
    @Override
    public void onAnimationRepeat(Animation animation) {
    }
    @Override
    public void onAnimationStart(Animation animation) {
      animatingIn.set(true);
    }
  }

  private final class ThumbnailOutAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationEnd(Animation animation) {
      animatingOut.set(false);
      removedVideo = null;
      animatedVideoOut = null;
      refreshContent();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
      animatingOut.set(true);
    }
  }
  
  /**
   * checkNotNull makes a layout that lacks any of these views fail when the holder is built, not
   * later while binding.
   */
  private final class ViewHolder {
    
    ImageView thumbnail;
    ImageView playingVideoIcon;
    ImageView notAvailableOnMobileView;
    View thumbnailLayout;
    Button editButton;
    
    public ViewHolder(View held) {
      thumbnail = Preconditions.checkNotNull(held
          .findViewById(R.id.video_thumbnail));
      playingVideoIcon = Preconditions.checkNotNull(held
          .findViewById(R.id.now_playing_video));
      notAvailableOnMobileView = Preconditions.checkNotNull(held
          .findViewById(R.id.not_available_on_mobile));
      thumbnailLayout = Preconditions.checkNotNull(held
          .findViewById(R.id.thumbnail_layout));
      editButton = Preconditions.checkNotNull(held
          .findViewById(R.id.edit_button));
    }
  }
  
  /**
   * Class that encapsulates the scroll logic.
   */
  private class GalleryScroller implements Runnable {
    /**
     * Scroller x from the previous frame; each frame passes the difference to gallery.onScroll to
     * move the gallery.
     */
    private int lastX = 0;
    private int finalX;

    private final Scroller scroller = new Scroller(activity);

    /**
     * Target gallery position, read by moveTo to spot a repeated request for the same destination.
     */
    private int position;
    
    GalleryScroller(Gallery view) {
      // Nothing to do
    }
    
    public void forceFinished() {
      if (!scroller.isFinished()) {
        scroller.forceFinished(true);      
      }
    }

    public int getDestination() {
      return position;
    }
    
    @Override
    public void run() {
      // A scroll that has finished or was forced to stop sends one last notification, which now
      // applies if no animation is running.
      if (scroller.isFinished()) {
        notifyDataSetChanged();
        return;
      }
      boolean more = scroller.computeScrollOffset();
      int x = scroller.getCurrX();
      // Example: lastX 0 and x 50 give diff -50, passed to onScroll as the horizontal distance.
      int diff = lastX - x;
      if (diff != 0) {
        gallery.onScroll(null, null, diff, 0);
        lastX = x;
      }
      // On reaching the exact target, stop and apply the queue changes and rebinds that were held
      // back during the scroll.
      if (finalX == x) {
        // finalX is initialX + dx from start().
        scroller.forceFinished(true);
        refreshContent();
        return;
      }
      // Reposting runs the next frame on the gallery's thread until the Scroller reports it is
      // done.
      if (more) {
        gallery.post(this);
      } else {
        scroller.forceFinished(true);
      }
    }

    boolean isScrolling() {
      return !scroller.isFinished();
    }

    void start(int position) {
      this.position = position;
      // The sign of the count sets the direction. For example, selected 5 and target 3 give 2, dx
      // = 2 * 110 = 220 px, and a duration of (2 - 1) * 200 + 750 = 950 ms. A count of 0 records
      // the target but starts nothing.
      int videoCount = gallery.getSelectedItemPosition() - position;
      if (videoCount == 0) {
        // Nothing to do;
        return;
      }
      int initialX = gallery.getScrollX();
      int dx = videoCount * scrollWidth;
      finalX = initialX + dx;
      // Scroll duration grows with the number of videos to pass.
      final int duration = (Math.abs(videoCount) - 1) * 200 + 750;
      lastX = initialX;
      scroller.startScroll(initialX, 0, dx, 0, duration);
      gallery.post(this);
    }
  }
}
