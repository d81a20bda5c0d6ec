/*
 * Classifies the active network from ConnectivityManager as none, mobile or other; isOnline treats
 * any connected network as online.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Utility for network connectivity.
 */
public final class ConnectivityUtils {
  public static boolean isOnline(final Context context) {
    return !getNetworkType(context)
        .equals(NetworkType.NO_NETWORK);
  }

  public static NetworkType getNetworkType(final Context context) {
    final ConnectivityManager connectivityManager =
        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    final NetworkType networkType;
    // No active network, or one that is not yet connected, counts as NO_NETWORK.
    if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
      networkType = NetworkType.NO_NETWORK;
    } else {
      // Only TYPE_MOBILE maps to MOBILE_CONNECTION; Wi-Fi, Ethernet and every other type fall into
      // OTHER.
      switch (activeNetworkInfo.getType()) {
        case ConnectivityManager.TYPE_MOBILE:
          networkType = NetworkType.MOBILE_CONNECTION;
          break;
        default:
          networkType = NetworkType.OTHER;
      }
    }

    return networkType;
  }

  public enum NetworkType {
    NO_NETWORK, MOBILE_CONNECTION, OTHER
  }
}
