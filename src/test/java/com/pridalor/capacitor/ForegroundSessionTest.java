/*
 * Checks a foreground stay. It expects exactly one open ping at start, a usage update of 2 whole
 * seconds at about 2.4 s, and a final update when the activity stops.
 */
package com.pridalor.capacitor;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ForegroundSessionTest extends TrackerScenario {

  @Test
  public void foregroundStaySendsOneOpenPingThenWholeUsageSeconds() throws Exception {
    storeSettings();
    tracker.configure(app);
    assertNull(tracker.findLiveActivity());
    ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
    // The time is taken before start, so the sleep below ends about 2.4 s after focus began.
    long focusedAt = System.currentTimeMillis();
    controller.start();
    assertTrue(tracker.isInForeground());
    assertSame(controller.get(), tracker.findLiveActivity());
    await(() -> taken(OPEN_PING) == 1);
    // A configuration change does not leave the foreground.
    controller.recreate();
    // No valid session is saved while in the foreground, even across the recreate.
    assertFalse(StPrefs.sessionValid(app));

    Thread.sleep(focusedAt + 2400 - System.currentTimeMillis());
    idle(30);
    await(() -> taken(USAGE) == 1);
    // 2.4 s of focus gives 2 whole seconds; usageSeconds is the server's running sum.
    assertEquals(2, usageSeconds());
    // The 0.4 s kept from the heartbeat and 0.8 s more make one more whole second on leaving.
    Thread.sleep(800);
    controller.stop();
    assertFalse(tracker.isInForeground());
    await(() -> taken(USAGE) == 2);
    // 2 + 1 = 3 on the server.
    assertEquals(3, usageSeconds());
    // The recreate sent no second open ping.
    assertEquals(1, taken(OPEN_PING));
  }
}
