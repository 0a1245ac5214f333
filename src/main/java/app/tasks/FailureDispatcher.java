/*
 * Forwards a task's failure to an OnFailureListener through a FailureNotifier run on the given
 * executor. The notifier passes the task's exception to the listener under this dispatcher's lock.
 */
package app.tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;

final class FailureDispatcher implements TaskDispatcher {
    private final Object lock = new Object();
    private final Executor executor;
    @Nullable
    private OnFailureListener listener;

    public FailureDispatcher(Executor executor, OnFailureListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void dispatch(Task task) {
        // Successful and canceled tasks return early; any other task goes on to the listener
        // check.
        if (task.isSuccessful()) {
            return;
        }
        if (task.isCanceled()) {
            return;
        }
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }

        executor.execute(new FailureNotifier(this, task));
    }

    /**
     * These static accessors let FailureNotifier read the private listener and lock.
     */
    static OnFailureListener getListener(FailureDispatcher failureDispatcher) {
        return failureDispatcher.listener;
    }

    static Object getLock(FailureDispatcher failureDispatcher) {
        return failureDispatcher.lock;
    }
}
