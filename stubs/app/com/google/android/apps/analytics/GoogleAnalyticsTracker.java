package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the tracker class of the analytics library for Android, which can't be had. It
 * sends nothing: it logs what the app gives it, and the custom variables and product version it
 * was given go with each logged hit, as the library would send them.
 */
public class GoogleAnalyticsTracker {

  private static final String LOG_TAG = GoogleAnalyticsTracker.class.getSimpleName();

  private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

  private final String[] customVars = new String[5];
  private String productVersion = "";
  private String accountId;

  public static GoogleAnalyticsTracker getInstance() {
    return INSTANCE;
  }

  public synchronized void setProductVersion(String product, String version) {
    productVersion = product + "/" + version;
  }

  /** Starts a session for the given property; hits are sent every dispatchPeriod seconds. */
  public synchronized void start(String accountId, int dispatchPeriod, Context context) {
    this.accountId = accountId;
    Log.i(LOG_TAG, "start " + accountId + " " + productVersion + ", dispatch every "
        + dispatchPeriod + " s");
  }

  /** Sets custom variable slot index (1 to 5); false if the slot is out of range. */
  public synchronized boolean setCustomVar(int index, String name, String value, int scope) {
    if (index < 1 || index > customVars.length) {
      Log.w(LOG_TAG, "custom variable slot out of range: " + index);
      return false;
    }
    customVars[index - 1] = name + "=" + value + " (scope " + scope + ")";
    return true;
  }

  public synchronized void trackEvent(String category, String action, String label, int value) {
    log("event " + category + "/" + action + "/" + label + "/" + value);
  }

  public synchronized void trackPageView(String pageUrl) {
    log("page " + pageUrl);
  }

  private void log(String hit) {
    if (accountId == null) {
      Log.w(LOG_TAG, "hit before start: " + hit);
      return;
    }
    StringBuilder vars = new StringBuilder();
    for (String var : customVars) {
      if (var != null) {
        vars.append(' ').append(var);
      }
    }
    Log.i(LOG_TAG, accountId + " " + productVersion + " " + hit + vars);
  }
}
