package com.google.android.ytremote.model.topic;

import java.util.Locale;

/**
 * An award a movie or show won, or was nominated for, in a year.
 */
public class MovieAward {

  public enum Type {
    AWARD,
    NOMINATION;

    /** Reads the type's name in any case; throws IllegalArgumentException on other values. */
    public static Type fromString(String type) {
      return valueOf(type.toUpperCase(Locale.US));
    }
  }

  private final String name;
  private final Type type;
  private final int year;

  public MovieAward(String name, Type type, int year) {
    this.name = name;
    this.type = type;
    this.year = year;
  }

  public String getName() {
    return name;
  }

  public Type getType() {
    return type;
  }

  public int getYear() {
    return year;
  }
}
