package app.tasks;

final class FailureNotifier implements Runnable {
    final Task task;
    final FailureDispatcher dispatcher;

    FailureNotifier(FailureDispatcher dispatcher, Task task) {
        this.dispatcher = dispatcher;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (FailureDispatcher.getLock(this.dispatcher)) {
            if (FailureDispatcher.getListener(dispatcher) != null) {
                // The task's exception is checked to be non-null before the listener sees it, while
                // holding the dispatcher's lock.
                FailureDispatcher.getListener(dispatcher).onFailure(java.util.Objects.requireNonNull(task.getException()));
            }
        }
    }
}
