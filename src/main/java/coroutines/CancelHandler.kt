/*
 * Defines an abstract callback taking a nullable Throwable cause that is also a lock-free
 * linked-list node, so one object serves as both.
 */
package coroutines

import kotlinx.coroutines.internal.LockFreeLinkedListNode

@OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)
internal abstract class CancelHandler : LockFreeLinkedListNode(), Function1<Throwable?, Unit> {
    abstract override fun invoke(cause: Throwable?)
}
