package channels

import kotlinx.coroutines.internal.b0_2
import kotlinx.coroutines.internal.o_2

/**
 * Resuming takes two steps, so the completing step can run outside a channel's lock, as
 * ConflatedChannel does.
 */
interface Sendable<in E : Any?> {
    /**
     * Result returned to the offering side once this element was resumed.
     */
    val offerResult: Any

    /**
     * Tries to resume this element with [value].
     * Returns a non-null token on success, `null` otherwise.
     */
    fun tryResumeReceive(value: E, otherOp: o_2.b_2?): b0_2?

    /**
     * Completes a resume after a successful [tryResumeReceive].
     */
    fun completeResumeReceive(value: E)
}
