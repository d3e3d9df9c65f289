/*
 * Keeps at most one current BrowserChannel under the instance lock, plus an attempt counter that
 * lets a later connect or disconnect invalidate a connection thread still in progress. Connecting
 * starts a thread that opens a session with the queued messages, installs it, and then reads its
 * back channel until it is replaced or fails. Forward sends and terminates run in request order on
 * one executor thread, and a 400 answer requeues the message and opens a new session.
 * Acknowledgements, a timeout and disconnects race to give each message's listeners one result on
 * the main thread. Connection state goes out as broadcasts and into SettableScreenStatusService.
 */
package com.google.android.ytremote.backend.browserchannel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.ytremote.C;
import com.google.android.ytremote.backend.SettableScreenStatusService;
import com.google.android.ytremote.backend.logic.CloudService;
import com.google.android.ytremote.backend.model.ConnectionProperties;
import com.google.android.ytremote.backend.model.Method;
import com.google.android.ytremote.backend.model.Params;
import com.google.android.ytremote.common.net.NetworkStatus;
import com.google.android.ytremote.intent.Intents;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Connects to the lounge of a screen through a {@link BrowserChannel}, one session at a time.
 * Messages sent while the channel opens wait and go with the open; messages sent after a scheduled
 * disconnect open it again; other messages sent with no channel are dropped (NOT_CONNECTED). A
 * session the lounge no longer knows is opened again.
 */
public class RealCloudService implements CloudService {

  private static final String LOG_TAG = RealCloudService.class.getCanonicalName();

  /** How long a message's listeners wait for the screen's acknowledgement before FAILED. */
  private static final long ACK_TIMEOUT_MS = 5000;

  /** How long after scheduleDisconnect the disconnect happens. */
  private static final long SCHEDULED_DISCONNECT_DELAY_MS = 5000;

  private final Context context;
  private final SettableScreenStatusService screenStatusService;
  /**
   * One client is shared by every session this service opens.
   */
  private final HttpClient client = BrowserChannel.createClient();
  /** Sends, and terminates, in the order they were asked for. */
  private final ExecutorService sender = Executors.newSingleThreadExecutor();
  /**
   * Daemon timer that runs both the acknowledgement timeouts and the scheduled disconnect.
   */
  private final Timer timer = new Timer("Cloud service timer", true);
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Volatile because it is read on the back-channel thread in receive.
   */
  private volatile ServerMessageListener serverMessageListener;

  // Guarded by this.
  private ConnectionProperties connectionProperties;
  /**
   * The session whose back channel is being read; null while not connected.
   */
  private BrowserChannel channel;
  private boolean connecting;
  /** Tells a connection attempt whether a later connect or disconnect has replaced it. */
  private int attempt;
  private boolean disconnectRequested;
  /**
   * Set by a scheduled disconnect. The next send, or the last cancelScheduledDisconnect, then
   * opens the channel again.
   */
  private boolean disconnectedBySchedule;
  /**
   * Counts scheduleDisconnect calls not yet matched by a cancel. Two schedules followed by one
   * cancel leave 1, so the pending disconnect still happens.
   */
  private int scheduledDisconnects;
  private TimerTask disconnectTask;
  /** Messages waiting for the channel to open. */
  private final List<BrowserChannel.Message> pending = new ArrayList<BrowserChannel.Message>();

  public RealCloudService(Context context, SettableScreenStatusService screenStatusService) {
    this.context = context;
    this.screenStatusService = screenStatusService;
  }

  @Override
  public synchronized void asyncConnect(ConnectionProperties connectionProperties) {
    // Kept so that reconnects and resumed schedules open with the same properties.
    this.connectionProperties = connectionProperties;
    disconnectRequested = false;
    disconnectedBySchedule = false;
    if (connectionProperties.getMethod() != null) {
      // The connection's own message goes to the front of pending, so it becomes map 0 of the
      // open, ahead of messages queued earlier. It has no listeners, so no result is reported for
      // it.
      pending.add(0, new BrowserChannel.Message(connectionProperties.getMethod(),
          connectionProperties.getParams(), null));
    }
    startConnecting();
  }

  @Override
  public void asyncSendMessage(Method method, Params params) {
    asyncSendMessage(method, params, null);
  }

