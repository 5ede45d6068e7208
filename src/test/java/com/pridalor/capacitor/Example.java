/*
 * Plays one run with logs sent to stdout and asserts nothing. It stores the settings, configures
 * the tracker, then starts an activity from a notification intent that carries a hash, a target
 * URL and openInApp true. The activity holds a WebView, so the in-app load has a target. After 2 s
 * visible, it stops the activity and advances the main looper 30 s so that delayed work such as
 * the session end runs.
 */
package com.pridalor.capacitor;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Plays the app (mvn -B test -Dtest=Example); TrackerScenario starts the server stand-in. */
public class Example extends TrackerScenario {

  @Test
  public void run() throws Exception {
    ShadowLog.stream = System.out;
    storeSettings();
    tracker.configure(app);

    Intent notification = new Intent().putExtra("hash", "d3l1v3ry")
        .putExtra("targetUrl", "https://example.com/offer").putExtra("openInApp", "true");
    ActivityController<Activity> controller =
        Robolectric.buildActivity(Activity.class, notification).create();
    controller.get().setContentView(new WebView(controller.get()));
    controller.start().resume().visible();
    Thread.sleep(2000);
    controller.pause().stop();
    idle(30);
    // Gives the sender thread's requests time to finish before the server stops in @After.
    Thread.sleep(1000);
  }
}
