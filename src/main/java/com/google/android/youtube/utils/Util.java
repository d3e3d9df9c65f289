package com.google.android.youtube.utils;

import android.content.res.Resources;
import android.os.Build;

import com.google.android.ytremote.R;
import com.google.android.ytremote.util.Nullable;

import java.util.Date;

/**
 * Small text helpers shared by the screens and the local storage.
 */
public class Util {
  private static final long SECOND = 1000;
  private static final long MINUTE = 60 * SECOND;
  private static final long HOUR = 60 * MINUTE;
  private static final long DAY = 24 * HOUR;

  private Util() {
  }

  /**
   * Makes a string usable as (part of) an SQL identifier: every character other than letters,
   * digits and '_' becomes '_'.
   */
  public static String scrub(String name) {
    return name.replaceAll("[^A-Za-z0-9_]", "_");
  }

  /** The device's maker and model, for analytics. */
  public static String getDeviceType() {
    return Build.MANUFACTURER + " " + Build.MODEL;
  }

  @Nullable
  public static String getTimeAgoString(@Nullable Date date, Resources resources) {
    return getTimeAgoString(date, resources, false);
  }

  /**
   * Says how long ago the date was, in its largest whole unit ("3 weeks ago"); shortForm uses the
   * short wording for seconds, minutes and hours. Returns null for a null date.
   */
  @Nullable
  public static String getTimeAgoString(@Nullable Date date, Resources resources,
      boolean shortForm) {
    if (date == null) {
      return null;
    }
    long ago = Math.max(0, System.currentTimeMillis() - date.getTime());
    if (ago < MINUTE) {
      return quantity(resources, ago / SECOND, R.string.ago_second_singular,
          R.string.ago_second_singular_shorts, R.string.ago_second_plural,
          R.string.ago_second_plural_short, shortForm);
    } else if (ago < HOUR) {
      return quantity(resources, ago / MINUTE, R.string.ago_minute_singular,
          R.string.ago_minute_singular_short, R.string.ago_minute_plural,
          R.string.ago_minute_plural_short, shortForm);
    } else if (ago < DAY) {
      return quantity(resources, ago / HOUR, R.string.ago_hour_singular,
          R.string.ago_hour_singular, R.string.ago_hour_plural, R.string.ago_hour_plural_short,
          shortForm);
    } else if (ago < 7 * DAY) {
      return quantity(resources, ago / DAY, R.string.ago_day_singular, R.string.ago_day_plural);
    } else if (ago < 30 * DAY) {
      return quantity(resources, ago / (7 * DAY), R.string.ago_week_singular,
          R.string.ago_week_plural);
    } else if (ago < 365 * DAY) {
      return quantity(resources, ago / (30 * DAY), R.string.ago_month_singular,
          R.string.ago_month_plural);
    }
    return quantity(resources, ago / (365 * DAY), R.string.ago_year_singular,
        R.string.ago_year_plural);
  }

  private static String quantity(Resources resources, long count, int singular,
      int singularShort, int plural, int pluralShort, boolean shortForm) {
    return shortForm
        ? quantity(resources, count, singularShort, pluralShort)
        : quantity(resources, count, singular, plural);
  }

  /** The plural string takes the count as %d; the singular one is for a count of 1. */
  private static String quantity(Resources resources, long count, int singular, int plural) {
    return count == 1 ? resources.getString(singular) : resources.getString(plural, count);
  }

  /** Formats a duration in minutes, such as "45 min" or "2 hours 5 min". */
  public static String minutesToString(int minutes, Resources resources) {
    int hours = minutes / 60;
    int rest = minutes % 60;
    if (hours == 0) {
      return resources.getString(R.string.minutes, rest);
    } else if (hours == 1) {
      return rest == 0
          ? resources.getString(R.string.one_hour)
          : resources.getString(R.string.hour_and_minutes, rest);
    } else {
      return rest == 0
          ? resources.getString(R.string.hours, hours)
          : resources.getString(R.string.hours_and_minutes, hours, rest);
    }
  }
}
