package threading

import android.os.Handler
import android.os.Looper

/**
 * Runs code on the main (UI) thread, through one Handler on the main looper.
 */
object UiDispatcher {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Queues block on the main thread, also when called from it (it then runs after the current
     * message, like Handler.post).
     */
    fun post(block: () -> Unit) {
        mainHandler.post(block)
    }
}

/**
 * Runs block on the main thread: at once when already on it, otherwise queued through
 * UiDispatcher (the same contract as Activity.runOnUiThread).
 */
fun runOnUiThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else UiDispatcher.post(block)
}
