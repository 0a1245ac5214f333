package p1

/**
 * Told the colour a ColorWheel is set to.
 */
interface OnColorChangeListener {
    fun onColorChanged(color: HsvColor)
}
