package listeners

/**
 * Told when the in-mirror module connects or disconnects.
 */
interface ConnectionListener {
    fun onConnected()
    fun onDisconnected()
}
