/*
 * Counts success, failure and cancellation callbacks from a fixed number of tasks and settles one
 * TaskImpl when the count reaches that number. All counters change under one lock, so callbacks
 * arriving from different threads are tallied one at a time.
 */
package app.tasks;

import java.util.concurrent.ExecutionException;

final class CompletionCounter<T> implements TaskCallbacks<T> {
    private final Object lock = new Object();
    private final int totalCount;
    private final TaskImpl completionSource;
    private int successCount;
    private int failureCount;
    private int cancelCount;
    private Exception lastException;
    private boolean cancelled;

    public CompletionCounter(int totalCount, TaskImpl completionSource) {
        this.totalCount = totalCount;
        this.completionSource = completionSource;
    }

    /**
     * Failure outranks cancellation. Given three tasks that succeed, fail and cancel, the source
     * gets an ExecutionException saying "1 out of 3 underlying tasks failed", with the latest
     * failure as its cause.
     */
    private final void checkComplete() {
        if (successCount + failureCount + cancelCount == totalCount) {
            if (lastException != null) {
                completionSource.setException(new ExecutionException(failureCount + " out of " + totalCount + " underlying tasks failed", lastException));
            } else if (cancelled) {
                completionSource.setCanceled();
            } else {
                completionSource.setResult(null);
            }
        }
    }

    @Override
    public final void onCanceled() {
        synchronized (lock) {
            cancelCount++;
            cancelled = true;
            checkComplete();
        }
    }

    @Override
    public final void onSuccess(T result) {
        synchronized (lock) {
            successCount++;
            checkComplete();
        }
    }

    @Override
    public final void onFailure(Exception exception) {
        synchronized (lock) {
            failureCount++;
            lastException = exception;
            checkComplete();
        }
    }
}
