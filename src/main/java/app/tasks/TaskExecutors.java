/*
 * Shared executors: one runs on the caller's thread and one posts to the main thread.
 */
package app.tasks;

import java.util.concurrent.Executor;

public final class TaskExecutors {
    static final Executor directExecutor = new DirectExecutor();
    public static final Executor mainThreadExecutor = new MainThreadExecutor();
}
