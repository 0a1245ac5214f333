package channels

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.internal.j0_2
import kotlinx.coroutines.internal.v_2

/**
 * Channel that buffers at most one element. A newly sent element replaces the buffered one,
 * so that the receiver always gets the last element sent, while previously sent elements
 * **are lost**.
 *
 * Access to the buffered value is guarded by a lock.
 */
open class ConflatedChannel<E>(onUndeliveredElement: ((E) -> Unit)?) : AbstractChannel<E>(onUndeliveredElement) {
    final override val isBufferAlwaysEmpty: Boolean get() = false
    final override val isBufferEmpty: Boolean get() = lock.withLock { value === EMPTY }

    private val lock = ReentrantLock()

    /* guarded by lock */
    private var value: Any? = EMPTY

    // result is `OFFER_SUCCESS | Closed`
    override fun offerInternal(element: E): Any {
        // completeResumeReceive runs at the end, after the lock is released, so the receiver is
        // resumed outside the lock.
        val receive = lock.withLock {
            closedForSend?.let { return it }
            // Waiting receivers are only looked for while nothing is buffered. A stored value
            // means the element is buffered instead.
            if (value === EMPTY) {
                loop@ while (true) {
                    val result = takeFirstReceiveOrPeekClosed() ?: break@loop
                    if (result is Closed<*>) return result
                    // a non-null token means the element was handed over to this receiver
                    if (result.tryResumeReceive(element, null) != null) return@withLock result
                }
            }
            // The replaced element goes to onUndeliveredElement. The new element is stored before
            // any failure from that callback is thrown.
            replaceValue(element)?.let { throw it }
            return OFFER_SUCCESS
        }
        receive.completeResumeReceive(element)
        return receive.offerResult
    }

    private fun replaceValue(element: E): j0_2? {
        val previous = value
        val result = if (previous !== EMPTY) {
            onUndeliveredElement?.let { v_2.d(it, previous, null) }
        } else null
        value = element
        return result
    }

    // ------ Abstract Channel Implementation ------

    override fun pollInternal(): Any? {
        lock.withLock {
            val value = value
            // When the buffer is empty, a closed channel returns its Closed token instead of
            // POLL_FAILED.
            if (value === EMPTY) return closedForSend ?: POLL_FAILED
            this.value = EMPTY
            return value
        }
    }

    /**
     * This uses the same lock as offerInternal, so a receiver cannot be queued between its empty
     * check and the store.
     */
    override fun enqueueReceive(receive: AbstractSendElement<E>): Boolean = lock.withLock {
        super.enqueueReceive(receive)
    }

    override fun debugString(): String = "(value=$value)"
}
