package com.google.android.ytremote;

/**
 * An implementation of the application status service, which can be set by
 * classes that have access to this setter.
 */
public class SettableApplicationStatusService implements ApplicationStatusService {
  /**
   * False until setHasForegroundActivity is called.
   */
  private boolean hasForegroundActivity;

  /**
   * Sets what the current application state is like.
   *
   * @param hasForegroundActivity whether this application has a foreground
   *        activity right now
   */
  public void setHasForegroundActivity(boolean hasForegroundActivity) {
    this.hasForegroundActivity = hasForegroundActivity;
  }

  @Override
  public boolean hasForegroundActivity() {
    return hasForegroundActivity;
  }

}
