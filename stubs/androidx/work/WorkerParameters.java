// Stand-in for AndroidX WorkManager's WorkerParameters, which the registries here do not serve.
package androidx.work;

/** Handed to each worker that the WorkManager stand-in creates; it carries nothing. */
public final class WorkerParameters {
}
