/*
 * Test helper for the stand-in server (stands in for the remote hosts): one StandInServer per JVM
 * with every part, on a loopback port, and the network setting pointed at it. Call port() (or
 * lounge()/catalog()) before the app creates its HTTP clients.
 */
package standin;

import com.google.android.ytremote.common.net.HttpUtil;

import java.io.IOException;

public final class StandIn {

  private static StandInServer server;
  private static Catalog catalog;
  private static Lounge lounge;
  private static int port;

  private StandIn() {
  }

  /** Starts the server once and sets the network setting; returns the port. */
  public static synchronized int port() {
    if (server == null) {
      try {
        server = new StandInServer();
        catalog = Catalog.addPartsTo(server);
        lounge = new Lounge();
        server.add(lounge);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      port = server.start();
      System.setProperty(HttpUtil.LOOPBACK_PORT_PROPERTY, String.valueOf(port));
    }
    return port;
  }

  public static Catalog catalog() {
    port();
    return catalog;
  }

  /** The lounge with its virtual TVs. */
  public static Lounge lounge() {
    port();
    return lounge;
  }
}
