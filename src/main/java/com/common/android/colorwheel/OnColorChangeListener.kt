package com.common.android.colorwheel

/**
 * Told the colour a ColorWheel is set to.
 */
interface OnColorChangeListener {
    fun onColorChanged(color: HsvColor)
}
