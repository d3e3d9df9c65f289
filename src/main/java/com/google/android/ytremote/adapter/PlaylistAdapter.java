/*
 * Backs a list view of playlist descriptions, one row per entry in the caller's list, which this
 * adapter mutates. getView fills a recycled row through a ListRowHolder kept in the row's tag.
 * When a description has no additional info yet, or its video ids are not yet in contents, getView
 * starts a RetrievePlaylistInfoTask with this adapter as its listener. The task calls back into
 * onPlaylistLoaded or onPlaylistDead, which update items and contents and call
 * notifyDataSetChanged, so getView runs again and shows the duration, count, thumbnail and
 * add-to-queue button. Rows get click handlers only if setPlaylistSelectedListener was called
 * before they are rendered.
 */
package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.youtube.ui.Toasts;
import com.google.android.ytremote.R;
import com.google.android.ytremote.backend.SharedPlaylistContentService;
import com.google.android.ytremote.backend.logic.StationService;
import com.google.android.ytremote.backend.logic.YouTubeService;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.common.time.Time;
import com.google.android.ytremote.intent.Intents;
import com.google.android.ytremote.model.PlaylistDescription;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.task.RetrievePlaylistInfoTask;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * List view adapter implementation for playlist descriptions.
 */
public class PlaylistAdapter extends BaseAdapter
    implements RetrievePlaylistInfoTask.OnPlaylistAdditionalInfoLoadedListener {

  private static final String LOG_TAG = PlaylistAdapter.class.getCanonicalName();

  private final StationService stationService;
  private final Activity parentActivity;
  private final SharedPlaylistContentService sharedPlaylistContentService;
  private final YouTubeService youTubeService;
  /**
   * Shared with the caller and changed in place: entries are replaced when their info loads and
   * removed when a playlist is reported dead.
   */
  private final List<PlaylistDescription> items;
  private final ThumbnailHelper thumbnailHelper;
  /** Video ids of each playlist, used by the "add to queue" buttons. */
  private final Map<StationId, List<VideoId>> contents;

  /**
   * Shows the confirmation after videos are added to the queue.
   */
  private final Toasts toastWindow;

  /**
   * Null until set; while null, rows get no click or long-click handlers.
   */
  private OnPlaylistSelectedListener playlistSelectedListener;

  public PlaylistAdapter(Activity parent,
      StationService stationService,
      SharedPlaylistContentService sharedPlaylistContentService,
      YouTubeService youTubeService,
      List<PlaylistDescription> items) {
    this.stationService = stationService;
    this.parentActivity = parent;
    this.sharedPlaylistContentService = sharedPlaylistContentService;
    this.youTubeService = youTubeService;
    this.items = items;
    this.thumbnailHelper = new ThumbnailHelper(this, parent.getResources());
    this.contents = new ConcurrentHashMap<StationId, List<VideoId>>();
    this.toastWindow = new Toasts(parent);
  }

  public int getCount() {
    return items.size();
  }

  /**
   * A position at or past the end, or a null list, yields null instead of throwing.
   */
  public Object getItem(int position) {
    return items != null && position < items.size() ? items.get(position) : null;
  }

  /**
   * Every row reports id 0, so ids cannot tell rows apart.
   */
  public long getItemId(int position) {
    return 0;
  }

  /** {@inheritDoc} */
  public View getView(int position, final View convertView, ViewGroup parent) {
    View result = convertView;
    // Positions outside the list return convertView unchanged, which may be null.
    if (position >= 0 && position < getCount()) {
      RelativeLayout listEntry;
      ListRowHolder holder;
      final PlaylistDescription playlistDescription = items.get(position);
      // A fresh row is inflated and its holder cached in the tag, so recycled rows skip the view
      // lookups.
      if (convertView == null) {
        listEntry = new RelativeLayout(parentActivity);
        parentActivity.getLayoutInflater().inflate(R.layout.playlist_item, listEntry);
        holder = new ListRowHolder(listEntry, playlistDescription);
        listEntry.setTag(holder);
      } else {
        listEntry = (RelativeLayout) convertView;
        holder = (ListRowHolder) convertView.getTag();
        // A recycled view without a holder is handed back as is, since none of its child views can
        // be found.
        if (holder == null) {
          Log.e(LOG_TAG, "Row holder should never be null!");
          return convertView;
        }
      }

      // Fill in the title
      String title = playlistDescription.getName();
      // A null or empty name clears the title view.
      if (title != null && title.length() > 0) {
          TextView titleView = holder.getTitle();
          titleView.setText(title);
      } else {
          holder.getTitle().setText("");
      }

      // Fill in the duration
      TextView duration = holder.getDuration();
      TextView tvLength = holder.getTvLength();
      ImageView ivThumbnail = holder.getIvThumbnail();
      TextView videocount = holder.getVideocount();
      // The compact layout shows count and duration in one view, the full layout in two separate
      // views.
      if (!playlistDescription.hasAdditionalInfo()) {
        // No info yet, show blank and kick off retrieving of info
        if (holder.isCompactForm()) {
          tvLength.setText("");
        } else {
          duration.setText("");
          videocount.setText("");
        }
        // Ensure to delete the image from the previous position.
        ivThumbnail.setImageBitmap(null);
        retrieveAdditionalPlaylistInfo(playlistDescription);
      } else {
        String durationString;
        // An imprecise total is shown as a lower bound, with "> " before a value from
        // secondsTo30MinString.
        if (playlistDescription.isTotalDurationPrecise()) {
          durationString = Time.secondsToString(playlistDescription.getTotalDurationSeconds());
        } else {
          durationString = "> " +
              Time.secondsTo30MinString(playlistDescription.getTotalDurationSeconds());
        }
        if (holder.isCompactForm()) {
          tvLength.setText(
              parent.getResources().getString(
                  R.string.control_playlist_details,
                  playlistDescription.getVideoCount(),
                  durationString));
        } else {
          // The duration and count strings are parsed as HTML, so their resources may carry
          // markup.
          duration.setText(
              Html.fromHtml(
                  parent.getResources().getString(R.string.duration, durationString)));
          videocount.setText(
              Html.fromHtml(
                  parent.getResources().getString(
                      R.string.video_count, playlistDescription.getVideoCount())));
        }
        thumbnailHelper.displayThumbnail(
            listEntry,
            R.id.playlist_thumbnail,
            playlistDescription.getThumbnailUri(),
            0);
      }

      ImageView addToQueueButton = holder.getAddToQueueButton();
      // A key is present once onPlaylistLoaded has stored the ids; an empty list hides the button
      // without fetching again.
      if (contents.containsKey(playlistDescription.getId())) {
        List<VideoId> ids = contents.get(playlistDescription.getId());
        if (ids != null && !ids.isEmpty()) {
          View.OnClickListener addToQueueListener = createAddToQueueListener(ids);
          addToQueueButton.setOnClickListener(addToQueueListener);
          addToQueueButton.setVisibility(View.VISIBLE);
        } else {
          addToQueueButton.setVisibility(View.GONE);
        }
      } else {
        // This may ask for the same playlist as above; retrieveAdditionalPlaylistInfo starts no
        // second task while one is downloading.
        retrieveAdditionalPlaylistInfo(playlistDescription);

        // button will appear when contents of this playlist are fetched.
        addToQueueButton.setVisibility(View.GONE);
      }

      // Listeners are bound per render, so the closures capture this row's current playlist and
      // position.
      if (playlistSelectedListener != null) {
        holder.getMainLayout().setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            playlistSelectedListener.onPlaylistSelected(playlistDescription);
          }
        });
        holder.getMainLayout().setOnLongClickListener(
            createOnLongClickListener(playlistDescription, position));
      }

      result = listEntry;
    }
    return result;
  }

  /**
   * Called by RetrievePlaylistInfoTask when the playlist cannot be loaded; the row disappears on
   * the next redraw.
   */
  public void onPlaylistDead(PlaylistDescription playlistDescription) {
    items.remove(playlistDescription);
    contents.remove(playlistDescription.getId());
    notifyDataSetChanged();
  }

  /**
   * indexOf depends on PlaylistDescription equality; a playlist removed while loading gives -1 and
   * the result is dropped.
   */
  public void onPlaylistLoaded(PlaylistDescription playlist) {
    int position = items.indexOf(playlist);
    if (position >= 0) {
      items.set(position, playlist);
      // Stores the ids the add-to-queue button will enqueue, which makes the button visible on the
      // next getView.
      contents.put(playlist.getId(), playlist.getVideoIds());
      notifyDataSetChanged();
    }
  }

  public void setPlaylistSelectedListener(OnPlaylistSelectedListener playlistSelectedListener) {
    this.playlistSelectedListener = playlistSelectedListener;
  }

  /**
   * The id list is captured when the row is bound, so a click enqueues the ids known at that
   * moment.
   */
  private View.OnClickListener createAddToQueueListener(final List<VideoId> ids) {
    return new View.OnClickListener() {
      public void onClick(View v) {
        sharedPlaylistContentService.addAll(ids);
        Intent intent = Intents.IntentAction.QUEUE_MODIFIED.asIntent();
        // Ordered broadcast with no required permission, telling receivers the shared queue
        // changed.
        parentActivity.sendOrderedBroadcast(intent, null);
        showAddToQueueToast(ids.size());
      }
    };
  }

  /**
   * Shows a dialog with a single Refresh entry titled with the playlist name; position is not used
   * inside.
   */
  private View.OnLongClickListener createOnLongClickListener(
      final PlaylistDescription playlist, final int position) {
    return new View.OnLongClickListener() {
      public boolean onLongClick(View v) {
        // Provide haptic feedback.
        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        final CharSequence[] items = {parentActivity.getResources().getString(R.string.refresh)};

        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setTitle(playlist.getName());
        builder.setItems(items, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int item) {
            switch (item) {
              // Refresh first reloads the station content in the background, then asks again for
              // the playlist info.
              case 0:
                refreshPlaylistContent(playlist);
                retrieveAdditionalPlaylistInfo(playlist);
                break;
              default:
            }
          }
        });
        AlertDialog alert = builder.create();
        alert.show();

        // long click detected
        return true;
      }
    };
  }

  /**
   * Runs the station content refresh off the UI thread on the serial task queue.
   */
  private void refreshPlaylistContent(final PlaylistDescription playlist) {
    new RcAsyncTask<Void, Void, Void>("Refresh playlist " + playlist.getName(),
        RcAsyncTask.Priority.NORMAL) {
      @Override
      protected Void doInBackground(Void... params) {
        try {
          stationService.getContentService(playlist.getId()).refresh();
        } catch (Exception e) {
          Log.w(LOG_TAG, "Error refreshing content for " + playlist.getId());
        }
        return null;
      }
    }.executeSerial();
  }

  /**
   * Skips playlists already being fetched or already known to be dead, so repeated redraws do not
   * queue duplicate tasks.
   */
  private void retrieveAdditionalPlaylistInfo(PlaylistDescription playlist) {
    if (!RetrievePlaylistInfoTask.isDownloading(playlist) &&
        !RetrievePlaylistInfoTask.isDead(playlist)) {
      new RetrievePlaylistInfoTask(playlist, youTubeService, this).executeSerial();
    }
  }

  private void showAddToQueueToast(int videoListSize) {
    Resources resources = parentActivity.getResources();
    String message;
    // For example 5 videos use the plural string with 5 filled in; 1 or fewer use the singular
    // string.
    if (videoListSize > 1) {
      message = resources.getString(R.string.added_to_queue_videos, videoListSize);
    } else {
      message = resources.getString(R.string.added_to_queue_video);
    }
    toastWindow.showHighToast(message, 0, 0);
  }

  public interface OnPlaylistSelectedListener {
    void onPlaylistSelected(PlaylistDescription playlistDescription);
  }

  /**
   * Caches a row's child views; the fields that are filled depend on which views the inflated
   * layout contains.
   */
  private class ListRowHolder {
    private TextView duration;
    private TextView tvTitle;
    private TextView tvLength;
    private TextView videocount;
    private ImageView addToQueueButton;
    private final ImageView ivThumbnail;

    private View mainLayout;

    public ListRowHolder(View held, final PlaylistDescription playlistDescription) {
      this.duration = (TextView) held.findViewById(R.id.playlist_duration);
      this.ivThumbnail = (ImageView) held.findViewById(R.id.playlist_thumbnail);
      this.tvTitle = (TextView) held.findViewById(R.id.playlist_title);
      this.tvLength = (TextView) held.findViewById(R.id.playlist_length);
      this.addToQueueButton = (ImageView) held.findViewById(R.id.add_to_queue);
      this.mainLayout = held.findViewById(R.id.playlist_item_main_layout);
      this.videocount = (TextView) held.findViewById(R.id.playlist_videocount);
    }

    public ImageView getAddToQueueButton() {
      return addToQueueButton;
    }

    public TextView getDuration() {
      return duration;
    }

    public ImageView getIvThumbnail() {
      return ivThumbnail;
    }

    public View getMainLayout() {
      return mainLayout;
    }

    public TextView getTitle() {
      return tvTitle;
    }

    public TextView getTvLength() {
      return tvLength;
    }

    public TextView getVideocount() {
      return videocount;
    }

    /**
     * Only the compact layout contains a playlist_length view, so a non-null tvLength selects the
     * one-line format.
     */
    public boolean isCompactForm() {
      return (this.tvLength != null);
    }
  }
}
