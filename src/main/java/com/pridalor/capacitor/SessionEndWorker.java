/*
 * Background work that, when it runs, passes the application context to the SessionTracker
 * singleton to end the session, and always reports success.
 */
package com.pridalor.capacitor;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Ends the session once the app has stayed in the background for the focus timeout. */
public final class SessionEndWorker extends Worker {

  public SessionEndWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  @Override
  public Result doWork() {
    SessionTracker.getInstance().endSessionFromWorker(getApplicationContext());
    return Result.success();
  }
}
