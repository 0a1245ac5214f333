/*
 * Runs on the dispatcher's executor and calls onCanceled while holding the dispatcher's lock, so
 * calls made through one dispatcher never overlap.
 */
package app.tasks;

final class CanceledNotifier implements Runnable {
    final CanceledDispatcher dispatcher;

    CanceledNotifier(CanceledDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void run() {
        synchronized (CanceledDispatcher.getLock(this.dispatcher)) {
            if (CanceledDispatcher.getListener(dispatcher) != null) {
                CanceledDispatcher.getListener(dispatcher).onCanceled();
            }
        }
    }
}
