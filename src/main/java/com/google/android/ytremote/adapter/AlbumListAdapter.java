/*
 * Shows a list of topic snippets as one horizontal Gallery row inside a parent list. The outer
 * adapter holds the whole list as its single item. The first time a Gallery has no adapter, it
 * wires in an inner GalleryAdapter built over the same list. That adapter draws each song as a
 * thumbnail or, without one, its name, and on click logs the event and opens DetourActivity with
 * the song's id.
 */
package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.google.android.ytremote.DetourActivity;
import com.google.android.ytremote.R;
import com.google.android.ytremote.YtRemoteApplication;
import com.google.android.ytremote.logic.Analytics;
import com.google.android.ytremote.model.topic.TopicSnippet;

import java.util.List;

/**
 * Adapter that handles the horizontal list (gallery) of songs on an Album page
 * or a Song page
 */
public class AlbumListAdapter extends SingleItemAdapter<List<TopicSnippet>> {
  private GalleryAdapter galleryAdapter;

  public AlbumListAdapter(Activity activity, BaseAdapter parentAdapter, List<TopicSnippet> data) {
    super(activity, parentAdapter, R.layout.album_gallery, data);
    // Created once here, so any Gallery this adapter sets up gets this same instance as adapter
    // and click listener.
    galleryAdapter = new GalleryAdapter(activity, this, data);
  }

  @Override
  public View getView(View convertView) {
    Gallery gallery = (Gallery) convertView.findViewById(R.id.gallery);
    // Selection callbacks are held back while the Gallery is flinging and fire only for the item
    // it settles on.
    gallery.setCallbackDuringFling(false);
    // A recycled view keeps its adapter, so setup and the initial selection run once per Gallery
    // and later binds leave the user's scroll position alone.
    if (gallery.getAdapter() == null) {
      gallery.setAdapter(galleryAdapter);
      gallery.setOnItemClickListener(galleryAdapter);
      List<TopicSnippet> songs = getItem();
      // Center the current item by default if you have more than 2 items
      if (songs.size() > 2) {
        // Index 1 is the second item; with three songs that is the middle one, while with one or
        // two songs the default selection stays.
        gallery.setSelection(1);
      }
    }

    return convertView;
  }

  /*
   * Gallery adapter that is used underlying the AlbumListAdapter itself
   */
  @SuppressWarnings("hiding")
  public class GalleryAdapter extends SectionAdapter<TopicSnippet> implements AdapterView.OnItemClickListener {
    private final ThumbnailHelper thumbnailHelper;

    private final Analytics analytics;

    public GalleryAdapter(Activity activity, BaseAdapter listAdapter, List<TopicSnippet> data) {
      super(activity, null, R.layout.album_gallery_item, data);
      this.thumbnailHelper = new ThumbnailHelper(this, activity.getResources());
      this.analytics = ((YtRemoteApplication) activity.getApplication()).getAnalytics();
    }

    @Override
    public View getView(View convertView, TopicSnippet data) {
      String thumbnailUrl = data.getThumbnailUrl();
      TextView textView = (TextView) convertView.findViewById(R.id.text);

      // Both branches set the visibility of the photo and the text, since a recycled item view may
      // have shown the other form before.
      if (thumbnailUrl != null) {
        thumbnailHelper
            .displayFreebaseThumbnail(convertView, thumbnailUrl, /* margin */0, R.dimen.album_thumbnail_width,
                R.dimen.album_thumbnail_height, DefaultTopicImage.getForType(data.getType()));
        convertView.findViewById(R.id.photo).setVisibility(View.VISIBLE);
        textView.setVisibility(View.GONE);
      } else {
        convertView.findViewById(R.id.photo).setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
        textView.setText(data.getName());
      }

      return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long id) {
      if (position < getCount()) {
        TopicSnippet snippet = (TopicSnippet) getItem(position);
        analytics.trackTopicEvent(Analytics.Event.TOPIC_SNIPPET_CLICK, snippet);

        Intent intent = new Intent(activity.getApplicationContext(), DetourActivity.class);
        intent.putExtra("topicId", snippet.getId().toString());
        activity.startActivity(intent);
      }
    }
  }
}
