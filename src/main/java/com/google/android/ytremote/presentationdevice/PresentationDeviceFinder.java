package com.google.android.ytremote.presentationdevice;

import java.util.List;

/**
 * Interface that enables clients to discover {@link PresentationDevice}s, according to a set of
 * include criteria.
 */
public interface PresentationDeviceFinder {

  /**
   * Allows to stop a search asynchronously.
   */
  public interface Search {

    /**
     * Stops search if it has not completed yet.
     */
    public void stop();
  }

  /**
   * Allows clients to get notified on new devices found and when search is
   * completed.
   */
  public interface Callback {

    /**
     * Notifies that a new device has been discovered.
     *
     * @param device the discovered device in search
     */
    public void onDeviceFound(PresentationDevice device);

    /**
     * Notifies that the search has completed.
     * 
     * @param devices The complete list of discovered devices.
     */
    public void onAllDevicesFound(List<PresentationDevice> devices);

    /**
     * Notifies that there was an error searching for devices.
     *
     * @param error Error that occurred during search.
     */
    public void onDeviceSearchError(String error);
  }

  /**
   * Searches for devices.
   *
   * @param include device filter
   * @param callback callback to notify new device is found
   * @return handle that allows to stop the search
   */
  public Search findDevices(Callback callback, List<String> include);
}
