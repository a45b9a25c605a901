/*
 * Checks whether the device is online through the process-wide Application object, so callers need
 * no Context of their own.
 */
package com.lormelia.takutDJ;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectionChecker
{
  /**
   * True when the device has a connected network, as the app's ConnectivityManager reports it.
   */
  static boolean isAvailable()
  {
    ConnectivityManager manager = (ConnectivityManager)ActivityThread.currentApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing ConnectivityManager counts as offline, and so does no active network or one that
    // is not yet connected.
    NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
    return info != null && info.isConnected();
  }
}
