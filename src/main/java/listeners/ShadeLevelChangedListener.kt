package listeners

/**
 * Told the new level whenever a shade level slider changes it.
 */
interface ShadeLevelChangedListener {
    fun onLevelChanged(level: Int)
}
