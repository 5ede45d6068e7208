/*
 * Base class for the Robolectric scenarios. Each test gets a fresh in-memory server on a free
 * port. Helpers store settings that point at that server, launch activities, advance the main
 * looper's clock and count requests by prefix. Settings must be stored after the server starts,
 * because apiUrl carries its port.
 */
package com.pridalor.capacitor;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import server.ApiServer;

/** Each scenario class runs in its own JVM (see pom.xml), as SessionTracker is a singleton. */
@RunWith(RobolectricTestRunner.class)
abstract class TrackerScenario {

  static final String MESSAGES = "stubs/server/in-app.json";
  /**
   * The trailing space separates the URI from the logged body. OPEN_PING matches a body starting
   * with {}, and USAGE matches a body starting with {"usage.
   */
  static final String SUBSCRIPTION = "PUT /api/sdk/apps/demo-app/subscriptions/person-1 ";
  static final String OPEN_PING = SUBSCRIPTION + "{}";
  static final String USAGE = SUBSCRIPTION + "{\"usage";

  final SessionTracker tracker = SessionTracker.getInstance();
  final Application app = RuntimeEnvironment.getApplication();
  ApiServer server;

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the OS pick a free port.
    server = new ApiServer(0, MESSAGES);
  }

  @After
  public void stopServer() {
    server.stop();
  }

  void storeSettings() {
    // commit writes synchronously, so the values are stored before configure reads them.
    StPrefs.get(app).edit().putString("appId", "demo-app").putString("personHash", "person-1")
        .putString("apiUrl", "http://localhost:" + server.port()).commit();
  }

  static ActivityController<Activity> launch(Intent intent) {
    // setup drives create, start, postCreate, resume and visible.
    return Robolectric.buildActivity(Activity.class, intent).setup();
  }

  static void idle(long seconds) {
    // Advances the main looper's clock and runs delayed tasks, such as the 30 s session end,
    // without waiting in real time.
    ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
  }

  /** Runs the main looper until done, for at most 5 s. */
  static void await(BooleanSupplier done) throws InterruptedException {
    // Up to 100 checks 50 ms apart, which is 5 s of real time for the sender thread, with
    // main-looper work run between checks.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
    assertTrue(done.getAsBoolean());
  }

  long taken(String prefix) {
    // Each logged request reads "METHOD uri body".
    return server.requests.stream().filter(r -> r.startsWith(prefix)).count();
  }

  long usageSeconds() {
    // The server's running sum of usage deltas for demo-app/person-1.
    return server.subscriptions.get("demo-app/person-1").optLong("usage_seconds");
  }
}
