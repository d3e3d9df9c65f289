package com.google.android.ytremote.presentationdevice;

import com.google.android.ytremote.model.Screen;
import com.google.android.ytremote.util.Nullable;

import java.util.Map;

/**
 * Represents an individual device that is capable of playing YouTube videos. Exposes the properties
 * of the device and supports sending commands to control video playback.
 */
public interface PresentationDevice {

  /**
   * Receives the asynchronous result of a device command. T is the command's return type, and
   * commands typed Void get null.
   */
  public static interface CommandCallback<T> {
    /**
     * Called upon successful completion of the command.
     *
     * @param returnValue The return value of the command, or {@code null} if the command does not
     *        expect a return value.
     */
    public void onCommandSucceeded(T returnValue);

    /**
     * Called upon failure of the command.
     *
     * @param reason The reason why the command failed.
     */
    public void onCommandFailed(FailureType failureType, String reason);
  }

  /**
   * Possible failures related to the execution of commands.
   */
  public enum FailureType {

    /**
     * Indicates that a particular command is not supported with the device in question.
     */
    NOT_SUPPORTED,

    /**
     * Indicates that the device is offline and does not support remote commands.
     */
    DEVICE_IS_OFFLINE,

    /**
     * Another or more generic failure.
     */
    OTHER
  }

  /**
   * Provides any custom metadata provided by the device.
   */
  public Map<String, String> metadata();

  /**
   * Returns the name of the device, such as "Living Room". Not guaranteed to be unique.
   */
  public String name();

  /**
   * Pauses the current playback.
   */
  public void pause(CommandCallback<Void> callback);

  /**
   * Resumes the current playback.
   */
  public void play(CommandCallback<Void> callback);

  /**
   * Returns a unique identifier for this device.
   */
  public String uid();

  /**
   * Moves playback to a new offset. PresentationDevicePlayerController passes an absolute playback
   * position in milliseconds here, widened from int.
   */
  public void seek(double offsetInMilliseconds, CommandCallback<Void> callback);

  /**
   * Return screen type
   */
  public Screen.Type getScreenType();

  /**
   * Loads the given URL on the device.
   *
   * @param url The URL to load.
   */
  public void setUrl(String url, CommandCallback<Void> callback);

  /**
   * Queries for the URL currently loaded on the device.
   *
   * @param callback Invoked when the URL is available or an error occurs.
   */
  public void queryUrl(CommandCallback<String> callback);

  /**
   * Returns the launch url for this device. Can be {@code null} if this device does not support anonymous launching.
   */
  public @Nullable String getLaunchUrl();

  /**
   * Queries for the playing state of a stream.
   *
   * @param callback Invoked when the state is available or an error occurs.
   */
  public void queryIsPlaying(CommandCallback<Boolean> callback);

  /**
   * Queries for the position of a stream.
   *
   * @param callback Invoked when the position is available or an error occurs.
   */
  public void queryPositionInMs(CommandCallback<Double> callback);

  /**
   * Sets the volume.
   *
   * @param volume The volume of the application, from 0 (mute) to 1.0.
   */
  public void setVolume(double volume, CommandCallback<Void> callback);

  /**
   * Queries the application's volume.
   *
   * @param callback Invoked with the volume of the application, from 0 (mute) to 1.0.
   */
  public void queryVolume(CommandCallback<Double> callback);
}
