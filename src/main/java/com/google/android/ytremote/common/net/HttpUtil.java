package com.google.android.ytremote.common.net;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class HttpUtil {

  public static final int CONNECT_TIMEOUT_MS = 3000;
  public static final int READ_TIMEOUT_MS = 5000;

  /**
   * The network setting: when this system property holds a port, every request, whatever its host
   * or scheme, goes in plain HTTP to that port on this machine's loopback address, with its own Host
   * header and path. Unset, the hosts written in the code are used.
   */
  public static final String LOOPBACK_PORT_PROPERTY = "ytremote.loopback.port";

  private static DefaultHttpClient instance;

  /**
   * Get thread safe instance of {@link DefaultHttpClient}
   *
   * @return instance of thread safe instance
   */
  public static synchronized DefaultHttpClient getThreadSafeClient() {
    if (instance != null) return instance; // return existed instance
    SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
    sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    instance = new DefaultHttpClient();
    ClientConnectionManager mgr = instance.getConnectionManager();
    mgr.getSchemeRegistry()
        .register(new Scheme("https", sslSocketFactory, 443)); //$NON-NLS-1$
    mgr.getSchemeRegistry().register(
        new Scheme("http", PlainSocketFactory.getSocketFactory(), 80)); //$NON-NLS-1$
    HttpParams params = instance.getParams();

    // TODO: investigate on setMaxTotalConnections api 14
    params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
    // Set connection timeout
    HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT_MS);
    // Set default socket timeout
    HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT_MS);
    instance = new DefaultHttpClient(createConnectionManager(params, mgr.getSchemeRegistry()),
      params);
    return instance;
  }

  /** A thread safe connection manager over the given schemes, routed by the network setting. */
  public static ThreadSafeClientConnManager createConnectionManager(HttpParams params,
      SchemeRegistry schemes) {
    final String port = System.getProperty(LOOPBACK_PORT_PROPERTY);
    if (port == null) {
      return new ThreadSafeClientConnManager(params, schemes);
    }
    final InetSocketAddress loopback =
        new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(port));
    PlainSocketFactory toLoopback = new PlainSocketFactory() {
      @Override
      public Socket connectSocket(Socket socket, InetSocketAddress remoteAddress,
          InetSocketAddress localAddress, HttpParams params) throws IOException {
        return super.connectSocket(socket, loopback, localAddress, params);
      }
    };
    SchemeRegistry routed = new SchemeRegistry();
    routed.register(new Scheme("http", 80, toLoopback));
    routed.register(new Scheme("https", 443, toLoopback));
    return new ThreadSafeClientConnManager(params, routed) {
      @Override
      protected ClientConnectionOperator createConnectionOperator(SchemeRegistry schemes) {
        return new DefaultClientConnectionOperator(schemes) {
          @Override
          protected InetAddress[] resolveHostname(String host) {
            return new InetAddress[] {loopback.getAddress()};
          }
        };
      }
    };
  }
}
