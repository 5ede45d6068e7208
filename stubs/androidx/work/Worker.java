// Stand-in for AndroidX WorkManager's Worker, which the registries here do not serve.
package androidx.work;

import android.content.Context;

/** A worker whose work runs in doWork. */
public abstract class Worker {

  private final Context context;

  /**
   * params are dropped here, so there is no id or input data, unlike AndroidX.
   */
  public Worker(Context context, WorkerParameters params) {
    this.context = context;
  }

  public final Context getApplicationContext() {
    return context;
  }

  public abstract Result doWork();

  /** The outcome of a worker's run. */
  public static final class Result {
    private Result() {}

    public static Result success() {
      return new Result();
    }
  }
}
