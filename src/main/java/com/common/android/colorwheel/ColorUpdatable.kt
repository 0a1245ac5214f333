package com.common.android.colorwheel

/**
 * Told when an HsvColor it owns changes.
 */
interface ColorUpdatable {
    fun onColorChanged(color: HsvColor)
}
