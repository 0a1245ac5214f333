package diagnostics

/**
 * Process-wide crash state. The uncaught-exception hook sets isUnhandled before it reports the
 * crash, so code running while the report is built can tell the process is going down.
 */
object ExceptionState {
    @Volatile
    var isUnhandled: Boolean = false
}
