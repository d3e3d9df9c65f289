package com.google.android.ytremote.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

/**
 * Tells which variant of the UI the device gets.
 */
public class PlatformChooser {

  private PlatformChooser() {
  }

  public static boolean isHoneycombOrHigher() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
  }

  /** True for large and xlarge screens. */
  public static boolean isTabletScreen(Context context) {
    int size = context.getResources().getConfiguration().screenLayout
        & Configuration.SCREENLAYOUT_SIZE_MASK;
    return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }
}
