/*
 * Posts each runnable to the main thread's Looper, so it runs later on that thread in posting
 * order.
 */
package app.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

final class MainThreadExecutor implements Executor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MainThreadExecutor() {}

    @Override
    public final void execute(Runnable run) {
        this.handler.post(run);
    }
}
