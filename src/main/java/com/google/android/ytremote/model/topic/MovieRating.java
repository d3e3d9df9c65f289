/*
 * Movie ratings; fromString returns the constant with exactly that name, and UNKNOWN for null or
 * any other string, for example "PG-13".
 */
package com.google.android.ytremote.model.topic;

public enum MovieRating {
  G,
  NC17,
  PG,
  PG13,
  R,
  UNKNOWN;

  public static MovieRating fromString(String rating) {
    MovieRating result;
    try {
      result = MovieRating.valueOf(rating);
    } catch (Exception e) {
      result = UNKNOWN;
    }

    return result;
  }
}
