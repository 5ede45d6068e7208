/*
 * Treats the app as being in a foreground session while at least one activity is started. It adds
 * up active time and reports it to a subscription endpoint in whole-second deltas: on a 30-second
 * heartbeat, when the app goes to the background, and when the session ends. Activity lifecycle
 * callbacks drive onFocus and onUnfocused. Going to the background saves the running total and
 * enqueues a delayed WorkManager job that later calls endSessionFromWorker; coming back cancels
 * that job. A session saved within the timeout is restored on attach. Resumed activities are
 * scanned for notification hashes and URLs, and each session start fetches in-app messages in the
 * background, with at most one scheduled retry.
 */
package com.pridalor.capacitor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * App lifecycle tracking engine: foreground sessions, usage time and notification-open intents.
 */
public final class SessionTracker implements Application.ActivityLifecycleCallbacks {

  /** Cold launch after backgrounding longer than this starts a fresh session. */
  public static final long SESSION_FOCUS_TIMEOUT_MS = 30_000L;

  /**
   * Interval between usage flushes while the app stays in the foreground.
   */
  private static final long USAGE_HEARTBEAT_MS = 30_000L;
  /**
   * In-app retry delay used when the response has no retry_after_sec; scheduleIamRetryOnce still
   * clamps it to 30 to 600 seconds.
   */
  private static final long DEFAULT_IAM_RETRY_MS = 120_000L;
  /**
   * Unique work name, so REPLACE keeps at most one pending session-end job and cancelUniqueWork
   * can find it.
   */
  private static final String WORK_NAME = "pridalor_session_end";
  private static final String TAG = "PridalorSession";

  private static final SessionTracker INSTANCE = new SessionTracker();

  /**
   * Only the first attach registers callbacks; later calls just replace app.
   */
  private final AtomicBoolean lifecycleAttached = new AtomicBoolean(false);
  private Application app;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Posted on the main looper; it reposts itself only while a session is valid and an activity is
   * started, so stopHeartbeat or going to the background ends the chain.
   */
  private final Runnable heartbeatRunnable = new Runnable() {
    @Override public void run() {
      flushUsageDelta(app, "heartbeat");
      if (sessionValid && activityReferences > 0) {
        mainHandler.postDelayed(this, USAGE_HEARTBEAT_MS);
      }
    }
  };

  /**
   * One delayed re-fetch of in-app messages; it does nothing if the app left the foreground or the
   * session ended before it ran.
   */
  private final Runnable iamRetryRunnable = new Runnable() {
    @Override public void run() {
      if (sessionValid && activityReferences > 0 && app != null) {
        Log.d(TAG, "IAM session retry fetch");
        fetchInAppAsync(app, "session_start");
      }
    }
  };

