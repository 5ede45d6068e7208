/*
 * Checks the 30 s background timeout. A return after 20 s cancels the pending end, and a worker
 * call at that moment is ignored. A full 30 s after the last stop clears the session, so the next
 * launch sends a second open ping.
 */
package com.pridalor.capacitor;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class SessionEndTest extends TrackerScenario {

  @Test
  public void sessionEnds30SecondsAfterLastStopUnlessAnActivityStartsBefore() throws Exception {
    storeSettings();
    tracker.configure(app);
    launch(null).pause().stop();
    idle(20);
    // Back within 30 s: the pending end is cancelled and the session goes on.
    ActivityController<Activity> back = launch(null);
    tracker.endSessionFromWorker(app);  // a worker already running when the user came back
    idle(20);
    back.pause().stop();
    // 20 s after the second stop, the session is still valid.
    assertTrue(StPrefs.sessionValid(app));

    idle(30);
    assertFalse(StPrefs.sessionValid(app));
    launch(null);
    await(() -> taken(OPEN_PING) == 2);
  }
}
