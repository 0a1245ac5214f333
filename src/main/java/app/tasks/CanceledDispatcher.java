/*
 * Forwards a task's cancellation to an OnCanceledListener. dispatch checks the task and the
 * listener, then hands a CanceledNotifier to the executor, which calls the listener under the same
 * lock.
 */
package app.tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;

final class CanceledDispatcher implements TaskDispatcher {
    private final Object lock = new Object();
    private final Executor executor;
    @Nullable
    private OnCanceledListener listener;

    public CanceledDispatcher(Executor executor, OnCanceledListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void dispatch(Task task) {
        // Any task that is not canceled is ignored, whether it succeeded, failed or is still
        // pending.
        if (!task.isCanceled()) {
            return;
        }
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }

        executor.execute(new CanceledNotifier(this));
    }

    /**
     * These static accessors let CanceledNotifier reach the private listener and lock.
     */
    static OnCanceledListener getListener(CanceledDispatcher canceledDispatcher) {
        return canceledDispatcher.listener;
    }

    static Object getLock(CanceledDispatcher canceledDispatcher) {
        return canceledDispatcher.lock;
    }
}
