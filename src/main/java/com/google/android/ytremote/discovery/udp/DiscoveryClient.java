/*
 * Finds screens on the local Wi-Fi network over UDP broadcast. detectScreens starts a background
 * thread that broadcasts a JSON hello message to the configured port and then collects replies
 * until the response window ends. Each reply is parsed by parseHelloReply, and every helloResponse
 * that carries a pairing code is passed to the listener.
 */
package com.google.android.ytremote.discovery.udp;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.android.ytremote.model.PairingCode;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client to detect screens on the local network.
 * <p/>
 * Usage:
 * <p/>
 * {@code DiscoveryClient screenDetector = new DiscoveryClient(port, timeout);
 * screenDetector.detectScreens(context, new ScreenDetectListener(){...});}
 */
public class DiscoveryClient {
  private static final String LOG_TAG = DiscoveryClient.class.getCanonicalName();

  /**
   * Called on the detection thread, once for each valid reply, so the same screen may be reported
   * more than once.
   */
  public interface ScreenDetectListener {
    void handleResponse(PairingCode pairingCode);
  }

  private final int serverPort;
  private final int responseTimeoutMs;

  public DiscoveryClient(int serverPort, int responseTimeoutMs) {
    this.serverPort = serverPort;
    this.responseTimeoutMs = responseTimeoutMs;
  }

  /**
   * Returns at once; each call opens its own socket on a new thread that closes it when the window
   * ends or an error occurs.
   */
  public void detectScreens(final Context context, final ScreenDetectListener onScreenDetected) {
    new Thread("Detect Screens") {
      @Override
      public void run() {
        DatagramSocket clientSocket = null;
        try {
          clientSocket = new DatagramSocket();
          clientSocket.setBroadcast(true);
          clientSocket.setSoTimeout(responseTimeoutMs);
          // Broadcast address of the Wi-Fi network taken from the current DHCP lease.
          InetAddress broadcastIp = getBroadcastAddress(context);
          byte[] receiveData = new byte[1024];
          String sentence = null;
          try {
            sentence = new JSONObject()
                .put("action", "hello")
                .toString();
          } catch (JSONException e) {
            Log.e(LOG_TAG, "Could not send discovery request", e);
          }
          Log.d(LOG_TAG, "Broadcasting '" + sentence + "' to local network.");
          byte[] sendData = sentence.getBytes();
          DatagramPacket sendPacket = new DatagramPacket(
              sendData, sendData.length, broadcastIp, serverPort);
          clientSocket.send(sendPacket);
          // Handle screen replies
          final long startTime = System.currentTimeMillis();
          // The loop ends when receive times out, which is caught below, or when a reply arrives
          // after the window has closed.
          for (;;) {
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            clientSocket.receive(receivePacket);
            // Each receive gets only the time left in the window; for example, with 2000 ms and a
            // reply at 1500 ms, the next wait is 500 ms. Breaking at zero or less matters because
            // a socket timeout of 0 would mean waiting forever, and a reply that arrives past the
            // deadline is dropped.
            int adjustedTimeout = responseTimeoutMs - (int) (System.currentTimeMillis() - startTime);
            if (adjustedTimeout > 0) {
              clientSocket.setSoTimeout(adjustedTimeout);
              String reply
                  = new String(receivePacket.getData(), 0, receivePacket.getLength());
              Log.d(LOG_TAG, "Received reply '" + reply + "'.");
              parseHelloReply(reply, onScreenDetected);
            } else {
              break;
            }
          }
        } catch (SocketTimeoutException e) {
          // Do nothing
        } catch (IOException e) {
          Log.e(LOG_TAG, "Error detecting screens", e);
        } finally {
          if (clientSocket != null) {
            clientSocket.close();
          }
        }
      }
    }.start();
  }

  private InetAddress getBroadcastAddress(Context context) throws UnknownHostException {
    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    DhcpInfo dhcp = wifi.getDhcpInfo();
    int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
    byte[] quads = new byte[4];
    for (int k = 0; k < 4; k++) {
      // The lowest byte of the int becomes the first octet.
      quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
    }
    return InetAddress.getByAddress(quads);
  }

  /**
   * Replies with another action are logged and ignored. A helloResponse without a screen object or
   * without a pairingCode is ignored silently. Malformed JSON is logged, not thrown.
   */
  private void parseHelloReply(String helloReply, ScreenDetectListener onScreenDetectedListener) {
    try {
      JSONObject jsonReply = new JSONObject(helloReply);
      String action = jsonReply.optString("action");
      if (!"helloResponse".equals(action)) {
        Log.w(LOG_TAG, "Unkown response action: " + action);
      } else {
        JSONObject jsonScreen = jsonReply.optJSONObject("screen");
        if (jsonScreen != null && jsonScreen.has("pairingCode")) {
          PairingCode pairingCode = new PairingCode(jsonScreen.getString("pairingCode"));
          onScreenDetectedListener.handleResponse(pairingCode);
        }
      }
    } catch (JSONException e) {
      Log.w(LOG_TAG, "Incorrect 'hello' reply: " + helloReply, e);
    }
  }
}
