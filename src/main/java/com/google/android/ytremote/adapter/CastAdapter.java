/*
 * Binds each role snippet to a cast row: a small thumbnail with a type-based default image, and
 * one HTML-formatted line naming the person and the characters played. Clicks go through the
 * inherited handling that logs the event and opens DetourActivity.
 */
package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.ytremote.R;
import com.google.android.ytremote.common.collect.Lists;
import com.google.android.ytremote.model.topic.RoleSnippet;

import java.util.List;

/**
 * Adapter that handles the list of a cast of characters and actors on a
 * Movie or TV Program page.
 * <p>
 * Shows the actor and the character.
 */
public class CastAdapter extends AbstractTopicSnippetAdapter<RoleSnippet> {
  private ThumbnailHelper thumbnailHelper;

  public CastAdapter(Activity activity, BaseAdapter parentAdapter, List<RoleSnippet> characters,
      int maxElements) {
    super(activity, parentAdapter, R.layout.character_item, characters, maxElements);

    thumbnailHelper = new ThumbnailHelper(this, activity.getResources());
  }

  @Override
  public View getView(View convertView, RoleSnippet data) {
    // Images
    thumbnailHelper
        .displayFreebaseThumbnail(convertView, data.getThumbnailUrl(), /* margin */2,
            R.dimen.topic_small_thumbnail_width, R.dimen.topic_small_thumbnail_height,
            DefaultTopicImage.getForType(data.getType()));

    // Text
    TextView characterText = (TextView) convertView.findViewById(R.id.character_text);
    String format;
    List<String> characters = data.getCharacters();
    // An empty list is not null, so it still takes this branch with an empty join; characters A
    // and B are joined as "A, B".
    if (characters != null) {
      format = activity.getResources().getString(R.string.character_label, data.getName(),
          Lists.join(characters, ", "));
    } else {
      format = activity.getResources().getString(R.string.character_label_no_role, data.getName());
    }
    // The formatted string is parsed as HTML, so markup in the resource, and any in the names, is
    // rendered rather than shown literally.
    characterText.setText(Html.fromHtml(format));

    return convertView;
  }
}
