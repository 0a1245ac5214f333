package coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

abstract class MainCoroutineDispatcher : CoroutineDispatcher() {

    /**
     * Otherwise falls back to class name and hex address.
     */
    override fun toString(): String = toStringInternal() ?: "$classSimpleName@$hexAddress"

    /**
     * Return [MainCoroutineDispatcher] that is immediate or throwing [UnsupportedOperationException]
     * when immediate dispatcher is not supported (see [Dispatchers.Main])
     */
    public abstract val immediate: MainCoroutineDispatcher

    /**
     * Internal helper for [toString] method.
     */
    protected fun toStringInternal(): String? {
        val main = Dispatchers.Main
        if (this === main) return "Dispatchers.Main"
        // Without an immediate dispatcher this throws; that counts as no match instead of failing
        // toString.
        val immediate = try { main.immediate } catch (e: UnsupportedOperationException) { null }
        if (this === immediate) {
            return "Dispatchers.Main.immediate"
        }
        return null // not main or Main.immediate, fallback to default toString
    }
}
