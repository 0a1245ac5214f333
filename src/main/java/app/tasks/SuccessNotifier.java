/*
 * Runs on the SuccessDispatcher's executor, reads the task's result and passes it to onSuccess
 * while holding the dispatcher's lock. The call is skipped if no listener is set.
 */
package app.tasks;

final class SuccessNotifier implements Runnable {
    final Task task;
    final SuccessDispatcher dispatcher;

    SuccessNotifier(SuccessDispatcher dispatcher, Task task) {
        this.dispatcher = dispatcher;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (SuccessDispatcher.getLock(this.dispatcher)) {
            if (SuccessDispatcher.getListener(dispatcher) != null) {
                SuccessDispatcher.getListener(dispatcher).onSuccess(this.task.getResult());
            }
        }
    }
}
