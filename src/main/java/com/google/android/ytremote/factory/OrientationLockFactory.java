package com.google.android.ytremote.factory;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

import com.google.android.ytremote.util.Preconditions;

/**
 * Creates the orientation lock of an activity.
 */
public class OrientationLockFactory {

  /**
   * Locks the screen orientation of an activity.
   */
  public interface OrientationLock {
    /**
     * Turns the screen to the orientation until the user turns the device that way too; from then
     * on the sensor decides again.
     *
     * @param orientation an ActivityInfo.SCREEN_ORIENTATION_* value
     * @return true if the screen was in another orientation and is turned
     */
    boolean lockOrientationSoft(int orientation);

    /**
     * Keeps the screen in the orientation until {@link #unlock()}.
     */
    void lockOrientationHard(int orientation);

    /**
     * Ends a hard lock. A soft lock still ends when the device is turned.
     */
    void unlock();
  }

  private OrientationLockFactory() {
  }

  public static OrientationLock createInstance(Activity activity) {
    return new SensorOrientationLock(activity);
  }

  private static final class SensorOrientationLock extends OrientationEventListener
      implements OrientationLock {
    /**
     * How far, in degrees, the device may lean from upright and still count as turned.
     */
    private static final int TOLERANCE = 30;

    private final Activity activity;
    private boolean hardLocked;
    private int softOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    SensorOrientationLock(Activity activity) {
      super(activity);
      this.activity = Preconditions.checkNotNull(activity);
    }

    @Override
    public boolean lockOrientationSoft(int orientation) {
      if (hardLocked || isShown(orientation)) {
        return false;
      }
      softOrientation = orientation;
      activity.setRequestedOrientation(orientation);
      enable();
      return true;
    }

    @Override
    public void lockOrientationHard(int orientation) {
      hardLocked = true;
      releaseSoftLock();
      activity.setRequestedOrientation(orientation);
    }

    @Override
    public void unlock() {
      if (hardLocked) {
        hardLocked = false;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      }
    }

    @Override
    public void onOrientationChanged(int degrees) {
      if (degrees == ORIENTATION_UNKNOWN
          || softOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
        return;
      }
      // 0 and 180 degrees hold the device upright, 90 and 270 on its side.
      int fromUpright = Math.min(degrees % 180, 180 - degrees % 180);
      boolean upright = fromUpright < TOLERANCE;
      boolean sideways = Math.abs(fromUpright - 90) < TOLERANCE;
      boolean wantsPortrait = softOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      if (wantsPortrait ? upright : sideways) {
        releaseSoftLock();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      }
    }

    private void releaseSoftLock() {
      softOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
      disable();
    }

    private boolean isShown(int orientation) {
      int shown = activity.getResources().getConfiguration().orientation;
      return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
          ? shown == Configuration.ORIENTATION_PORTRAIT
          : shown == Configuration.ORIENTATION_LANDSCAPE;
    }
  }
}
