/*
 * Pairs one theater with the showing times and the dubbed and subtitled languages offered there,
 * all kept as plain strings. Theater holds a name plus optional address and coordinates; the has
 * methods on both classes only test for null.
 */
package com.google.android.ytremote.model.topic;

import com.google.android.ytremote.util.Nullable;

import java.util.List;

/**
 * Holds movie showtime and theater information.
 */
public class Showtime {

  /**
   * Holds information about a theater (name, address, location)
   */
  public static class Theater {
    private final String name;
    private final String address;
    private final Double longitude;
    private final Double latitude;

    public Theater(
        String name, @Nullable String address, @Nullable Double longitude,
        @Nullable Double latitude) {
      this.name = name;
      this.address = address;
      this.longitude = longitude;
      this.latitude = latitude;
    }

    public String getAddress() {
      return address;
    }

    public Double getLatitude() {
      return latitude;
    }

    public Double getLongitude() {
      return longitude;
    }

    public String getName() {
      return name;
    }

    public boolean hasAddress() {
      return address != null;
    }

    /**
     * Needs both coordinates: a theater with a latitude but a null longitude reports false.
     */
    public boolean hasLatLong() {
      return latitude != null && longitude != null;
    }
  }
 
  private final Theater theater;
  private final List<String> showtimes;
  private final List<String> dubbedLanguages;
  private final List<String> subtitledLanguages;

  /**
   * Any of the three lists may be null; theater is not checked and has no has method.
   */
  public Showtime(Theater theater, @Nullable List<String> showtimes,
      @Nullable List<String> dubbedLanguages, @Nullable List<String> subtitledLanguages) {
    this.theater = theater;
    this.showtimes = showtimes;
    this.dubbedLanguages = dubbedLanguages;
    this.subtitledLanguages = subtitledLanguages;
  }

  public List<String> getDubbedLanguages() {
    return dubbedLanguages;
  }

  public List<String> getShowtimes() {
    return showtimes;
  }

  public List<String> getSubtitledLanguages() {
    return subtitledLanguages;
  }

  public Theater getTheater() {
    return theater;
  }

  /**
   * An empty list still counts as present; only null gives false, and the same holds for
   * hasShowtimes and hasSubtitledLanguages.
   */
  public boolean hasDubbedLanguages() {
    return dubbedLanguages != null;
  }

  public boolean hasShowtimes() {
    return showtimes != null;
  }

  public boolean hasSubtitledLanguages() {
    return subtitledLanguages != null;
  }
}
