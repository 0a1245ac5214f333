/*
 * Carries a task to the CompleteDispatcher's executor and there calls onComplete with it. It holds
 * the dispatcher's lock, so calls made through one dispatcher run one at a time.
 */
package app.tasks;

final class CompleteNotifier implements Runnable {
    final Task task;
    final CompleteDispatcher dispatcher;

    CompleteNotifier(CompleteDispatcher dispatcher, Task task) {
        this.dispatcher = dispatcher;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (CompleteDispatcher.getLock(this.dispatcher)) {
            if (CompleteDispatcher.getListener(dispatcher) != null) {
                CompleteDispatcher.getListener(dispatcher).onComplete(this.task);
            }
        }
    }
}
