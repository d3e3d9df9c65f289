package com.google.android.ytremote.backend.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.util.Preconditions;

/**
 * Util methods for videos.
 *
 */
public class VideoUtil {

  /**
   * Returns the uri for a video, which should be played using the internal video-view.
   */
  public static Uri getPlayVideoUri(Context context, Video video, boolean hq) {
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(video);
    return getUri(context, video, hq);
  }

  private static Uri getUri(Context context, Video video, boolean hq) {

    // Prefer format3 when requested and on wifi, then fall back to format9, format2 and
    // finally format6.

    ConnectivityManager cm = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // Format3 is tried only when hq is set and the active network is Wi-Fi. A missing connectivity
    // service or no active network skips it.
    if (hq && cm != null && cm.getActiveNetworkInfo() != null
        && cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
      // A URL without a host counts as an unavailable format.
      if (video.getFormat3Url() != null && video.getFormat3Url().getHost() != null) { // Check if
                                                                                      // format is
                                                                                      // available
        return video.getFormat3Url();
      }
    }
    if (video.getFormat9Url() != null && video.getFormat9Url().getHost() != null) { // Check if
                                                                                    // format is
                                                                                    // available
      return video.getFormat9Url();
    }

    if (video.getFormat2Url() != null && video.getFormat2Url().getHost() != null) { // Check if
                                                                                    // format is
                                                                                    // available
      return video.getFormat2Url();
    }

    // This last fallback is returned unchecked and may be null or have no host.
    return video.getFormat6Url();

  }
}
