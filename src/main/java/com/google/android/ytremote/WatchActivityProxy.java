/*
 * Forwards the incoming intent and finishes. Until the welcome_screen flag in the private "lounge"
 * preferences is true, it goes to InitialSetUpActivity. After that it goes to TabletWatchActivity
 * on tablet screens or WatchActivity elsewhere. The original intent is reused, so its extras and
 * data carry over.
 */
package com.google.android.ytremote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.ytremote.util.PlatformChooser;

public class WatchActivityProxy extends Activity {

  private Class platformActivity;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SharedPreferences global = getSharedPreferences("lounge", Context.MODE_PRIVATE);
    // A missing flag reads as false, so fresh installs see setup first.
    if (!global.getBoolean(C.pref.welcome_screen, false)) {
      Intent intent = getIntent();
      intent.setClass(this, InitialSetUpActivity.class);
      startActivity(intent);
      finish();

    } else {
      if (PlatformChooser.isTabletScreen(this)) {
        platformActivity = TabletWatchActivity.class;
      } else {
        platformActivity = WatchActivity.class;
      }

      Intent intent = getIntent();
      intent.setClass(this, platformActivity);
      startActivity(intent);
      finish();
    }
  }
}
