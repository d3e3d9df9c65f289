package com.google.android.ytremote.backend.logic;

import com.google.android.ytremote.backend.browserchannel.ServerMessageListener;
import com.google.android.ytremote.backend.model.ConnectionProperties;
import com.google.android.ytremote.backend.model.Method;
import com.google.android.ytremote.backend.model.Params;

import java.util.List;

/**
 * Interface for services that manage the connection with the cloud.
 */
public interface CloudService {

  /**
   * Called when sending an async message (through the cloud) has been
   * completed.
   */
  public interface OnSendMessageResult {

    /**
     * Only OK means the screen actually received the message. NOT_CONNECTED means the screen had
     * no cloud connection at all. FAILED means it could not take the message, most likely because
     * it did not connect in time. Callers that retry or report to the user should treat these
     * cases separately.
     */
    public enum SendMessageResult {
      /** Screen has acknowledged receipt of message. */
      OK,
      /** Screen was not connected to the cloud. */
      NOT_CONNECTED,
      /**
       * Screen could not receive the message, most likely because it did not
       * connect to the cloud in time. 
       */
      FAILED
    }

    /**
     * Called with the outcome of the message whose send or data request registered this listener.
     * It is passed through the listeners list of asyncSendMessage or asyncRequestData. It lets a
     * caller act once the screen acknowledges instead of assuming success.
     */
    void onSendMessageResult(SendMessageResult result);
  }

  /**
   * Asynchronously connects to the "cloud" as a remote. If a connection has
   * already been established, it will be re-established, without first
   * disconnecting the previous pipe. This method may be used to refresh a lounge
   * token before it expires.
   */
  void asyncConnect(ConnectionProperties connectionProperties);

  /**
   * Asynchronously sends a message to the connected screen.
   *
   * @param method the method to send.
   * @param params the parameters for the method to send. (Can be null)
   */
  void asyncSendMessage(Method method, Params params);

  /**
   * Asynchronously sends a message and notifies when the screen received
   * this message.
   *
   * @param method the method to send.
   * @param params the parameters for the method to send. (Can be null)
   * @param listeners the listeners to be notified as soon as the request sent
   *        by this method is acknowledged.
   */
  void asyncSendMessage(Method method, Params params,
                        List<OnSendMessageResult> listeners);

  /**
   * Asynchronously requests data from the connected screen. The screen will
   * respond to this query by sending the requested data back. The data will be
   * available through the server message listener.
   *
   * @param method the method to request.
   */
  void asyncRequestData(Method method, Params params);

  /**
   * Asynchronously requests data from the connected screen, the basic purpose
   * of this asynchronous method is to provide a callback. The top-level entry
   * in params is either the current video id or an empty string.
   *
   * @param method the method to request.
   * @param params params to supply. (Can be null)
   * @param listeners the listeners to be notified as soon as the request sent
   *        by this method is acknowledged.
   */
  void asyncRequestData(
      Method method, Params params, List<OnSendMessageResult> listeners);

  /**
   * Disconnects from the cloud. Must be called on /every/ exit pathway from any
   * activity/intent which invokes the blocking connect method.
   */
  void disconnect();

  /**
   * @return true if the ytremote is connected.
   */
  boolean isConnected();

  /**
   * @return true if the service is trying to connect.
   */
  boolean isConnecting();

  /**
   * @return true if a disconnect has been requested.
   */
  boolean disconnectRequested();

  /**
   * Sets the server message listener (for messages that come from the external
   * screen).
   */
  void setServerMessageListener(ServerMessageListener serverMessageListener);

  /**
   * Will disconnect within a few seconds. Call
   * {@link #cancelScheduledDisconnect()} to avoid this disconnect
   * (and if the disconnect has already happened, the service will connect back
   * to the last screen known as soon as necessary).
   */
  public void scheduleDisconnect();

  /**
   * When this method is called no disconnect will occur until this
   * method has been called the same number of times to {@link #scheduleDisconnect()}
   */
  public void cancelScheduledDisconnect();

}
