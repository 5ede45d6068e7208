// Stand-in for AndroidX WorkManager's OneTimeWorkRequest, which the registries here do not serve.
package androidx.work;

import java.util.concurrent.TimeUnit;

/** A worker class to run once, after an initial delay. */
public final class OneTimeWorkRequest {

  final Class<? extends Worker> workerClass;
  long initialDelayMs;

  private OneTimeWorkRequest(Class<? extends Worker> workerClass) {
    this.workerClass = workerClass;
  }

  public static final class Builder {
    private final OneTimeWorkRequest request;

    public Builder(Class<? extends Worker> workerClass) {
      request = new OneTimeWorkRequest(workerClass);
    }

    public Builder setInitialDelay(long duration, TimeUnit unit) {
      request.initialDelayMs = unit.toMillis(duration);
      return this;
    }

    /**
     * Returns the same request on every call, unlike AndroidX, which builds a new one each time.
     */
    public OneTimeWorkRequest build() {
      return request;
    }
  }
}
