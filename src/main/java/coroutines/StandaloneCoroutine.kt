/*
 * Coroutine whose block is turned into an unintercepted continuation at construction, with this
 * object as both receiver scope and completion.
 */
package coroutines

import intrinsics.startCoroutineCancellable
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted

private class StandaloneCoroutine(
    parentContext: CoroutineContext,
    block: suspend CoroutineScope.() -> Unit
) : CoroutineBase(parentContext, false) {

    private val continuation: Continuation<Unit> = block.createCoroutineUnintercepted(this, this)

    /**
     * Starting is deferred to onStart, which resumes the stored continuation cancellably with this
     * coroutine as completion.
     */
    override fun onStart() {
        continuation.startCoroutineCancellable(this)
    }
}
