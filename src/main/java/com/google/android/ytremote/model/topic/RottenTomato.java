/*
 * Stores the freshness score as a plain int and a Uri, neither checked; Movie reports whether one
 * is present through hasRottenTomatoesRating.
 */
package com.google.android.ytremote.model.topic;

import android.net.Uri;

/**
 * Holds information about the Rotten Tomatoes Rating
 */
public class RottenTomato {
  private final int fresh;
  private final Uri uri;

  public RottenTomato(int fresh, Uri uri) {
    this.fresh = fresh;
    this.uri = uri;
  }

  public int getFresh() {
    return fresh;
  }

  public Uri getUri() {
    return uri;
  }
}
