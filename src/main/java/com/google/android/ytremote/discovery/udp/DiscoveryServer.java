/*
 * Answers UDP discovery broadcasts for one screen. shareScreen starts a receiver thread bound to
 * the port, which replies to every hello message with a helloResponse carrying the pairing code.
 * stopSharing ends that thread, both by interrupting it and by closing the socket it publishes in
 * serverSocket.
 */
package com.google.android.ytremote.discovery.udp;

import android.util.Log;

import com.google.android.ytremote.model.PairingCode;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers UDP discovery requests on the local network with a JSON response carrying the
 * screen's pairing code.
 *
 * Usage:
 * {@code DiscoveryServer discoveryServer = new DiscoveryServer(port); discoveryServer.shareScreen
 * (...);}
 */
public class DiscoveryServer {
  private static final String LOG_TAG = DiscoveryServer.class.getCanonicalName();

  private final int port;
  /**
   * Written by the receiver thread and read by stopSharing on the caller's thread, hence volatile.
   */
  private volatile DatagramSocket serverSocket;
  private Thread shareScreenThread;

  public DiscoveryServer(int port) {
    this.port = port;
  }

  public void shareScreen(final PairingCode pairingCode) {
    // Stops any earlier receiver first, since both would try to bind the same port.
    stopSharing();
    shareScreenThread = new Thread("UPD receiver thread") {
      @Override
      public void run() {
        DatagramSocket socket = null;
        try {
          socket = new DatagramSocket(port);
          // Published only after binding succeeds, so stopSharing has a socket to close.
          serverSocket = socket;
          byte[] receiveData = new byte[1024];
          // An interrupt alone does not wake a blocked receive. Closing the socket in stopSharing
          // makes receive throw, and the outer catch then ends the thread.
          while (!isInterrupted()) {
            try {
              DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
              socket.receive(receivePacket);
              String sentence
                  = new String(receivePacket.getData(), 0, receivePacket.getLength());
              Log.d(LOG_TAG, "Received: " + sentence);
              JSONObject jsonObject = new JSONObject(sentence);
              String action = jsonObject.optString("action");
              if ("hello".equals(action)) {
                sendPairingCode(pairingCode,
                    receivePacket.getAddress(), receivePacket.getPort());
              }
            } catch (JSONException e) {
              Log.d(LOG_TAG, "JSON error in UDP receiver. No automatic device discovery.");
            }
          }
        } catch (IOException e) {
          Log.d(LOG_TAG, "Unable to start UDP receiver. No automatic device discovery.");
        } finally {
          if (socket != null) {
            socket.close();
          }
        }
      }
    };
    shareScreenThread.start();
  }

  public void stopSharing() {
    if (shareScreenThread != null) {
      shareScreenThread.interrupt();
    }
    // The field is copied to a local so the null check and the close act on the same socket.
    DatagramSocket socket = serverSocket;
    if (socket != null) {
      socket.close();
    }
    shareScreenThread = null;
  }

  private void sendPairingCode(PairingCode pairingCode, InetAddress ipAddress, int port)
      throws IOException {
    JSONObject jsonResponse = new JSONObject();
    try {
      jsonResponse.put("action", "helloResponse");
      JSONObject jsonScreen = new JSONObject();
      jsonResponse.put("screen", jsonScreen);
      jsonScreen.put("pairingCode", pairingCode);
    } catch (JSONException jse) {
      Log.e(LOG_TAG, "Could not construct JSON response", jse);
    }
    String sendData = jsonResponse.toString();
    byte[] sendBytes = sendData.getBytes("UTF-8");
    final DatagramPacket sendPacket = new DatagramPacket(sendBytes,
        sendBytes.length, ipAddress, port);
    // The reply goes out from the listening socket back to the sender's own address and port,
    // where DiscoveryClient is waiting for it.
    serverSocket.send(sendPacket);
  }
}
