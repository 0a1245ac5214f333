/*
 * Incomplete state with no handler list whose active flag is fixed at construction.
 */
package coroutines

private class EmptyState(private val active: Boolean) : Incomplete {
    override val isActive: Boolean get() = active
    override val list: NodeList? get() = null
    override fun toString(): String = "Empty{${if (isActive) "Active" else "New"}}"
}
