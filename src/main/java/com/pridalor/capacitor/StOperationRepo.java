/*
 * Stores each operation as a [method, path, body] array appended to one JSON list under op_queue,
 * then sends the list from the head on one executor thread. enqueue, first and the removal step
 * lock the instance, so each read-and-rewrite of the stored list happens as a unit. The HTTP call
 * itself runs outside the lock. An operation leaves the list after any answer below 500, so a 4xx
 * answer drops it as done.
 */
package com.pridalor.capacitor;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Server operations, queued in the preferences so that they survive a restart, and sent in order
 * on one thread. One that gets no answer or a 5xx stays, and the drain stops until the next.
 */
public final class StOperationRepo {

  private static final String QUEUE_KEY = "op_queue";
  private static final String TAG = "PridalorOps";

  private static final StOperationRepo INSTANCE = new StOperationRepo();

  /**
   * A single thread means drains never overlap and requests go out in list order.
   */
  private final ExecutorService sender = Executors.newSingleThreadExecutor();

  private StOperationRepo() {}

  public static StOperationRepo getInstance() {
    return INSTANCE;
  }

  public void putSubscription(Context context, String json) {
    // With appId demo-app and personHash person-1, the path is
    // /api/sdk/apps/demo-app/subscriptions/person-1.
    enqueue(context, "PUT", "/api/sdk/apps/" + StPrefs.appId(context) + "/subscriptions/"
        + StPrefs.personHash(context), json);
  }

  public void putDelivery(Context context, String hash, boolean opened, boolean clicked) {
    // For example, opened true and clicked false give the body {"opened":true,"clicked":false}.
    enqueue(context, "POST", "/api/sdk/apps/" + StPrefs.appId(context) + "/deliveries/" + hash,
        "{\"opened\":" + opened + ",\"clicked\":" + clicked + "}");
  }

  public void drainAsync(Context context) {
    if (context == null) return;
    Context app = context.getApplicationContext();
    sender.execute(() -> drain(app));
  }

  private void drain(Context context) {
    // The head is re-read on each pass, so operations enqueued during a drain go out in the same
    // run; an empty list gives null, which ends the loop.
    for (JSONArray op = first(context); op != null; op = first(context)) {
      try {
        StHttp.Response resp =
            StHttp.request(context, op.optString(0), op.optString(1), op.optString(2));
        Log.d(TAG, op.optString(0) + " " + op.optString(1) + " -> " + resp.code);
        // The operation stays at the head; the next enqueue or network callback retries it.
        if (resp.code >= 500) return;
      } catch (IOException e) {
        Log.w(TAG, "kept " + op.optString(1) + ": " + e.getMessage());
        return;
      }
      // The list is reloaded here, so entries that enqueue appended while the request ran are
      // kept. Removing index 0 works only because this thread is the only one that removes
      // entries.
      synchronized (this) {
        JSONArray queue = load(context);
        queue.remove(0);
        save(context, queue);
      }
    }
  }

  private synchronized void enqueue(Context context, String method, String path, String body) {
    // apply updates the in-memory preferences at once, so the next load or first call sees the new
    // entry before it reaches disk.
    save(context, load(context).put(new JSONArray().put(method).put(path).put(body)));
    drainAsync(context);
  }

  private synchronized JSONArray first(Context context) {
    return load(context).optJSONArray(0);
  }

  private static JSONArray load(Context context) {
    try {
      return new JSONArray(StPrefs.get(context).getString(QUEUE_KEY, "[]"));
    } catch (JSONException e) {
      // A stored value that does not parse as a JSON array counts as empty, and the next save
      // overwrites it.
      return new JSONArray();
    }
  }

  private static void save(Context context, JSONArray queue) {
    StPrefs.get(context).edit().putString(QUEUE_KEY, queue.toString()).apply();
  }
}
