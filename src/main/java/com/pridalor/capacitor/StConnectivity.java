/*
 * Registers a default-network callback that drains the queued server operations each time a
 * network becomes available. StOperationRepo runs the drain on its sender thread.
 */
package com.pridalor.capacitor;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;

/** Drains the queued server operations when the default network becomes available. */
public final class StConnectivity {

  private StConnectivity() {}

  public static void register(Application application) {
    ConnectivityManager manager = application.getSystemService(ConnectivityManager.class);
    // With no ConnectivityManager, no callback is registered, and the queue waits for some other
    // drainAsync call.
    if (manager == null) return;
    manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
      @Override public void onAvailable(Network network) {
        StOperationRepo.getInstance().drainAsync(application);
      }
    });
  }
}
