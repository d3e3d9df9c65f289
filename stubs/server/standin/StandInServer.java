/*
 * Stand-in for the remote hosts the app talks to: the data API, the lounge and its data endpoints,
 * device registration, tweet search and the image hosts. One small HTTP server on a loopback port;
 * the app reaches it through the network setting (HttpUtil.LOOPBACK_PORT_PROPERTY), which keeps each
 * request's Host header and path, so each part answers by host and path. Used by tests and the start.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StandInServer {

  /** One part of the stand-in; answers the requests that are its own. */
  public interface Part {
    /** Returns false when the request is not this part's. */
    boolean handle(HttpExchange exchange, String host, String path) throws IOException;
  }

  /** Folder of the stand-in's data files. */
  public static final File DATA = new File(System.getProperty("standin.data", "stubs/data"));

  private final HttpServer server;
  private final List<Part> parts = new CopyOnWriteArrayList<Part>();

  public StandInServer() throws IOException {
    // The port that the network setting names, when it is set and free (another Robolectric
    // sandbox may hold it); else any free one.
    HttpServer bound;
    try {
      bound = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
          Integer.getInteger("ytremote.loopback.port", 0)), 0);
    } catch (BindException e) {
      bound = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    }
    server = bound;
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      try {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        for (Part part : parts) {
          if (part.handle(exchange, host, path)) {
            return;
          }
        }
        send(exchange, 404, "text/plain", "no stand-in for " + host + path);
      } catch (RuntimeException e) {
        e.printStackTrace();
        send(exchange, 500, "text/plain", String.valueOf(e));
      } finally {
        exchange.close();
      }
    });
  }

  public StandInServer add(Part part) {
    parts.add(part);
    return this;
  }

  /** Starts listening and returns the port. */
  public int start() {
    server.start();
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public static void send(HttpExchange exchange, int status, String type, String body)
      throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    send(exchange, status, type, bytes);
  }

  public static void send(HttpExchange exchange, int status, String type, byte[] bytes)
      throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
