package com.google.android.youtube.utils;

import android.net.Uri;

import java.text.ParseException;
import java.util.List;

/**
 * The video a watch link points at: the "v" query parameter of a watch page link, or the single
 * path segment of a short link.
 */
public class WatchUri {
  public final String videoId;

  private WatchUri(String videoId) {
    this.videoId = videoId;
  }

  public static WatchUri fromUri(Uri uri) throws ParseException {
    String videoId = uri.isHierarchical() ? uri.getQueryParameter("v") : null;
    if (videoId == null) {
      List<String> segments = uri.getPathSegments();
      if (segments.size() == 1 && !"watch".equals(segments.get(0))) {
        videoId = segments.get(0);
      }
    }
    if (videoId == null || videoId.length() == 0) {
      throw new ParseException("No video id in " + uri, 0);
    }
    return new WatchUri(videoId);
  }
}
