package app.tasks;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

/**
 * The task behind TaskCompletionSource and Tasks: it finishes once, with a result, an exception or
 * a cancellation, and then runs every listener added before or after that, each on its executor.
 */
final class TaskImpl<TResult> extends Task<TResult> {
    private final Object lock = new Object();
    private final ListenerQueue listeners = new ListenerQueue();
    private boolean complete;
    private boolean canceled;
    private TResult result;
    private Exception exception;

    @Override
    public Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        return addDispatcher(new SuccessDispatcher(executor, listener));
    }

    @Override
    public Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return addDispatcher(new FailureDispatcher(executor, listener));
    }

    @Override
    public Task<TResult> addOnCanceledListener(Executor executor, OnCanceledListener listener) {
        return addDispatcher(new CanceledDispatcher(executor, listener));
    }

    @Override
    public Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
        return addDispatcher(new CompleteDispatcher(executor, listener));
    }

    /** Without an executor the listener runs on the main thread. */
    @Override
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(TaskExecutors.mainThreadExecutor, listener);
    }

    @Override
    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    @Override
    public TResult getResult() {
        synchronized (lock) {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (canceled) {
                throw new CancellationException("Task is already canceled.");
            }
            if (exception != null) {
                throw new RuntimeException(exception);
            }
            return result;
        }
    }

    @Override
    public boolean isCanceled() {
        synchronized (lock) {
            return canceled;
        }
    }

    @Override
    public boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }

    @Override
    public boolean isSuccessful() {
        synchronized (lock) {
            return complete && !canceled && exception == null;
        }
    }

    void setResult(TResult result) {
        if (!trySetResult(result)) {
            throw DuplicateTaskCompletionException.createCompletionException(this);
        }
    }

    boolean trySetResult(TResult result) {
        synchronized (lock) {
            if (complete) {
                return false;
            }
            complete = true;
            this.result = result;
        }
        listeners.flush(this);
        return true;
    }

    void setException(Exception exception) {
        if (!trySetException(exception)) {
            throw DuplicateTaskCompletionException.createCompletionException(this);
        }
    }

    boolean trySetException(Exception exception) {
        Objects.requireNonNull(exception, "Exception must not be null");
        synchronized (lock) {
            if (complete) {
                return false;
            }
            complete = true;
            this.exception = exception;
        }
        listeners.flush(this);
        return true;
    }

    void setCanceled() {
        synchronized (lock) {
            if (complete) {
                throw DuplicateTaskCompletionException.createCompletionException(this);
            }
            complete = true;
            canceled = true;
        }
        listeners.flush(this);
    }

    /** Queues the listener; on a finished task it runs at once. */
    private Task<TResult> addDispatcher(TaskDispatcher dispatcher) {
        listeners.enqueue(dispatcher);
        if (isComplete()) {
            listeners.flush(this);
        }
        return this;
    }
}
