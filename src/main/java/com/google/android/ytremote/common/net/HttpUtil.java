package com.google.android.ytremote.common.net;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpUtil {

  public static final int CONNECT_TIMEOUT_MS = 3000;
  public static final int READ_TIMEOUT_MS = 5000;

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
    instance = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()),
      params);
    return instance;
  }
}
