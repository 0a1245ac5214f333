package p1

/**
 * Told when an HsvColor it owns changes.
 */
interface ColorUpdatable {
    fun onColorChanged(color: HsvColor)
}
