package com.google.android.ytremote.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.ytremote.util.Preconditions;

public class NetworkStatus {

  /**
   * Returns current network type or NO_NETWORK_INFO if cannot get ActiveNetworkInfo.
   *
   * @return current network type.
   */
  public static String getNeworkType(Context context) {
    Preconditions.checkNotNull(context, "Call Network.setContext() before calling this method");
    NetworkInfo networkInfo = getActiveNetworkInfo(context);
    String netType;
    if (networkInfo != null) {
      switch (networkInfo.getType()) {
        case ConnectivityManager.TYPE_MOBILE:
          netType = "TYPE_MOBILE";
          break;
        case ConnectivityManager.TYPE_WIFI:
          netType = "TYPE_WIFI";
          break;
        default:
          netType = "UNKNOWN " + networkInfo.getType(); //TODO: Use more appropriate network type
          break;
      }
    } else {
      netType = "NO_NETWORK_INFO";
    }
    return netType;
  }

  /**
   * Returns true when we know now that we have a fast connection, returns false or throws
   * exceptions otherwise.
   *
   * @return true for TYPE_WIFI and TYPE_WIMAX networks.
   */
  public static boolean isFastNetwork(Context context) {
    Preconditions.checkNotNull(context, "Call Network.setContext() before calling this method");
    NetworkInfo networkInfo = getActiveNetworkInfo(context);
    if (networkInfo != null) {
      int networkType = networkInfo.getType();
      if (networkType == ConnectivityManager.TYPE_WIFI ||
          networkType == ConnectivityManager.TYPE_WIMAX) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true when we know now that network connection is available.
   *
   * @return the status of the network connection
   */
  public static boolean isNetworkAvailable(Context context) {
    Preconditions.checkNotNull(context, "Call Network.setContext() before calling this method");
    NetworkInfo networkInfo = getActiveNetworkInfo(context);
    return networkInfo != null && networkInfo.isConnected();
  }

  private static NetworkInfo getActiveNetworkInfo(Context context) {
    ConnectivityManager cm
    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    return cm.getActiveNetworkInfo();
  }
}
