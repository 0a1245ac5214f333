package com.common.android.colorwheel

import android.graphics.Color

/**
 * A colour held both as HSV (hue 0..360, saturation and value 0..1) and as its ARGB int. It starts
 * as white. set changes hue and saturation and tells the owner; rgb.setRgb takes a colour int.
 */
class HsvColor(private val owner: ColorUpdatable?) {

    inner class Hsv {
        val hue: Float get() = components[0]
        val saturation: Float get() = components[1]
        val value: Float get() = components[2]

        fun toFloatArray(): FloatArray = components.copyOf()
    }

    inner class Rgb {
        val color: Int get() = argb

        fun setRgb(color: Int) {
            argb = color
            Color.colorToHSV(color, components)
            owner?.onColorChanged(this@HsvColor)
        }
    }

    private val components = floatArrayOf(0f, 0f, 1f)
    private var argb: Int = Color.WHITE

    val hsv = Hsv()
    val rgb = Rgb()

    fun set(hue: Float, saturation: Float) {
        components[0] = ((hue % 360f) + 360f) % 360f
        components[1] = saturation.coerceIn(0f, 1f)
        argb = Color.HSVToColor(components)
        owner?.onColorChanged(this)
    }
}
