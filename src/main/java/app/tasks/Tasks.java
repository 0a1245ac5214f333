/*
 * Static helpers built on listeners. await blocks a worker thread on a BlockingCallback until a
 * task settles, whenAll folds many tasks into one through a CompletionCounter, and forResult gives
 * an already settled task. Each waiting helper attaches its callbacks with the direct executor, so
 * no handler or thread pool is involved.
 */
package app.tasks;

import android.os.Looper;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public final class Tasks {
    /**
     * Checks success first, then cancellation; anything else is treated as failed and wrapped in
     * an ExecutionException.
     */
    private static Object extractResult(Task task) throws ExecutionException {
        if (task.isSuccessful()) {
            return task.getResult();
        } else if (task.isCanceled()) {
            throw new CancellationException("Task is already canceled");
        } else {
            throw new ExecutionException(task.getException());
        }
    }

    /**
     * A single callbacks object receives all three outcomes.
     */
    private static void attachListeners(Task task, TaskCallbacks callbacks) {
        Executor direct = TaskExecutors.directExecutor;
        task.addOnSuccessListener(direct, callbacks);
        task.addOnFailureListener(direct, callbacks);
        task.addOnCanceledListener(direct, callbacks);
    }

    public static <TResult> TResult await(Task<TResult> task) throws ExecutionException, InterruptedException {
        // Blocking the main thread would also block the listeners posted to it.
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("Must not be called on the main application thread");
        Objects.requireNonNull(task, "Task must not be null");

        // A finished task is read directly, so no listener is attached.
        if (task.isComplete()) {
            return (TResult) extractResult(task);
        }
        BlockingCallback<TResult> callback = new BlockingCallback<>(null);
        attachListeners(task, callback);
        // Blocks until the first outcome callback, and an interrupt ends the wait with
        // InterruptedException.
        callback.await();
        return (TResult) extractResult(task);
    }

    public static Task<Void> whenAll(Collection<? extends Task<?>> tasks) {
        // Null or empty input gives a task already settled with a null result.
        if (tasks == null || tasks.isEmpty()) {
            return forResult(null);
        }

        // Every element is checked before any listener is attached, so a null element fails
        // without leaving partial listeners behind.
        for (Task<?> task : tasks) {
            Objects.requireNonNull(task, "null tasks are not accepted");
        }

        TaskImpl<Void> source = new TaskImpl<>();
        CompletionCounter<Object> counter = new CompletionCounter<>(tasks.size(), source);
        for (Task<?> task : tasks) {
            attachListeners(task, counter);
        }
        return source;
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        TaskImpl<TResult> source = new TaskImpl<>();
        source.setResult(result);
        return source;
    }
}
