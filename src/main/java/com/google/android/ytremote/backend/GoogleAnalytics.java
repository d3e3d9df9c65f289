/*
 * Reports app usage to Google Analytics through the shared GoogleAnalyticsTracker, queuing each
 * tracker start, event and page view on one dedicated thread so they run one at a time in call
 * order, off the caller's thread. init must come first: it sets the product version, picks a
 * property id by build type and queues the tracker start plus two custom variables, so events
 * queued later run after the start. The trackEvent overloads all funnel into the four-argument
 * form, with station and topic objects turned into text labels.
 */
package com.google.android.ytremote.backend;

import android.content.pm.ApplicationInfo;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.youtube.utils.Util;
import com.google.android.ytremote.YtRemoteApplication;
import com.google.android.ytremote.common.net.NetworkStatus;
import com.google.android.ytremote.logic.Analytics;
import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.topic.Topic;
import com.google.android.ytremote.model.topic.TopicSnippet;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class GoogleAnalytics implements Analytics {

  private static final String LOG_TAG = GoogleAnalytics.class.getCanonicalName();
  private static final int ANALYTICS_UPDATE_SECS = 30;

  private final YtRemoteApplication application;
  private final GoogleAnalyticsTracker tracker;
  /**
   * A single-thread executor, so queued tracker calls never overlap and keep their submission
   * order.
   */
  private final Executor googleAnalyticsExecutor;

  public GoogleAnalytics(YtRemoteApplication application) {
    this.application = application;
    tracker = GoogleAnalyticsTracker.getInstance();
    googleAnalyticsExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {

      @Override
      public Thread newThread(Runnable r) {
        return new Thread(r, "Google Analytics Tracker Thread");
      }

    });
  }

  @Override
  public void init() {
    tracker.setProductVersion("YtRemote", application.getApplicationVersion());
    final String propertyId;
    // Debuggable builds report to a different property id than release builds, keeping their
    // traffic apart.
    if ((application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      propertyId = "UA-XXXXXXXX-1";
    } else {
      propertyId = "UA-XXXXXXXX-2";
    }
    googleAnalyticsExecutor.execute(new Runnable() {

      @Override
      public void run() {
        tracker.start(propertyId, ANALYTICS_UPDATE_SECS, application.getApplicationContext());
        setCustomVar(1, "Device", Util.getDeviceType());
        setCustomVar(2, "Network", NetworkStatus.getNeworkType(application
            .getApplicationContext()));
      }

    });
  }

  public void setCustomVar(int index, String name, String value) {
    // Every custom variable uses the same scope value, 2; called directly, this runs on the
    // caller's thread rather than the executor.
    tracker.setCustomVar(index, name, value, 2);
  }

  @Override
  public void trackEvent(final Analytics.Event action) {
    // -1 marks an event that has no value.
    trackEvent(action, (String) null, -1);
  }

  @Override
  public void trackEvent(final Analytics.Event action, StationDescription stationDescription) {
    trackEvent(action, getStationLabel(stationDescription));
  }

  @Override
  public void trackEvent(final Analytics.Event action, final String label) {
    trackEvent(action, label, -1);
  }

  @Override
  public void trackEvent(final Analytics.Event action, final String label, final int v) {
    googleAnalyticsExecutor.execute(new Runnable() {

      @Override
      public void run() {
        // The application version serves as the event category for every event.
        tracker.trackEvent(application.getApplicationVersion(), action.getAction(), label, v);
      }

    });
  }

  @Override
  public void trackPage(String uri) {
    // Page paths get a leading slash, so settings becomes /settings.
    final String uriPath = "/" + uri;
    googleAnalyticsExecutor.execute(new Runnable() {

      @Override
      public void run() {
        tracker.trackPageView(uriPath);
      }

    });
  }

  @Override
  public void trackPlaySelectedEvent(StationDescription station, int index,
      boolean remoteControl) {
    // The selected index becomes the event value and the station label becomes the label.
    trackEvent(remoteControl ? Analytics.Event.PLAY_SELECTED_REMOTE
        : Analytics.Event.PLAY_SELECTED_LOCAL, getStationLabel(station), index);
  }

  @Override
  public void trackTopicEvent(Event action, Topic topic) {
    trackEvent(action, getLabel(topic));
  }

  @Override
  public void trackTopicEvent(Event action, TopicSnippet topic) {
    trackEvent(action, getLabel(topic));
  }

  private String getLabel(Topic topic) {
    // Labels join name and type with a comma, so name Music with type X gives Music,X.
    return new StringBuilder()
        .append(topic.getName())
        .append(",")
        .append(topic.getType())
        .toString();
  }

  private String getLabel(TopicSnippet topic) {
    return new StringBuilder()
        .append(topic.getName())
        .append(",")
        .append(topic.getType())
        .toString();
  }

  private String getStationLabel(StationDescription station) {
    // A station of type T and name N is labelled T#N; a null station becomes StationUnknown.
    return station != null ? (station.getType() + "#" + station.getName()) : "StationUnknown";
  }

}
