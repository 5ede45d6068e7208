// Stand-in for AndroidX WorkManager, which the registries here do not serve.
package androidx.work;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Runs unique work on the main looper: after its delay it creates the worker and calls doWork. */
public final class WorkManager {

  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private final Context context;

  private WorkManager(Context context) {
    this.context = context.getApplicationContext();
  }

  public static WorkManager getInstance(Context context) {
    return new WorkManager(context);
  }

  /** REPLACE, the only policy here, drops the pending work of that name first. */
  public void enqueueUniqueWork(String name, ExistingWorkPolicy policy,
      OneTimeWorkRequest request) {
    cancelUniqueWork(name);
    // Runs doWork on the main looper after the delay, unlike WorkManager, which runs a Worker on a
    // background executor and persists it.
    MAIN.postDelayed(() -> {
      try {
        request.workerClass.getConstructor(Context.class, WorkerParameters.class)
            .newInstance(context, new WorkerParameters()).doWork();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("cannot create " + request.workerClass, e);
      }
    }, name.intern(), request.initialDelayMs);
  }

  public void cancelUniqueWork(String name) {
    // Messages are matched by the identity of their token: the interned name.
    MAIN.removeCallbacksAndMessages(name.intern());
  }
}
