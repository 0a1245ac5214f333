/*
 * Draws a seek bar whose track is a horizontal gradient through `colors` and whose round thumb
 * takes the colour found at the current position. Setup is posted so it runs once the view has a
 * size. At that point max becomes the width in pixels, progress starts at one end, and the thumb
 * and gradient are built from width and height. Every progress change, from touch or code,
 * recolours the thumb and notifies `listener`, and `applyColors` rebuilds track and thumb for a
 * new list.
 */
package com.dortefen.homelink.connect.view.view

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.AttributeSet
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.graphics.ColorUtils
import com.dortefen.homelink.connect.R
import resources.ColorHelper
import resources.DeviceUtils

abstract class AbsColorSlider @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : AppCompatSeekBar(context, attrs), SeekBar.OnSeekBarChangeListener {

    /**
     * Left-to-right colour list; LinearGradient needs at least two entries.
     */
    abstract var colors: IntArray
    abstract val defaultPositionMin: Boolean

    interface ColorChangeListener {
        fun onSliderChanged(slider: AbsColorSlider)
    }

    init {
        // The change listener is attached only after the start progress is set, so the start
        // position is reported by the explicit listener call at the end instead.
        post {
            splitTrack = false

            max = width
            progress = (if (defaultPositionMin) 0 else max)

            setOnSeekBarChangeListener(this)
            // The thumb must be this GradientDrawable before applyColors runs, because
            // updateThumbColor casts it.
            thumb = createThumbDrawable()
            applyColors(colors)

            listener?.onSliderChanged(this)
        }
    }

    /**
     * A circle as tall as the view with a 2 dp white ring; updateThumbColor replaces the red fill.
     */
    private fun createThumbDrawable(): GradientDrawable {
        val strokeWidth = DeviceUtils.dpToPx(2f).toInt()
        val gradientDrawable = GradientDrawable()
        gradientDrawable.setStroke(strokeWidth, ColorHelper.getColor(android.R.color.white))
        gradientDrawable.setColor(ColorHelper.getColor(R.color.red_1))
        gradientDrawable.setSize(height, height)
        gradientDrawable.cornerRadius = height.toFloat()
        return gradientDrawable
    }

    fun applyColors(colors: IntArray) {
        post {
            applyGradient(this, colors)
        }
    }

    private fun applyGradient(
        colorSlider: AbsColorSlider,
        colors: IntArray
    ) {
        colorSlider.colors = colors

        val colorGradient = LinearGradient(
            0f,
            0f,
            colorSlider.width.toFloat(),
            0f,
            colors,
            computeStops(colors),
            Shader.TileMode.CLAMP
        )

        val radius = colorSlider.height / 3
        val outerRadii = FloatArray(8) { return@FloatArray radius.toFloat() }
        val rectShape = RoundRectShape(outerRadii, null, null)

        val drawable = ShapeDrawable(rectShape)
        drawable.paint.shader = colorGradient

        colorSlider.progressDrawable = drawable
        colorSlider.updateThumbColor()
    }

    /**
     * Outer stops sit at 2.5% and 97.5%, inner ones are scaled by 0.95; three colours give 0.025,
     * 0.475, 0.975.
     */
    private fun computeStops(
        colors: IntArray
    ) = FloatArray(colors.size) {
        return@FloatArray when (it) {
            0 -> 0.025f
            (colors.size - 1) -> 0.975f
            else -> (1 - 0.025f * 2) * (it / (colors.size - 1f))
        }
    }

    override fun onProgressChanged(
        seekBar: SeekBar?,
        progress: Int,
        fromUser: Boolean
    ) {
        updateThumbColor()

        listener?.onSliderChanged(this)
    }

    private fun updateThumbColor() {
        val currentColor = getCurrentDisplayColor()
        (thumb as GradientDrawable).setColor(currentColor)
    }

    /**
     * Spreads the colours evenly over 0..max, independent of the gradient stops. With max 300 and
     * three colours the step is 150, so progress 225 gives index 1.5 and a half blend of colors[1]
     * and colors[2]. Progress 300 gives index 2 with weight 0, so no next entry is read.
     */
    private fun getCurrentDisplayColor(): Int {
        val threshold = max / (colors.size.toFloat() - 1f)
        val fractionalIndex = progress / threshold
        val colorIndex = fractionalIndex.toInt()
        val positionWeight = fractionalIndex - colorIndex
        return if (positionWeight == 0f) {
            colors[colorIndex]
        } else {
            ColorUtils.blendARGB(
                colors[colorIndex],
                colors[colorIndex + 1],
                positionWeight
            )
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit

    var listener: ColorChangeListener? = null
}
