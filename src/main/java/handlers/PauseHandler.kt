package handlers

/**
 * Implemented by a fragment shown in the main nav host that is told of the activity's pause
 * before the activity itself pauses.
 */
interface PauseHandler {
    fun handlePause()
}
