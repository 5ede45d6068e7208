/*
 * Checks the in-app fetch at session start. The launch gives two fetches, and their messages are
 * cached under iam_last_json. The server's retry_after_sec is raised to 30 s, and that retry
 * happens only once per session.
 */
package com.pridalor.capacitor;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class InAppTest extends TrackerScenario {

  /**
   * The query values come from the settings that storeSettings writes.
   */
  static final String FETCH =
      "GET /api/sdk/apps/demo-app/in-app?trigger=session_start&person_hash=person-1";

  @Test
  public void fetchCachesMessagesAndRetriesOncePerSessionAfterClampedDelay() throws Exception {
    storeSettings();
    tracker.configure(app);
    launch(null);
    await(() -> taken(FETCH) == 2);
    Thread.sleep(300);
    // Runs main-thread work posted after the fetch before the cache is read.
    ShadowLooper.idleMainLooper();
    JSONArray messages =
        new JSONObject(StPrefs.get(app).getString("iam_last_json", "{}")).getJSONArray("messages");
    assertEquals(1, messages.length());
    assertEquals("welcome", messages.getJSONObject(0).getString("id"));

    // retry_after_sec 5 is clamped to 30 s, and the retry is armed once per session.
    idle(29);
    Thread.sleep(300);
    // At 29 s the retry is not yet due.
    assertEquals(2, taken(FETCH));
    idle(1);
    // At 30 s the one retry goes out.
    await(() -> taken(FETCH) == 3);
    idle(600);
    Thread.sleep(300);
    // 600 s more bring no further fetch, because the retry is armed only once.
    assertEquals(3, taken(FETCH));
  }
}
