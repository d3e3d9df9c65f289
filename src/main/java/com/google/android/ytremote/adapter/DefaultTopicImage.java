/*
 * Maps a topic type to the drawable shown when a topic has no image; TV programs and episodes,
 * movies, albums and songs, and characters and actors share one icon per group.
 */
package com.google.android.ytremote.adapter;

import com.google.android.ytremote.R;
import com.google.android.ytremote.model.topic.TopicType;

/**
 * Utility for finding the right default image for display when no image
 * is available.
 */
public class DefaultTopicImage {
  public static int getForType(TopicType type) {

    // Stays -1 for every type not listed below.
    int resourceId = -1;
    switch (type) {
      case TV_PROGRAM:
      case TV_EPISODE:
        resourceId = R.drawable.default_tv_show_icon;
        break;
      case MOVIE:
        resourceId = R.drawable.default_film_icon;
        break;
      case ALBUM:
      case SONG:
        resourceId = R.drawable.default_album_art_2;
        break;
      case CHARACTER:
      case ACTOR:
        resourceId = R.drawable.default_actor_icon;
        break;
      default:
    }

    return resourceId;
  }
}
