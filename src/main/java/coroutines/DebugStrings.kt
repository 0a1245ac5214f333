package coroutines

// The debug-string helpers of kotlinx.coroutines, which that library keeps internal.
internal val Any.hexAddress: String get() = Integer.toHexString(System.identityHashCode(this))

internal val Any.classSimpleName: String get() = this::class.java.simpleName
