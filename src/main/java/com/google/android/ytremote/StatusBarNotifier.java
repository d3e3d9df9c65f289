/*
 * Posts one status bar notification that reports the connection to the big screen and opens
 * WatchActivity when tapped. Each show method first cancels any pending auto-hide, builds the
 * notification through newNotification and posts it under the same id, so every post replaces the
 * previous one. A connection error, a disconnect or a failed connection also schedule
 * hideNotificationRunnable to cancel it after a second. A successful connection is posted as
 * ongoing and not clearable and stays until clear or the next update. The Handler is created in
 * the constructor, so the delayed hide runs on that thread's looper.
 */
package com.google.android.ytremote;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;

/**
 * Provides status bar notifications; tapping a notification opens the watch screen.
 * <p>
 * Currently this is used to display the state of the connection to the big
 * screen.
 */
public class StatusBarNotifier {

  /**
   * Every post and cancel uses this id, so there is never more than one notification from this
   * class.
   */
  private static final int NOTIFICATION_ID = 1;
  /**
   * Delay in milliseconds before a short-lived notification is cancelled.
   */
  private static final int HIDE_NOTIFICATION_DELAY = 1000;

  private final NotificationManager notificationManager;
  private final Resources resources;
  private final Context context;
  private final Intent notificationIntent;
  private final PendingIntent contentIntent;
  private String contentTitle;
  private Handler handler;
  private final Runnable hideNotificationRunnable = new Runnable() {
    @Override
    public void run() {
      notificationManager.cancel(NOTIFICATION_ID);
    }
  };

  public StatusBarNotifier(YtRemoteApplication app) {
    this.notificationManager =
        (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    this.resources = app.getResources();
    this.context = app.getApplicationContext();
    this.notificationIntent = new Intent(this.context, WatchActivity.class);
    // Request code 0 and no flags; the same PendingIntent is reused for every notification.
    this.contentIntent = PendingIntent.getActivity(this.context, 0, this.notificationIntent, 0);
    this.contentTitle = resources.getString(R.string.app_name);
    this.handler = new Handler();
  }

  /**
   * Clears the notification.
   */
  public void clear() {
    this.notificationManager.cancel(NOTIFICATION_ID);
  }

  /**
   * The following methods show the notification.
   */

  public void showConnectionError() {
    // A hide that is still pending from an earlier state is cancelled first, so it cannot remove
    // the notification posted now.
    cancelHideNotification();
    CharSequence notificationText =
        resources.getString(R.string.big_screen_connection_status_unknown);
    int icon = R.drawable.ic_stat_notify_leanback_connect_problem;
    long when = System.currentTimeMillis();
    Notification notification = newNotification(icon, notificationText, when);
    notificationManager.notify(NOTIFICATION_ID, notification);
    scheduleHideNotification();
  }

  public void showConnectionStatus(boolean connected) {
    cancelHideNotification();
    CharSequence notificationText =
        resources.getString(connected ? R.string.big_screen_connected_promo_message
            : R.string.big_screen_not_found);
    int icon =
        connected ? R.drawable.ic_stat_notify_leanback_connect_success
            : R.drawable.ic_stat_notify_leanback_connect_problem;
    long when = System.currentTimeMillis();

    Notification notification = newNotification(icon, notificationText, when);
    // A successful connection is made persistent and is never scheduled to hide; a failed one is
    // hidden after HIDE_NOTIFICATION_DELAY.
    if (connected) {
      notification.flags |= Notification.FLAG_ONGOING_EVENT;
      notification.flags |= Notification.FLAG_NO_CLEAR;
    } else {
      scheduleHideNotification();
    }
    notificationManager.notify(NOTIFICATION_ID, notification);
  }

  public void showDisconnectedNotification() {
    cancelHideNotification();
    CharSequence notificationText =
        resources.getString(R.string.big_screen_disconnected_promo_message);
    int icon = R.drawable.ic_stat_notify_leanback_connect_disconnected;
    long when = System.currentTimeMillis();
    Notification notification = newNotification(icon, notificationText, when);
    notificationManager.notify(NOTIFICATION_ID, notification);
    scheduleHideNotification();
  }

  /** A notification with this title, text and icon that opens the watch screen when tapped. */
  private Notification newNotification(int icon, CharSequence notificationText, long when) {
    return new Notification.Builder(context).setSmallIcon(icon).setTicker(notificationText)
        .setWhen(when).setContentTitle(contentTitle).setContentText(notificationText)
        .setContentIntent(contentIntent).build();
  }

  private void cancelHideNotification() {
    handler.removeCallbacks(hideNotificationRunnable);
  }

  private void scheduleHideNotification() {
    handler.postDelayed(hideNotificationRunnable, HIDE_NOTIFICATION_DELAY);
  }

}
