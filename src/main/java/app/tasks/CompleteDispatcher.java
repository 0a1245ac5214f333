/*
 * Notifies an OnCompleteListener of a task whatever its outcome. dispatch skips only when there is
 * no listener; otherwise it posts a CompleteNotifier carrying the task to the executor.
 */
package app.tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;

final class CompleteDispatcher implements TaskDispatcher {
    private final Object lock = new Object();
    private final Executor executor;
    @Nullable
    private OnCompleteListener listener;

    public CompleteDispatcher(Executor executor, OnCompleteListener listener){
        this.executor = executor;
        this.listener = listener;
    }

    static OnCompleteListener getListener(CompleteDispatcher completeDispatcher ) {
        return completeDispatcher.listener;
    }

    static Object getLock(CompleteDispatcher completeDispatcher) {
        return completeDispatcher.lock;
    }

    @Override
    public final void dispatch(Task task) {
        // CompleteNotifier repeats this null check under the same lock when the executor finally
        // runs it.
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }
        executor.execute(new CompleteNotifier(this, task));
    }
}
