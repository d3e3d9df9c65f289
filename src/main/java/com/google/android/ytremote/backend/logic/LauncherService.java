package com.google.android.ytremote.backend.logic;

import com.google.android.ytremote.model.ScreenInfo;

/**
 * Interface for launching and stopping YouTube TV on the paired screen.
 */
public interface LauncherService {

  /**
   * Called when the async start operation is completed.
   */
  public interface OnLauncherStartResult {
    /**
     * Only OK means the watch app started. BUSY, NOT_FOUND and NEEDS_INSTALL each name a distinct
     * cause that callers can react to. OTHER covers every remaining failure.
     */
    public enum LauncherStartResult {
      /**
       * The screen was busy.
       */
      BUSY,

      /**
       * The app needs to be possibly reinstalled.
       */
      NEEDS_INSTALL,

      /**
       * The screen could not be found. Perhaps it's no longer registered.
       */
      NOT_FOUND,

      /**
       * The launch was successful.
       */
      OK,

      /**
       * There was another reason for the failure.
       */
      OTHER
    }

    /**
     * Called when a result is received.
     *
     * @param result the start results.
     */
    void onResult(LauncherStartResult result);
  }

  /**
   * Called when the async stop operation is completed.
   */
  public interface OnLauncherStopResult {
    /**
     * NOT_RUNNING differs from OK: the stop request arrived but no app was running to stop.
     */
    public enum LauncherStopResult {
      /**
       * Stop method not implemented. Should create a dialog.
       */
      NOT_IMPLEMENTED,

      /**
       * Stop method was called but the app was not running.
       */
      NOT_RUNNING,

      /**
       * The app was stopped.
       */
      OK
    }

    /**
     * Called when a result is received.
     *
     * @param result the stop result.
     */
    void onResult(LauncherStopResult result);
  }

  /**
   * Starts the watch application with the default behavior.
   *
   * @param screenInfo the screen info of the screen to attempt to start on.
   * @param listener the listener to invoke once the operation is complete.
   */
  public void asyncStart(ScreenInfo screenInfo,
      OnLauncherStartResult listener);


  /**
   * Stops a server application.
   * @param screenInfo the screen info of the screen to attempt to stop.
   * @param listener result notification
   */
  public void asyncStop(ScreenInfo screenInfo,
      OnLauncherStopResult listener);
}
