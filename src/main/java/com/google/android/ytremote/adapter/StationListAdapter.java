/*
 * Binds station descriptions to list rows, showing each station's name and thumbnail, and offers a
 * long-press dialog whose one entry refreshes that station's content in the background. A
 * thumbnail is shown in two stages. First the station's thumbnail URL comes from
 * RetrieveStationThumbnailTask's cache or from an async fetch. Then ThumbnailHelper loads the
 * image for that URL. Because row views are recycled, boundStations records which station each
 * view last showed, so a late URL callback draws only into a view still bound to the same station.
 */
package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.ytremote.R;
import com.google.android.ytremote.backend.logic.StationService;
import com.google.android.ytremote.backend.logic.YouTubeService;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.task.RetrieveStationThumbnailTask;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class StationListAdapter extends SectionAdapter<StationDescription> implements
        AdapterView.OnItemLongClickListener {

    protected static final String LOG_TAG = StationListAdapter.class.getCanonicalName();

    private final StationService stationService;

    private final YouTubeService youtubeService;

    private final ThumbnailHelper thumbnailHelper;

    /**
     * Weak keys let discarded row views drop out without explicit removal. Each bind overwrites
     * the entry, so the value is always the station last bound to that view.
     */
    private final Map<View, StationId> boundStations = new WeakHashMap<View, StationId>();

    public StationListAdapter(Activity activity, StationService stationService,
            YouTubeService youtubeService, List<StationDescription> listItems) {
        super(activity, null, R.layout.station_item, listItems);
        this.stationService = stationService;
        this.youtubeService = youtubeService;

        // The helper gets this adapter so that a finished image download can call
        // notifyDataSetChanged and redraw the rows.
        this.thumbnailHelper = new ThumbnailHelper(this, activity.getResources());
    }

    @Override
    public View getView(View convertView, StationDescription description) {
        TextView txtHeader = (TextView) convertView.findViewById(R.id.station_title);

        description.getId();
        // The title is set only for a non-empty name. Otherwise the TextView is cleared.
        if (description.getName() != null && description.getName().length() > 0) {
            txtHeader.setText(description.getName());
        } else {
            txtHeader.setText("");
        }

        displayThumbnail(convertView, description);
        return convertView;
    }

    /**
     * The event is consumed only for positions below getCount(). Other positions return false and
     * show no dialog.
     */
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        if (position < getCount()) {
            final StationDescription station = (StationDescription) this.getItem(position);
            String items[] = new String[] {
                activity.getResources().getString(R.string.refresh)
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(station.getName());
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Index 0 is the single refresh entry in items; any other index does nothing.
                    switch (item) {
                        case 0:
                            refreshStationContent(station);
                            break;
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The image is cleared first so a recycled row never shows the previous station's picture. The
     * binding is stored before the cache lookup so the callback check sees the current station.
     */
    private void displayThumbnail(final View v, StationDescription station) {
        ImageView ivThumbnail = (ImageView) v.findViewById(R.id.station_thumbnail);
        ivThumbnail.setImageDrawable(null);

        final StationId stationId = station.getId();
        boundStations.put(v, stationId);
        final Uri url = RetrieveStationThumbnailTask.getFromCache(stationId);
        if (url != null) {
            thumbnailHelper.displayThumbnail(v, R.id.station_thumbnail, url, ThumbnailHelper.TRANSFORM_NONE);
        } else {
            // When a fetch for this station is already running, no second task or callback is
            // created for this view.
            if (RetrieveStationThumbnailTask.isDownloading(stationId)) {
                // already in progress
                return;
            }

            RetrieveStationThumbnailTask.ThumbnailUrlLoadedListener callback =
                    new RetrieveStationThumbnailTask.ThumbnailUrlLoadedListener() {
                public void onThumbnailUrlLoaded(Uri thumbnailUrl) {
                    // For example, view V is bound to station A and starts a fetch, then V is
                    // recycled for station B. When A's URL arrives, boundStations.get(V) is B, so
                    // the result is dropped instead of drawing A's thumbnail in B's row. A null
                    // URL is also ignored.
                    if (thumbnailUrl != null && stationId.equals(boundStations.get(v))) {
                        thumbnailHelper.displayThumbnail(v, R.id.station_thumbnail, thumbnailUrl,
                                ThumbnailHelper.TRANSFORM_NONE);
                    }
                }
            };
           new RetrieveStationThumbnailTask(station, callback, youtubeService).executeSmallTask();
        }
    }

    /**
     * Runs through executeSerial off the UI thread, and the task name carries the station name.
     * Any exception from getContentService or refresh is caught and logged with the station id, so
     * the user sees nothing when a refresh fails.
     */
    private void refreshStationContent(final StationDescription station) {
        new RcAsyncTask<Void, Void, Void>(
                "Refresh station " + station.getName(), RcAsyncTask.Priority.NORMAL) {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    stationService.getContentService(station.getId()).refresh();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error refreshing content for " + station.getId(), e);
                }
                return null;
            }
        }.executeSerial();
    }
}
