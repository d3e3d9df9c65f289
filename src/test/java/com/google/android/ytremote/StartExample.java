package com.google.android.ytremote;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import standin.StandIn;

/**
 * The start (README "Start"): plays Android's part on a phone or a tablet (-Dstart.screen=phone|
 * tablet), signed out or signed in as a stand-in user (-Dstart.user=none|alice). Taps the launcher
 * icon, follows the activities the app starts (accepting the terms on the welcome screen), prints
 * the texts each screen shows and saves it as a PNG in the build folder's start/ folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

  private final Application app = RuntimeEnvironment.getApplication();
  private final File folder = new File(System.getProperty("build.dir", "target"), "start");

  @Test
  public void start() throws Exception {
    StandIn.port();
    String screen = System.getProperty("start.screen", "phone");
    if (screen.equals("tablet")) {
      RuntimeEnvironment.setQualifiers("xlarge-land");
    }
    String user = System.getProperty("start.user", "none");
    if (!user.equals("none")) {
      // The device's account with the stand-in user's token, which the app signed in with before.
      Account account = new Account(user + "@example.com", "com.google");
      shadowOf(AccountManager.get(app)).addAccount(account);
      AccountManager.get(app).setAuthToken(account, "youtube", "token-" + user);
      app.getSharedPreferences(C.pref.name, Context.MODE_PRIVATE).edit()
          .putString(C.pref.user_account, account.name).commit();
    }
    folder.mkdirs();

    Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(app, WatchActivityProxy.class);
    int shown = 0;
    while (next != null) {
      Activity activity = Robolectric.buildActivity(
          Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
          .setup().get();
      if (activity instanceof WatchActivity) {
        // Lets the tabs load from the stand-in server for a while.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
          AppRun.idle();
          Thread.sleep(50);
        }
      }
      AppRun.idle();
      if (!activity.isFinishing()) {
        show(activity, ++shown + "-" + screen + "-" + user);
      }
      if (activity instanceof InitialSetUpActivity) {
        activity.findViewById(R.id.tos_checkbox).performClick();
        activity.findViewById(R.id.welcome_done_button).performClick();
      }
      next = shadowOf(app).getNextStartedActivity();
    }
  }

  /** Prints the screen's visible texts and saves it as name.png. */
  private void show(Activity activity, String name) throws IOException {
    View decor = activity.getWindow().getDecorView();
    System.out.println("== " + activity.getClass().getSimpleName() + " (" + name + ".png)");
    print(decor);
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
        Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    try (OutputStream out = new FileOutputStream(new File(folder, name + ".png"))) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  private static void print(View view) {
    if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
