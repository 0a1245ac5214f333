package channels

import kotlinx.coroutines.internal.b0_2
import kotlinx.coroutines.internal.o_2

// Node for Sendable
abstract class AbstractSendElement<E : Any?> : o_2(), Sendable<E> {
    /**
     * Offering to a resumed element always counts as success.
     */
    override val offerResult: b0_2
        get() = OFFER_SUCCESS

    // Handles the channel being closed with [closed]
    abstract fun closeWith(closed: Closed<*>): Unit
}
