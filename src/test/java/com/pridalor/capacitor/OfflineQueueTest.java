/*
 * Checks that operations made while the server is down stay queued and go out when the network
 * callback fires. It also checks that a session saved with 5 s of activity before configure goes
 * on rather than starting anew.
 */
package com.pridalor.capacitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.junit.Test;

import server.ApiServer;

public class OfflineQueueTest extends TrackerScenario {

  @Test
  public void restoredSessionGoesOnAndWhatFailedToSendGoesOutWhenNetworkIsBack() throws Exception {
    // The port is kept so the new server listens where the stored apiUrl points.
    int port = server.port();
    storeSettings();
    server.stop();
    StPrefs.saveSessionFocus(app, true, 5000L);
    tracker.configure(app);
    // The second configure must not add a second network callback.
    tracker.configure(app);
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
    launch(null).pause().stop();
    Thread.sleep(300);

    server = new ApiServer(port, MESSAGES);
    // Fires the registered callback by hand; it drains the queue.
    shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(null);
    // The session saved less than 30 s ago goes on: its 5 s count, and no open ping goes out.
    await(() -> taken(USAGE) == 1);
    // The check is at least 5 because the saved 5 s may be joined by the time the activity was
    // shown.
    assertTrue(usageSeconds() >= 5);
    assertEquals(0, taken(OPEN_PING));
  }
}
