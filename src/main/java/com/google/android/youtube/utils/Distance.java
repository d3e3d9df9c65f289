package com.google.android.youtube.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.ytremote.util.Nullable;

import java.util.Locale;

/**
 * Where the device is, and how far away things are in the units of a country.
 */
public class Distance {
  private static final String LOG_TAG = Distance.class.getCanonicalName();

  private static final float METERS_PER_MILE = 1609.344f;

  /** Countries that give road distances in miles. */
  private static final String[] MILE_COUNTRIES = {"US", "GB", "LR", "MM"};

  private Distance() {
  }

  /**
   * The most recent fix any provider holds, or null if there is none or the app may not read the
   * location.
   */
  @Nullable
  public static Location getLastKnownLocation(Context context) {
    LocationManager manager =
        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    Location best = null;
    try {
      for (String provider : manager.getProviders(true)) {
        Location location = manager.getLastKnownLocation(provider);
        if (location != null && (best == null || location.getTime() > best.getTime())) {
          best = location;
        }
      }
    } catch (SecurityException e) {
      Log.w(LOG_TAG, "No permission to read the location", e);
    }
    return best;
  }

  /** Formats meters as miles in the countries that use them and as kilometers elsewhere. */
  public static String distanceToString(float meters, @Nullable String country) {
    for (String mileCountry : MILE_COUNTRIES) {
      if (mileCountry.equalsIgnoreCase(country)) {
        return String.format(Locale.getDefault(), "%.1f mi", meters / METERS_PER_MILE);
      }
    }
    return String.format(Locale.getDefault(), "%.1f km", meters / 1000);
  }
}
