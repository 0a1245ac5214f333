/*
 * Forwards a task's result to an OnSuccessListener. Only a successful task with a listener causes
 * a SuccessNotifier to be handed to the executor, which passes the result on under this
 * dispatcher's lock.
 */
package app.tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;

final class SuccessDispatcher implements TaskDispatcher {
    private final Object lock = new Object();
    private final Executor executor;
    @Nullable
    private OnSuccessListener listener;

    public SuccessDispatcher(Executor executor, OnSuccessListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void dispatch(Task task) {
        if (task.isSuccessful()) {
            synchronized (lock) {
                if (listener == null) {
                    return;
                }
            }

            executor.execute(new SuccessNotifier(this, task));
        }
    }

    /**
     * These static accessors let SuccessNotifier read the private listener and lock.
     */
    static OnSuccessListener getListener(SuccessDispatcher successDispatcher) {
        return successDispatcher.listener;
    }

    static Object getLock(SuccessDispatcher successDispatcher) {
        return successDispatcher.lock;
    }
}
