/*
 * Answers connectivity questions from the active network's NetworkInfo through the static context,
 * which must be set before any call.
 */
package com.midatec.aishwanahlabunda;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's connectivity.  The calls take no Context: AudioCacheService sets the application context
 * when it is created.
 */
public final class NetworkUtils {

  /**
   * Set from outside the class; every query reaches the ConnectivityManager through it.
   */
  static Context context;

  private NetworkUtils() {
  }

  /** True if the device has a connected network. */
  public static boolean isOnline() {
    NetworkInfo info = connectivity().getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /** True if the device's network is a connected Wi-Fi. */
  public static boolean isOnWifi() {
    NetworkInfo info = connectivity().getActiveNetworkInfo();
    return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
  }

  /** True if queued tracks may be downloaded without asking: the device is online on a network that is not metered. */
  public static boolean isAutoCacheEnabled() {
    // Both conditions must hold, so a network that is connected but reported as metered gives
    // false.
    return isOnline() && !connectivity().isActiveNetworkMetered();
  }

  private static ConnectivityManager connectivity() {
    return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }
}
