/*
 * Specialises the colour slider to a black, colour, white track that starts at the white end, and
 * exposes the position as a fraction of max; setColor replaces only the middle colour.
 */
package com.dortefen.homelink.connect.view.view

import android.content.Context
import android.util.AttributeSet
import com.dortefen.homelink.connect.R
import resources.ColorHelper

class LightnessSlider constructor(
    context: Context,
    attrs: AttributeSet
) : AbsColorSlider(context, attrs) {

    override val defaultPositionMin = false

    override var colors = intArrayOf(
        ColorHelper.getColor(android.R.color.black),
        ColorHelper.getColor(R.color.red_1),
        ColorHelper.getColor(android.R.color.white)
    )

    fun setLightness(
        lightness: Float
    ) {
        // Posted so it runs after the base class's posted setup has made max the width.
        post {
            applyLightness(this, lightness)
        }
    }

    private fun applyLightness(
        lightnessSlider: LightnessSlider,
        lightness: Float
    ) {
        lightnessSlider.progress = (lightness * lightnessSlider.max).toInt()
    }

    fun getLightness() = progress.toFloat() / max

    fun setColor(
        color: Int
    ) {
        applyColors(intArrayOf(
            ColorHelper.getColor(android.R.color.black),
            color,
            ColorHelper.getColor(android.R.color.white)
        ))
    }
}
