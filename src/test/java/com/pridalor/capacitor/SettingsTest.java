/*
 * Checks three things. A session saved 31 s ago is dropped on attach. Nothing reaches the server
 * without settings. With consent required, the open ping still goes out, while the in-app GET
 * waits until consentGiven is stored and configure runs again.
 */
package com.pridalor.capacitor;

import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsTest extends TrackerScenario {

  @Test
  public void staleSessionIsDiscardedAndNothingGoesOutBeforeSettingsOrConsent() throws Exception {
    StPrefs.saveSessionFocus(app, true, 5000L);
    // 31 s is past the 30 s limit; commit writes synchronously, before attach reads the value.
    long savedAt = System.currentTimeMillis() - 31_000L;
    StPrefs.get(app).edit().putLong("sessionSavedAt", savedAt).commit();
    tracker.attach(app);
    assertFalse(StPrefs.sessionValid(app));
    launch(null);
    Thread.sleep(500);
    // Without appId and personHash, the launch sends nothing.
    assertTrue(server.requests.isEmpty());

    // Once settings are stored, configure sends the new session's open ping; the in-app fetch
    // waits for consent.
    storeSettings();
    StPrefs.get(app).edit().putBoolean("consentRequired", true).commit();
    tracker.configure(app);
    await(() -> taken(OPEN_PING) == 1);
    Thread.sleep(500);
    // The in-app fetch is the only GET route, so the "GET" prefix counts it.
    assertEquals(0, taken("GET"));
    StPrefs.get(app).edit().putBoolean("consentGiven", true).commit();
    tracker.configure(app);
    await(() -> taken("GET") == 1);
  }
}
