package app.access

/**
 * Wraps an IllegalAccessException.
 */
class AccessFailureException(cause: IllegalAccessException) : Exception(cause)
