package channels

import kotlinx.coroutines.internal.b0_2
import kotlinx.coroutines.internal.o_2

// Queued channel operation that waits to be resumed
abstract class ReceiveOp : o_2() {
    /**
     * Second step, meant to follow a tryResume call that returned a non-null token.
     */
    abstract fun completeResume()

    abstract fun resumeValue(): Any?

    // Returns a non-null token when the operation could be resumed
    abstract fun tryResume(otherOp: o_2.b_2?): b0_2?

    // Does nothing by default
    open fun resumeByCancelling() {}
}
