/*
 * Declares the read side of an asynchronous result: state checks, the result and exception, and
 * registration of listeners run on a chosen executor.
 */
package app.tasks;

import java.util.concurrent.Executor;

public abstract class Task<TResult> {
    public abstract Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener);
    public abstract Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener);
    public abstract Exception getException();
    public abstract TResult getResult();
    public abstract boolean isCanceled();
    public abstract boolean isComplete();
    public abstract boolean isSuccessful();

    /**
     * The complete and cancel listener methods throw UnsupportedOperationException here, so only a
     * subclass that overrides them accepts those listeners.
     */
    public Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
        throw new UnsupportedOperationException("addOnCompleteListener is not implemented");
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        throw new UnsupportedOperationException("addOnCompleteListener is not implemented");
    }

    /**
     * Tasks.await and Tasks.whenAll call this for every task they wait on, so such tasks need an
     * override.
     */
    public Task<TResult> addOnCanceledListener(Executor executor, OnCanceledListener listener) {
        throw new UnsupportedOperationException("addOnCanceledListener is not implemented");
    }
}
