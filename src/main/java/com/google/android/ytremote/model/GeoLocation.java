/*
 * Holds a fixed latitude/longitude pair in degrees that is range-checked on construction, compares
 * by value, and prints as "lat,lng", a form that fromString parses back through the same
 * constructor checks. Two distance conversion constants sit alongside.
 */
package com.google.android.ytremote.model;

import com.google.android.ytremote.util.Preconditions;

/**
 * An abstract container class for GPS-coordinates.
 */
public class GeoLocation {

  /**
   * Meters in one unit; 5280 feet × 0.3048 gives the 1609.344 meters of one mile.
   */
  public static final float METERS_PER_FEET = 0.3048f;
  public static final float METERS_PER_MILE = 1609.344f;

  private final double latitude;
  private final double longitude;

  public GeoLocation(double latitude, double longitude) {
    // Bounds are inclusive; NaN fails both comparisons and is rejected too.
    Preconditions.checkArgument(latitude >= -90 && latitude <= 90, "latitude");
    Preconditions.checkArgument(longitude >= -180 && longitude <= 180, "longitude");

    this.latitude = latitude;
    this.longitude = longitude;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  @Override
  public boolean equals(Object obj) {
    boolean equals = false;
    if (obj instanceof GeoLocation) {
      GeoLocation anotherPoint = (GeoLocation) obj;
      // Exact double comparison, so points that differ by any rounding are unequal.
      equals = (this.latitude == anotherPoint.latitude) && (this.longitude == anotherPoint.longitude);
    }
    return equals;
  }

  @Override
  public int hashCode() {
    long tempLatitude = Double.doubleToLongBits(latitude);
    int hash = 7;
    // Folds each 64-bit pattern into an int by XOR of its two halves, the same scheme
    // Double.hashCode uses.
    hash = 31 * hash + (int) (tempLatitude ^ (tempLatitude >>> 32));
    long tempLongitude = Double.doubleToLongBits(longitude);
    hash = 31 * hash + (int) (tempLongitude ^ (tempLongitude >>> 32));
    return hash;
  }

  @Override
  public String toString() {
    // E.g. 37.5 and -122.25 give "37.5,-122.25", which fromString accepts.
    return latitude + "," + longitude;
  }

  /**
   * Returns a Geolocation from canonical textual representation.
   *
   * @param canonical comma-separated latitude and longitude, as produced by {@link #toString()}
   * @return a Geolocation from a textual representation.
   */
  public static GeoLocation fromString(String canonical) {
    Preconditions.checkNotNull(canonical);
    String[] values = canonical.split(",");
    // Input must split into exactly two parts; a non-numeric part makes Double.parseDouble throw
    // NumberFormatException.
    Preconditions.checkArgument(values.length == 2, "format");
    final double latitude = Double.parseDouble(values[0]);
    final double longitude = Double.parseDouble(values[1]);
    // Out-of-range values are rejected here by the constructor, not by the parsing.
    return new GeoLocation(latitude, longitude);
  }
}
