/*
 * Records an exceptional outcome together with a handled flag that can only go from false to true.
 * The flag is a volatile int changed through a field updater, so the change is atomic.
 */
package coroutines

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

@PublishedApi
internal open class CompletedExceptionally(
    @JvmField val cause: Throwable,
    handled: Boolean = false
) {
    @Volatile
    private var _handled: Int = if (handled) 1 else 0
    val handled: Boolean get() = _handled != 0
    /**
     * Compare-and-set from 0 to 1: among concurrent callers only the first gets true, and any
     * later call returns false.
     */
    fun makeHandled(): Boolean = handledUpdater.compareAndSet(this, 0, 1)
    override fun toString(): String = "$classSimpleName[$cause]"

    private companion object {
        private val handledUpdater: AtomicIntegerFieldUpdater<CompletedExceptionally> =
            AtomicIntegerFieldUpdater.newUpdater(CompletedExceptionally::class.java, "_handled")
    }
}
