package com.google.android.ytremote;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Plays Android's part for the watch-screen tests: starts the launcher activity and follows the
 * activities the app starts, keeping the single watch screen (launch mode singleTask).
 */
final class AppRun {

  final Application app = RuntimeEnvironment.getApplication();
  ActivityController<WatchActivity> watch;
  private boolean watchStopped;

  /** A later start: the terms were accepted before. Call StandIn.port() in @BeforeClass. */
  AppRun() {
    app.getSharedPreferences(C.pref.name, Context.MODE_PRIVATE).edit()
        .putBoolean(C.pref.welcome_screen, true).putBoolean(C.pref.tos_accepted, true).commit();
  }

  /** Taps the launcher icon and returns the watch screen once its curated tab is loaded. */
  WatchActivity launch() {
    start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(app, WatchActivityProxy.class));
    follow();
    await(() -> tabs().contains("Discover") ? true : null);
    return watch.get();
  }

  /** Delivers an intent as Android does: resolved by the manifest, then to its activity. */
  Activity start(Intent intent) {
    if (intent.getComponent() == null) {
      ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
      assertNotNull("nothing handles " + intent, info);
      intent.setClassName(app, info.activityInfo.name);
    }
    String name = intent.getComponent().getClassName();
    if (watch != null && name.equals(WatchActivity.class.getName())) {
      if (watchStopped) {
        watch.newIntent(intent);
        back();
      } else {
        watch.pause().newIntent(intent).resume();
      }
      idle();
      return watch.get();
    }
    try {
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(
          Class.forName(name).asSubclass(Activity.class), intent).setup();
      if (controller.get() instanceof WatchActivity) {
        @SuppressWarnings("unchecked")
        ActivityController<WatchActivity> watchController =
            (ActivityController<WatchActivity>) controller;
        watch = watchController;
      }
      idle();
      return controller.get();
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /** Starts the next activity the app asked for. */
  Activity follow() {
    Intent next = shadowOf(app).getNextStartedActivity();
    assertNotNull("no activity started", next);
    return start(next);
  }

  /** Opens Settings from the watch screen's menu; the watch screen stops behind it. */
  PreferenceActivity openSettings() {
    shadowOf(watch.get()).clickMenuItem(R.id.menu_setting);
    watch.pause();
    Activity settings = follow();
    watch.stop();
    watchStopped = true;
    return (PreferenceActivity) settings;
  }

  /** Returns to the watch screen once the screen above it has finished. */
  void back() {
    watch.restart().resume();
    watchStopped = false;
    idle();
  }

  /** The titles of the watch screen's tabs. */
  List<String> tabs() {
    return texts(watch.get().findViewById(R.id.tabrow));
  }

  static List<String> texts(View view) {
    List<String> result = new ArrayList<String>();
    if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
      result.add(((TextView) view).getText().toString());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        result.addAll(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return result;
  }

  /** Taps the Settings row with this title. */
  static void clickPreference(PreferenceActivity settings, String title) {
    ListView list = settings.getListView();
    settings.getPreferenceScreen().onItemClick(list, null, position(list, title), 0);
    idle();
  }

  /** The summary of the Settings row with this title. */
  static String summary(PreferenceActivity settings, String title) {
    ListView list = settings.getListView();
    return String.valueOf(
        ((Preference) list.getAdapter().getItem(position(list, title))).getSummary());
  }

  private static int position(ListView list, String title) {
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
      if (item instanceof Preference
          && title.equals(String.valueOf(((Preference) item).getTitle()))) {
        return i;
      }
    }
    throw new AssertionError("no preference " + title);
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the value is non-null, while the app's background work runs. */
  static <T> T await(Supplier<T> value) {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      idle();
      T result = value.get();
      if (result != null) {
        return result;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /**
   * Runs the main looper until value is non-null, moving the clock a frame for each task (the
   * strip scrolls by the clock, so Robolectric's idle() would run its scroll for ever).
   */
  static <T> T awaitFrames(Supplier<T> value) {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
      for (int i = 0; i < 1000 && !looper.isIdle(); i++) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        try {
          looper.runOneTask();
        } catch (IllegalStateException e) {
          // Robolectric keeps one result per receiver: a normal broadcast run while an ordered
          // one waits for the same receiver finishes it first. The receiver has run; on a device
          // each delivery has its own result.
          if (!"Broadcast already finished".equals(e.getMessage())) {
            throw e;
          }
        }
      }
      T result = value.get();
      if (result != null) {
        return result;
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("timed out");
  }
}
