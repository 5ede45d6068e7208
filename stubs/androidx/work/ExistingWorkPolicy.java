// Stand-in for AndroidX WorkManager's ExistingWorkPolicy, which the registries here do not serve.
package androidx.work;

/** What enqueueUniqueWork does with pending work of the same name; REPLACE drops it. */
public enum ExistingWorkPolicy {
  /**
   * The only constant in this stub; AndroidX also has KEEP and APPEND.
   */
  REPLACE
}
