/*
 * Formats a duration given in whole seconds as clock-style text, or as a coarse label rounded down
 * to the half hour.
 */
package com.google.android.ytremote.common.time;

public class Time {

  public static final String ZERO_SECONDS = secondsToString(0);

  /**
   * Minutes and seconds are zero-padded, but hours are not, and the hour field appears only when
   * needed; for example, 3725 gives 62 minutes and 1 hour, then "1:02:05", while 125 gives
   * "02:05".
   */
  public static String secondsToString(int second) {
    int minutes = second / 60;
    int hours = minutes / 60;
    if (hours > 0) {
      minutes = minutes % 60;
    }
    String secondsStr = Integer.toString(second % 60);
    if (secondsStr.length() == 1) {
      secondsStr = "0" + secondsStr;
    }
    String minutesStr = Integer.toString(minutes);
    if (minutesStr.length() == 1) {
      minutesStr = "0" + minutesStr;
    }

    if (hours > 0) {
      return hours + ":" + minutesStr + ":" + secondsStr;
    } else {
      return minutesStr + ":" + secondsStr;
    }
  }

  /**
   * Under an hour, any value from 30 minutes up prints "30'"; for example, 5400 seconds gives
   * "1.5h", 2700 gives "30'" and 1200 gives "20'".
   */
  public static String secondsTo30MinString(int second) {
    int minutes = second / 60;
    int hours = minutes / 60;
    if (hours > 0) {
      minutes = minutes % 60;
    }
    if (hours > 0) {  // hours and minutes
      // Round to .5
      return minutes >= 30 ? hours + ".5h" : hours + "h";
    } else {  // only minutes
      return minutes >= 30 ? "30'" : String.valueOf(minutes) + "'";
    }
  }
}