  /**
   * Started activities, not counting configuration-change restarts; zero means background.
   */
  private int activityReferences = 0;
  /**
   * Set when a stopping activity is being recreated and cleared by the next start, so a rotation
   * is not seen as leaving and refocusing.
   */
  private boolean changingConfig = false;
  /**
   * Weak keys let destroyed activities be collected; iteration must hold the set's lock, as
   * findLiveActivity does.
   */
  private final Set<Activity> started =
      Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>()));

  /**
   * True from session start until endSessionInternal, or after a successful restore.
   */
  private boolean sessionValid = false;
  private boolean hasFocused = false;
  /**
   * Keeps the open ping to one per session; reset when a new session starts.
   */
  private boolean sessionOpenSent = false;
  private boolean iamRetryArmed = false;
  /**
   * Start of the current unflushed foreground span; zero while unfocused.
   */
  private long focusTimeMs = 0L;
  /**
   * Milliseconds of active time not yet reported; flushes keep only the sub-second remainder.
   */
  private long activeDurationMs = 0L;

  private SessionTracker() {}

  public static SessionTracker getInstance() {
    return INSTANCE;
  }

  /** Idempotent — registers the lifecycle callbacks only once. */
  public synchronized void attach(Application application) {
    if (application == null) return;
    app = application;
    if (lifecycleAttached.compareAndSet(false, true)) {
      application.registerActivityLifecycleCallbacks(this);
      StConnectivity.register(application);
      // Runs before any activity start reaches onFocus, so a restored session has hasFocused set
      // and carries on instead of being closed.
      restoreSessionFocus(application);
      Log.d(TAG, "lifecycle attached");
    }
  }

  public Activity findLiveActivity() {
    // Returns any non-finishing started activity (the set has no defined order), or null if none.
    synchronized (started) {
      for (Activity activity : started) {
        if (activity != null && !activity.isFinishing()) {
          return activity;
        }
      }
    }
    return null;
  }

  public boolean isInForeground() {
    return activityReferences > 0;
  }

  public void handleNotificationIntent(Activity activity, Intent intent) {
    if (activity == null || intent == null) return;
    // checkActivityIntent reads activity.getIntent(), so the new extras must be set on the
    // activity first.
    activity.setIntent(intent);
    checkActivityIntent(activity);
  }

  public synchronized void configure(Context context) {
    if (context != null && context.getApplicationContext() instanceof Application) {
      attach((Application) context.getApplicationContext());
    }
    StOperationRepo.getInstance().drainAsync(context);
    // If an activity had already started before configure, focus is applied now, and the log
    // reports the start as "subscribe".
    if (activityReferences > 0) {
      onFocus(true);
    }
    maybeSendSessionOpen("configure");
    fetchInAppAsync(context, "session_start");
  }

  /**
   * Starts a new session or continues the current one, then restarts the heartbeat and checks the
   * live activity for notification extras.
   */
  private synchronized void onFocus(boolean userVisible) {
    cancelSessionEndWork();
    long now = System.currentTimeMillis();
    // On the first focus in this process, any still-valid session is closed and its time flushed
    // as "restart".
    if (!hasFocused) {
      hasFocused = true;
      endSessionInternal(app, false);
    }
    // New session: flags and counters are reset so the open ping and one in-app retry can happen
    // again.
    if (!sessionValid) {
      sessionValid = true;
      sessionOpenSent = false;
      iamRetryArmed = false;
      cancelIamRetry();
      focusTimeMs = now;
      activeDurationMs = 0L;
      Log.d(TAG, "session started subscribe=" + userVisible);
      maybeSendSessionOpen(userVisible ? "subscribe" : "focus");
      fetchInAppAsync(app, "session_start");
    } else {
      // Refocus: a new span starts, and activeDurationMs keeps the earlier spans.
      focusTimeMs = now;
      maybeSendSessionOpen("refocus");
    }
    startHeartbeat();
    maybeCaptureNotificationOpen();
  }

  private void maybeCaptureNotificationOpen() {
    checkActivityIntent(findLiveActivity());
  }

  private void maybeSendSessionOpen(String source) {
    // The flag is set before the enqueue, so the ping is tried at most once per session even if
    // putSubscription fails.
    if (sessionOpenSent || !sessionValid || app == null || !StPrefs.ready(app)) return;
    sessionOpenSent = true;
    Log.d(TAG, "session open ping reason=" + source);
    StOperationRepo.getInstance().putSubscription(app, "{}");
  }

  private void cancelIamRetry() {
    mainHandler.removeCallbacks(iamRetryRunnable);
  }

  private void scheduleIamRetryOnce(long delayMs) {
    if (iamRetryArmed) return;
    iamRetryArmed = true;
    cancelIamRetry();
    // Clamps the delay, e.g. 5000 becomes 30000 and 900000 becomes 600000; later calls in the same
    // session return early on iamRetryArmed.
    long clamped = Math.max(30_000L, Math.min(600_000L, delayMs));
    mainHandler.postDelayed(iamRetryRunnable, clamped);
  }

  private void onUnfocused() {
    stopHeartbeat();
    cancelIamRetry();
    if (!sessionValid) {
      // Even without a valid session, a session-end job is still queued.
      scheduleSessionEndWork();
      return;
    }
    if (focusTimeMs > 0L) {
      long now = System.currentTimeMillis();
      // Example: focused at 10000 and unfocused at 25000 adds 15000 ms; max guards against the
      // clock moving backwards.
      activeDurationMs += Math.max(0L, now - focusTimeMs);
      focusTimeMs = 0L;
    }
    if (app != null) {
      // Saving before the flush keeps the total on disk if the process dies; the flush then saves
      // only the remainder.
      StPrefs.saveSessionFocus(app, true, activeDurationMs);
    }
    Log.d(TAG, "unfocused totalMs=" + activeDurationMs);
    flushUsageDelta(app, "unfocus");
    scheduleSessionEndWork();
  }

  private void restoreSessionFocus(Context context) {
    if (context == null || !StPrefs.sessionValid(context)) return;
    long savedAt = StPrefs.get(context).getLong("sessionSavedAt", 0L);
    // Example: saved 20 s ago is restored; saved 45 s ago, or no timestamp, clears the saved
    // state.
    if (savedAt <= 0L || System.currentTimeMillis() - savedAt > SESSION_FOCUS_TIMEOUT_MS) {
      StPrefs.clearSessionFocus(context);
      return;
    }
    sessionValid = true;
    // Marked as already sent, so the restored session sends no second open ping.
    sessionOpenSent = true;
    activeDurationMs = StPrefs.activeDurationMs(context);
    hasFocused = true;
    Log.d(TAG, "restored session activeMs=" + activeDurationMs);
  }

  public synchronized void endSessionFromWorker(Context context) {
    // A worker already running when the user came back leaves the refocused session alone.
    if (focusTimeMs > 0L) return;
    endSessionInternal(context, true);
  }

  private synchronized void endSessionInternal(Context context, boolean fromWorker) {
    // The heartbeat stops even when there is no valid session to end.
    stopHeartbeat();
    if (!sessionValid) return;
    if (focusTimeMs > 0L) {
      activeDurationMs += Math.max(0L, System.currentTimeMillis() - focusTimeMs);
      focusTimeMs = 0L;
    }
    flushUsageDelta(context, fromWorker ? "worker" : "restart");
    // The flush has already sent whole seconds, so this is only the sub-second leftover: 2500 ms
    // sends 2 s and then drops 500.
    long residual = activeDurationMs;
    sessionValid = false;
    sessionOpenSent = false;
    activeDurationMs = 0L;
    if (context != null) {
      StPrefs.clearSessionFocus(context);
    }
    Log.d(TAG, "session ended leftoverMs=" + residual + " worker=" + fromWorker);
  }

  private void flushUsageDelta(Context context, String reason) {
    synchronized (this) {
      if (context == null || !sessionValid) return;
      if (focusTimeMs > 0L) {
        long now = System.currentTimeMillis();
        activeDurationMs += Math.max(0L, now - focusTimeMs);
        // Moving the span start to now stops the same milliseconds being counted again on the next
        // flush.
        focusTimeMs = now;
      }
      long deltaSec = activeDurationMs / 1000L;
      // Example: 73400 ms sends 73 seconds and keeps 400; under 1000 ms nothing is sent.
      if (deltaSec < 1L) return;
      activeDurationMs -= deltaSec * 1000L;
      StPrefs.saveSessionFocus(context, true, activeDurationMs);
      Log.d(TAG, "usage flush sec=" + deltaSec + " reason=" + reason);
      try {
        JSONObject body = new JSONObject();
        body.put("usage_duration_delta_seconds", deltaSec);
        String influenceHash = StPrefs.activeInfluenceHash(context);
        if (influenceHash != null && !influenceHash.isEmpty()) {
          body.put("last_notification_hash", influenceHash);
        }
        StOperationRepo.getInstance().putSubscription(context, body.toString());
      } catch (Exception e) {
        // If building or enqueuing the body throws, the whole seconds are put back so a later
        // flush can send them.
        activeDurationMs += deltaSec * 1000L;
        Log.w(TAG, "flushUsage enqueue: " + e.getMessage());
      }
    }
  }

  private void startHeartbeat() {
    // Removing first keeps at most one heartbeat pending.
    mainHandler.removeCallbacks(heartbeatRunnable);
    mainHandler.postDelayed(heartbeatRunnable, USAGE_HEARTBEAT_MS);
  }

  private void stopHeartbeat() {
    mainHandler.removeCallbacks(heartbeatRunnable);
  }

  private void scheduleSessionEndWork() {
    if (app == null) return;
    try {
      OneTimeWorkRequest request =
          new OneTimeWorkRequest.Builder(SessionEndWorker.class)
              .setInitialDelay(SESSION_FOCUS_TIMEOUT_MS, TimeUnit.MILLISECONDS)
              .build();
      // REPLACE restarts the 30-second timer each time the app goes to the background.
      WorkManager.getInstance(app)
          .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request);
    } catch (Exception e) {
      Log.w(TAG, "WorkManager schedule failed: " + e.getMessage());
    }
  }

  private void cancelSessionEndWork() {
    if (app == null) return;
    try {
      // Failures are ignored; a job left queued still finds focusTimeMs set and returns without
      // ending the session.
      WorkManager.getInstance(app).cancelUniqueWork(WORK_NAME);
    } catch (Exception ignored) {
    }
  }

  private void checkActivityIntent(Activity activity) {
    if (activity == null) return;
    Intent intent = activity.getIntent();
    if (intent == null) return;

    // "delivery_hash" is used only when "hash" is missing or empty.
    String hash = intentExtraString(intent, "hash");
    if (hash == null || hash.isEmpty()) {
      hash = intentExtraString(intent, "delivery_hash");
    }
    String bridgeUrl = intentExtraString(intent, "st_in_app_url");
    String targetUrl = intentExtraString(intent, "targetUrl");
    if (targetUrl == null || targetUrl.isEmpty()) {
      targetUrl = intentExtraString(intent, "action");
    }
    boolean openInApp = StUrlOpen.flagTruthy(intentExtraString(intent, "openInApp"));

    // The click is recorded, then the hash extras are removed so a later resume of the same
    // activity does not report it again.
    if (hash != null && !hash.isEmpty()) {
      StPrefs.setInfluenceClick(activity, hash);
      StOperationRepo.getInstance().putDelivery(activity, hash, true, true);
      intent.removeExtra("hash");
      intent.removeExtra("delivery_hash");
    }
    // The bridge URL wins over targetUrl; only values starting with "http" are opened, which
    // includes https.
    if (bridgeUrl != null && !bridgeUrl.isEmpty() && bridgeUrl.startsWith("http")) {
      StUrlOpen.loadInBridge(activity, bridgeUrl);
      intent.removeExtra("st_in_app_url");
      intent.removeExtra("targetUrl");
      intent.removeExtra("action");
      intent.removeExtra("openInApp");
    } else if (targetUrl != null && !targetUrl.isEmpty() && targetUrl.startsWith("http")) {
      StUrlOpen.open(activity, targetUrl, openInApp);
      intent.removeExtra("targetUrl");
      intent.removeExtra("action");
      intent.removeExtra("openInApp");
    } else {
      Log.d(TAG, "notification intent hash=" + (hash != null)
          + " targetUrlEmpty=" + (targetUrl == null || targetUrl.isEmpty()));
    }
  }

  private static String intentExtraString(Intent intent, String key) {
    if (intent == null || key == null) return null;
    try {
      // Tries the typed string first, then any extra converted with String.valueOf, so a Boolean
      // true becomes "true"; empty text and the literal "null" count as absent.
      String direct = intent.getStringExtra(key);
      if (direct != null && !direct.isEmpty()) {
        return direct;
      }
    } catch (Exception ignored) {
    }
    Bundle extras = intent.getExtras();
    if (extras == null || !extras.containsKey(key)) {
      return null;
    }
    Object value = extras.get(key);
    if (value == null) return null;
    String text = String.valueOf(value);
    if (text.isEmpty() || "null".equals(text)) return null;
    return text;
  }

  private void fetchInAppAsync(Context context, String trigger) {
    // Skipped until prefs are ready and consent is given; the thread keeps the application context
    // rather than an activity.
    if (context == null || !StPrefs.ready(context) || !StPrefs.consentOk(context)) return;
    Context ctx = context.getApplicationContext();
    String triggerCopy = trigger != null ? trigger : "session_start";
    new Thread(() -> {
      try {
        StHttp.Response resp = StHttp.request(ctx, "GET",
            "/api/sdk/apps/" + StPrefs.appId(ctx) + "/in-app?trigger="
                + URLEncoder.encode(triggerCopy, "UTF-8")
                + "&person_hash=" + URLEncoder.encode(StPrefs.personHash(ctx), "UTF-8"),
            null);
        if (resp.ok()) {
          Log.d(TAG, "IAM fetch ok trigger=" + triggerCopy + " bytes=" + resp.body.length());
          // Stores the last successful body in prefs; maybeShowInApp only logs.
          StPrefs.get(ctx).edit().putString("iam_last_json", resp.body).apply();
          maybeShowInApp(resp.body);
          long retryDelay = DEFAULT_IAM_RETRY_MS;
          try {
            JSONObject obj = new JSONObject(resp.body);
            if (obj.has("retry_after_sec")) {
              int sec = obj.optInt("retry_after_sec", 120);
              // Example: retry_after_sec 5 becomes 30, giving a 30000 ms delay; a body that does
              // not parse keeps the default.
              sec = Math.max(30, Math.min(600, sec));
              retryDelay = sec * 1000L;
            }
          } catch (Exception ignored) {
          }
          final long finalRetryDelay = retryDelay;
          // The retry runnable runs on the main looper; it is scheduled only if the app is still
          // in the foreground with a valid session.
          mainHandler.post(() -> {
            if (sessionValid && activityReferences > 0) {
              scheduleIamRetryOnce(finalRetryDelay);
            }
          });
        }
      } catch (Exception e) {
        Log.d(TAG, "IAM fetch: " + e.getMessage());
      }
    }, "pridalor-iam").start();
  }

  private void maybeShowInApp(String json) {
    if (json == null || json.isEmpty()) return;
    Log.d(TAG, "IAM cached; UI deferred to site soft-prompt");
  }

  @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

  @Override
  public void onActivityStarted(Activity activity) {
    // A repeated start of an already tracked activity is ignored.
    if (started.contains(activity)) return;
    started.add(activity);
    // Only the first counted start, from zero, opens or resumes a session; after a rotation, the
    // restart skips counting and just clears the flag.
    if (!changingConfig) {
      if (activityReferences == 0) {
        onFocus(false);
      }
      activityReferences++;
    }
    changingConfig = false;
  }

  @Override
  public void onActivityResumed(Activity activity) {
    // Each resume checks the activity's intent for notification extras.
    checkActivityIntent(activity);
  }

  @Override public void onActivityPaused(Activity activity) {}

  @Override
  public void onActivityStopped(Activity activity) {
    // Set before the membership check, so the next start sees it even if this activity was not
    // tracked.
    changingConfig = activity.isChangingConfigurations();
    // Activities started before attach were never added and do not change the count.
    if (!started.remove(activity)) return;
    if (!changingConfig) {
      activityReferences = Math.max(0, activityReferences - 1);
      if (activityReferences == 0) {
        onUnfocused();
      }
    }
  }

  @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

  @Override public void onActivityDestroyed(Activity activity) {}
}
