/*
 * Keeps dispatchers in arrival order and hands each one to flush once.
 */
package app.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

final class ListenerQueue {
    private Queue queue;
    private boolean dispatching;
    private final Object lock = new Object();

    public final void enqueue(TaskDispatcher dispatcher) {
        synchronized (lock) {
            if (queue == null) {
                queue = new ArrayDeque<>();
            }
            queue.add(dispatcher);
        }
    }

    /**
     * Only one thread drains the queue at a time. A flush that finds dispatching set returns at
     * once, and dispatchers added meanwhile are picked up by the loop already running, which polls
     * until the queue is empty.
     */
    public final void flush(Task task) {
        synchronized (lock) {
            if (queue == null || dispatching) {
                return;
            }
            dispatching = true;
        }

        while (true) {
            final TaskDispatcher dispatcher;
            synchronized (lock) {
                dispatcher = (TaskDispatcher) queue.poll();
                if (dispatcher == null) {
                    dispatching = false;
                    return;
                }
            }
            // Dispatch runs outside the lock, so enqueue and other flush calls are not blocked
            // while it runs.
            dispatcher.dispatch(task);
        }
    }
}
