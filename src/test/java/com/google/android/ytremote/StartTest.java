/*
 * Starts the app as the launcher would and checks which activity it hands on to. On a first run
 * that is the welcome screen. Accepting the terms there stores tos_accepted in the lounge
 * preferences and returns to WatchActivityProxy, which then opens WatchActivity. On a large
 * screen, with welcome_screen_v3 already set, the proxy goes to TabletWatchActivity. Both tests
 * share launch(), which returns the intent the proxy started.
 */
package com.google.android.ytremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIn;

/** The first run shows the welcome screen; accepting it opens the watch screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @BeforeClass
  public static void startStandIn() {
    StandIn.port();
  }

  /** Starts the launcher activity as Android does and returns the activity that it hands on to. */
  static Intent launch() {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), WatchActivityProxy.class);
    // setup drives the proxy through create, start and resume. Any activity it starts is recorded
    // by the application's shadow and not run.
    Robolectric.buildActivity(WatchActivityProxy.class, launcher).setup();
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  @Test
  public void firstRunWelcomesThenWatchScreen() {
    Intent next = launch();
    assertEquals(InitialSetUpActivity.class.getName(), next.getComponent().getClassName());
    Activity setup = Robolectric.buildActivity(InitialSetUpActivity.class, next).setup().get();
    // Ticks the terms box and then presses done, in the order a user would.
    setup.findViewById(R.id.tos_checkbox).performClick();
    setup.findViewById(R.id.welcome_done_button).performClick();
    Intent back = shadowOf(setup).getNextStartedActivity();
    assertEquals(WatchActivityProxy.class.getName(), back.getComponent().getClassName());
    assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("lounge",
        Context.MODE_PRIVATE).getBoolean("tos_accepted", false));

    Robolectric.buildActivity(WatchActivityProxy.class, back).setup();
    Intent watch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(WatchActivity.class.getName(), watch.getComponent().getClassName());
    WatchActivity activity = Robolectric.buildActivity(WatchActivity.class, watch).setup().get();
    // Drains the main looper so that work posted during the watch screen's setup runs before the
    // second launch.
    ShadowLooper.idleMainLooper();
    // A second start goes straight to the watch screen.
    assertEquals(WatchActivity.class.getName(), launch().getComponent().getClassName());
  }

  @Test
  @Config(qualifiers = "large")
  public void largeScreenGetsTabletWatchScreen() {
    // welcome_screen_v3 is set beforehand, so launch is expected to skip the welcome screen and go
    // to the tablet watch screen.
    RuntimeEnvironment.getApplication().getSharedPreferences("lounge", Context.MODE_PRIVATE)
        .edit().putBoolean("welcome_screen_v3", true).commit();
    Intent watch = launch();
    assertEquals(TabletWatchActivity.class.getName(), watch.getComponent().getClassName());
    Robolectric.buildActivity(TabletWatchActivity.class, watch).setup();
  }
}
