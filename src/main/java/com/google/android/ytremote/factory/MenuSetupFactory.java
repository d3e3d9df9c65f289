package com.google.android.ytremote.factory;

import android.content.Intent;
import android.view.Menu;

import com.google.android.ytremote.BaseActivity;
import com.google.android.ytremote.R;
import com.google.android.ytremote.util.PlatformChooser;
import com.google.android.ytremote.util.Preconditions;

/**
 * Creates the options menu setup for the platform: the phone menu before Honeycomb, the action bar
 * menu from Honeycomb on.
 */
public class MenuSetupFactory {

  /**
   * Fills an activity's options menu and takes part in its search requests.
   */
  public interface MenuSetup {
    void populateMenu(Menu menu);

    /**
     * @return true if the request was handled here, false to let the activity start the search
     */
    boolean onSearchRequested();

    void onNewIntent(Intent intent);
  }

  private MenuSetupFactory() {
  }

  public static MenuSetup createInstance(BaseActivity activity) {
    return new InflatingMenuSetup(activity, PlatformChooser.isHoneycombOrHigher()
        ? R.menu.watch_menu_tablet : R.menu.watch_menu);
  }

  /**
   * Inflates the menu resource and leaves searching to the platform's search dialog.
   */
  private static final class InflatingMenuSetup implements MenuSetup {
    private final BaseActivity activity;
    private final int menuResId;

    InflatingMenuSetup(BaseActivity activity, int menuResId) {
      this.activity = Preconditions.checkNotNull(activity);
      this.menuResId = menuResId;
    }

    @Override
    public void populateMenu(Menu menu) {
      activity.getMenuInflater().inflate(menuResId, menu);
    }

    @Override
    public boolean onSearchRequested() {
      return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
      // Nothing to reset: the search dialog closes by itself.
    }
  }
}