  @Override
  public void asyncSendMessage(Method method, Params params, List<OnSendMessageResult> listeners) {
    final BrowserChannel.Message message = new BrowserChannel.Message(method, params, listeners);
    // The timeout applies only to messages with listeners. If the ack arrives first,
    // Message.finish turns the timeout into a no-op.
    if (listeners != null && !listeners.isEmpty()) {
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          finish(message, OnSendMessageResult.SendMessageResult.FAILED);
        }
      }, ACK_TIMEOUT_MS);
    }
    synchronized (this) {
      if (channel != null) {
        send(channel, message);
        return;
      }
      // A send after a scheduled disconnect restarts connecting, so connecting is true and the
      // message falls through to pending.
      if (disconnectedBySchedule) {
        disconnectedBySchedule = false;
        startConnecting();
      }
      if (connecting) {
        pending.add(message);
        return;
      }
    }
    // Reached only with no channel and no connection in progress. finish does nothing when the
    // message has no listeners.
    finish(message, OnSendMessageResult.SendMessageResult.NOT_CONNECTED);
  }

  @Override
  public void asyncRequestData(Method method, Params params) {
    asyncSendMessage(method, params, null);
  }

  @Override
  public void asyncRequestData(Method method, Params params, List<OnSendMessageResult> listeners) {
    asyncSendMessage(method, params, listeners);
  }

  @Override
  public void disconnect() {
    disconnect(false);
  }

  private void disconnect(boolean bySchedule) {
    final BrowserChannel closed;
    boolean wasConnecting;
    List<BrowserChannel.Message> dropped;
    synchronized (this) {
      disconnectRequested = true;
      disconnectedBySchedule = bySchedule;
      // Bumping attempt makes a connection thread still opening terminate its new session instead
      // of installing it.
      attempt++;
      closed = channel;
      channel = null;
      wasConnecting = connecting;
      connecting = false;
      // Pending is copied under the lock, and its listeners are told outside the lock on the main
      // thread.
      dropped = new ArrayList<BrowserChannel.Message>(pending);
      pending.clear();
    }
    screenStatusService.setConnected(false);
    for (BrowserChannel.Message message : dropped) {
      finish(message, OnSendMessageResult.SendMessageResult.NOT_CONNECTED);
    }
    if (wasConnecting) {
      broadcast(Intents.IntentAction.CONNECTION_STATUS_STOPPED_CONNECTING);
    }
    // The old session is terminated on the executor, after any sends already queued for it.
    if (closed != null) {
      terminate(closed);
      broadcast(Intents.IntentAction.CONNECTION_STATUS_DISCONNECTED);
    }
  }

  @Override
  public synchronized boolean isConnected() {
    return channel != null;
  }

  @Override
  public synchronized boolean isConnecting() {
    return connecting;
  }

  @Override
  public synchronized boolean disconnectRequested() {
    return disconnectRequested;
  }

  @Override
  public void setServerMessageListener(ServerMessageListener serverMessageListener) {
    this.serverMessageListener = serverMessageListener;
  }

  @Override
  public synchronized void scheduleDisconnect() {
    // Counted even when a task already exists; only one task is ever scheduled at a time.
    scheduledDisconnects++;
    if (disconnectTask != null) {
      return;
    }
    disconnectTask = new TimerTask() {
      @Override
      public void run() {
        synchronized (RealCloudService.this) {
          disconnectTask = null;
          // The task does nothing if every schedule was cancelled before it ran, or if nothing is
          // open or opening.
          if (scheduledDisconnects == 0 || (channel == null && !connecting)) {
            return;
          }
        }
        disconnect(true);
      }
    };
    timer.schedule(disconnectTask, SCHEDULED_DISCONNECT_DELAY_MS);
  }

  @Override
  public synchronized void cancelScheduledDisconnect() {
    // Never goes below zero, so an unmatched cancel cannot offset a later schedule.
    if (scheduledDisconnects > 0) {
      scheduledDisconnects--;
    }
    if (scheduledDisconnects > 0) {
      return;
    }
    if (disconnectTask != null) {
      disconnectTask.cancel();
      disconnectTask = null;
    }
    // Reopens only when the last schedule is cancelled after its disconnect has already happened.
    if (disconnectedBySchedule) {
      disconnectedBySchedule = false;
      disconnectRequested = false;
      startConnecting();
    }
  }

  /** Opens a session with the last connection properties, on its own thread. */
  private synchronized void startConnecting() {
    // The connection thread compares this number with attempt when the open finishes, to detect a
    // later connect or disconnect.
    final int thisAttempt = ++attempt;
    final ConnectionProperties properties = connectionProperties;
    connecting = true;
    broadcast(Intents.IntentAction.CONNECTION_STATUS_STARTED_CONNECTING);
    new Thread("Lounge channel") {
      @Override
      public void run() {
        connect(thisAttempt, properties);
      }
    }.start();
  }

  private void connect(int thisAttempt, ConnectionProperties properties) {
    BrowserChannel opened = new BrowserChannel(client);
    List<BrowserChannel.Message> first;
    synchronized (this) {
      // Messages queued so far travel in the open POST; messages queued during the open are
      // handled below.
      first = new ArrayList<BrowserChannel.Message>(pending);
      pending.clear();
    }
    Intents.IntentAction error = null;
    // With no network, the attempt fails without sending a request.
    if (!NetworkStatus.isNetworkAvailable(context)) {
      error = Intents.IntentAction.CLOUD_SERVICE_NO_NETWORK;
    } else {
      try {
        opened.open(properties.getScreenIdToken(), properties.getAuthorizationHeader(), first);
      } catch (Exception e) {
        Log.e(LOG_TAG, "Error connecting to the lounge", e);
        // A device that cannot use the IPv6 addresses the lounge server's name gives.
        error = e instanceof SocketException && String.valueOf(e.getMessage()).contains("family")
            ? Intents.IntentAction.CLOUD_SERVICE_IPV6_ERROR
            : Intents.IntentAction.LOUNGE_SERVER_CONNECTION_ERROR;
      }
    }
    BrowserChannel replaced = null;
    synchronized (this) {
      // A stale attempt discards its session and reports nothing; the newer attempt owns the
      // state.
      if (thisAttempt != attempt) {
        terminate(opened);
        return;
      }
      connecting = false;
      // A failed open leaves the channel it was to replace, if any, in use.
      if (error == null) {
        replaced = channel;
        channel = opened;
        // Messages that arrived while the open was in flight go on the forward channel once the
        // session exists.
        for (BrowserChannel.Message message : pending) {
          send(opened, message);
        }
      } else {
        // On failure, the open's messages and the later ones all get FAILED.
        first.addAll(pending);
      }
      pending.clear();
    }
    if (error != null) {
      for (BrowserChannel.Message message : first) {
        finish(message, OnSendMessageResult.SendMessageResult.FAILED);
      }
      broadcast(error);
      broadcast(Intents.IntentAction.CONNECTION_STATUS_STOPPED_CONNECTING);
      return;
    }
    if (replaced != null) {
      // The old session is terminated only after the new one has taken its place; its reader loop
      // then stops because isCurrent is false.
      terminate(replaced);
    }
    broadcast(Intents.IntentAction.CONNECTION_STATUS_CONNECTED);
    // This connection thread becomes the back-channel reader for the new session.
    readBackChannel(opened);
  }

  /** Reads the back channel, opening it again each time the lounge ends it. */
  private void readBackChannel(final BrowserChannel opened) {
    ServerMessageListener receiver = new ServerMessageListener() {
      @Override
      public void processMessage(String methodName, JSONObject params) {
        receive(opened, methodName, params);
      }
    };
    try {
      // Each call returns when the lounge ends one back-channel response, and the loop issues a
      // new GET while the session is still current.
      while (isCurrent(opened)) {
        opened.readBackChannel(receiver);
      }
    } catch (UnexpectedReponseCodeException e) {
      // A 400 means the lounge no longer knows the session, so a new one is opened; any other
      // error drops the connection.
      if (e.getCode() == 400) {
        reconnect(opened);
      } else {
        lost(opened, e);
      }
    } catch (Exception e) {
      lost(opened, e);
    }
  }

  private void receive(BrowserChannel from, String methodName, JSONObject params) {
    try {
      if ("ack".equals(methodName)) {
        // The ack is matched against the channel it arrived on. Because takeUnacknowledged removes
        // the entry, a repeated ack is ignored. A result that names no SendMessageResult constant
        // throws and is logged.
        BrowserChannel.Message message = from.takeUnacknowledged(params.getInt("mapId"));
        if (message != null) {
          finish(message, OnSendMessageResult.SendMessageResult.valueOf(params.getString("result")));
        }
        return;
      }
      if ("noop".equals(methodName)) {
        return;
      }
      Method method = Method.fromString(methodName);
      // LOUNGE_STATUS recomputes presence from its device list; SCREEN_CONNECTED and
      // SCREEN_DISCONNECTED set it directly.
      if (method == Method.LOUNGE_STATUS) {
        screenStatusService.setConnected(hasScreen(params));
      } else if (method == Method.SCREEN_CONNECTED || method == Method.SCREEN_DISCONNECTED) {
        screenStatusService.setConnected(method == Method.SCREEN_CONNECTED);
      }
      // ack and noop have already returned, so they never reach the listener.
      ServerMessageListener listener = serverMessageListener;
      if (listener != null) {
        listener.processMessage(methodName, params);
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error handling " + methodName + " " + params, e);
    }
  }

  /** Whether the lounge status lists a device that is not a remote control. */
  private static boolean hasScreen(JSONObject loungeStatus) {
    try {
      // devices holds a JSON array encoded as a string, so it is parsed a second time. One entry
      // of another type is enough for true; a list with only that device type, or an unreadable
      // one, gives false.
      JSONArray devices = new JSONArray(loungeStatus.getString("devices"));
      for (int i = 0; i < devices.length(); i++) {
        if (!C.browser_channel.DEVICE_TYPE.equals(devices.getJSONObject(i).optString("type"))) {
          return true;
        }
      }
    } catch (JSONException e) {
      Log.e(LOG_TAG, "Error reading the devices of the lounge status", e);
    }
    return false;
  }

  private void send(final BrowserChannel to, final BrowserChannel.Message message) {
    sender.execute(new Runnable() {
      @Override
      public void run() {
        try {
          to.send(message);
        } catch (UnexpectedReponseCodeException e) {
          // The lounge no longer knows the session: the message goes with the next open.
          if (e.getCode() == 400) {
            // The message is requeued under the lock before reconnect, so the new connection
            // thread picks it up for its open. If this session is already stale, the message waits
            // in pending for the next connect.
            synchronized (RealCloudService.this) {
              pending.add(message);
            }
            reconnect(to);
          }
        } catch (Exception e) {
          // Other failures are only logged; listeners then get FAILED from the acknowledgement
          // timeout.
          Log.e(LOG_TAG, "Error sending " + message.method, e);
        }
      }
    });
  }

  /** Opens a new session in place of a session the lounge no longer knows. */
  private synchronized void reconnect(BrowserChannel unknown) {
    // Only the current session triggers a new connect, so a second 400 from the same session
    // starts no extra attempt.
    if (channel == unknown) {
      channel = null;
      startConnecting();
    }
  }

  private void lost(BrowserChannel broken, Exception e) {
    synchronized (this) {
      // A failure of a session that has already been replaced or closed is ignored.
      if (channel != broken) {
        return;
      }
      channel = null;
    }
    Log.e(LOG_TAG, "Lost the lounge channel", e);
    screenStatusService.setConnected(false);
    broadcast(Intents.IntentAction.CONNECTION_STATUS_DISCONNECTED);
    broadcast(Intents.IntentAction.LOUNGE_SERVER_CONNECTION_ERROR);
  }

  private synchronized boolean isCurrent(BrowserChannel opened) {
    return channel == opened;
  }

  private void terminate(final BrowserChannel closed) {
    // BrowserChannel.terminate blocks on the network, so it runs on the executor after the sends
    // queued before it.
    sender.execute(new Runnable() {
      @Override
      public void run() {
        closed.terminate();
      }
    });
  }

  /** Gives the message's listeners its result, once, on the main thread. */
  private void finish(final BrowserChannel.Message message,
      final OnSendMessageResult.SendMessageResult result) {
    // Nothing is posted when the message has no listeners or already has its result, for example
    // an ack that arrives after the timeout fired.
    if (message.listeners == null || !message.finish()) {
      return;
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (OnSendMessageResult listener : message.listeners) {
          listener.onSendMessageResult(result);
        }
      }
    });
  }

  private void broadcast(Intents.IntentAction action) {
    context.sendBroadcast(action.asIntent());
  }
}
