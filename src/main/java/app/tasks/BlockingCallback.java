/*
 * Lets a thread wait until a task reports any outcome. Success, failure and cancellation each
 * count the latch down, and await blocks until that happens.
 */
package app.tasks;

import java.util.concurrent.CountDownLatch;

final class BlockingCallback<T> implements TaskCallbacks<T> {
    private final CountDownLatch latch;

    // The marker argument is not used.
    BlockingCallback(AccessMarker marker) {
        // A count of one means the first callback of any kind frees await; later callbacks change
        // nothing.
        this.latch = new CountDownLatch(1);
    }

    @Override
    public final void onCanceled() {
        latch.countDown();
    }

    @Override
    public final void onSuccess(T result) {
        latch.countDown();
    }

    @Override
    public final void onFailure(Exception error) {
        latch.countDown();
    }

    public final void await() throws InterruptedException {
        latch.await();
    }
}
