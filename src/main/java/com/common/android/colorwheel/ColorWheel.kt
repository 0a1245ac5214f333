/*
 * Draws an HSV colour picker as three stacked circles and turns touches on it into hue and
 * saturation. onSizeChanged fixes the centre and radius and builds the gradient shaders from them.
 * onDraw paints the hue sweep, the white saturation fade and the black brightness overlay, then
 * the indicator. onTouchEvent feeds down, move and up events through updateColorFromTouch into
 * color, and onColorChanged recolours the indicator and redraws. The listener from
 * setOnUpdateColorListener hears each touch update and each onColorChanged call.
 */
package com.common.android.colorwheel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

class ColorWheel : View, ColorUpdatable {
    private var centerX: Float = 0F
    private var centerY: Float = 0F
    private var radius: Float = 0F
    private var downX: Float = 0F
    private var colorListener: OnColorChangeListener? = null
    private var simpleName: String = this::class.java.simpleName
    private val huePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val saturationPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val brightnessPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val hues: ArrayList<Float> = arrayListOf()
    private val huePositions: ArrayList<Float> = arrayListOf()
    private val indicator: IndicatorDrawable = IndicatorDrawable(context)
    private var clickable: Boolean = true
    private val viewConfiguration: ViewConfiguration = ViewConfiguration.get(context)
    /**
     * Turns a 0–255 brightness into the overlay's alpha: 255 gives alpha 0 (no darkening), 0 gives
     * 255 (solid black).
     */
    private fun brightnessToAlpha(brightness: Int): Int = BRIGHTNESS_MAX - brightness

    /**
     * Touch writes hue and saturation here, and the indicator position and the sweep colours are
     * read back from it.
     */
    var color: HsvColor = HsvColor(this)
    /**
     * When true, the indicator shows the real colour and the black overlay follows color's value;
     * when false, the indicator shows the colour at full value and the overlay is left to
     * setBrightness.
     */
    var dynamicBrightness = false

    constructor(context: Context, attr: AttributeSet?) : super(context, attr)

    constructor(context: Context, attr: AttributeSet?, defStyleAttr: Int) : super(context, attr, defStyleAttr)

    init {
        brightnessPaint.color = Color.BLACK
        // Alpha 0, so the overlay is invisible until setBrightness or dynamic brightness changes
        // it.
        brightnessPaint.alpha = brightnessToAlpha(BRIGHTNESS_MAX)
        for (i in 0..360) hues.add(i.toFloat())
        // Stops are hue / 361 because hues holds 361 entries (0 to 360), so hue 180 sits at about
        // 0.499 of the sweep.
        for (i in hues.indices) huePositions.add(hues[i] / hues.size)
        updateIndicatorColor()
    }

    /**
     * Clamps the touch to the rim, then takes hue from its angle and saturation from its distance
     * over the radius. Screen y grows downward, so a touch straight below the centre gives 90°,
     * and one straight above gives -90°, which adding 360 and taking the remainder turns into 270.
     * With radius 100, a touch 150 px out is pulled back to 100, giving saturation 1.
     */
    private fun updateColorFromTouch(event: MotionEvent) {
        val legX = event.x - centerX
        val legY = event.y - centerY
        val finalXY = clampToRadius(legX, legY)
        val angle = atan2(legY, legX).toDouble()
        val finalX = cos(angle).toFloat() * finalXY + centerX
        val finalY = sin(angle).toFloat() * finalXY + centerY
        // x and y are the clamped vector from the centre, pointing the same way as the touch.
        val x = finalX - centerX
        val y = finalY - centerY
        color.set(((Math.toDegrees(atan2(y, x).toDouble()) + 360) % 360).toFloat(), hypot(x, y) / radius)
        colorListener?.onColorChanged(color)
    }

    private fun clampToRadius(legX: Float, legY: Float): Float {
        val touchDistanceFromCenter = hypot(legX, legY)
        return if (touchDistanceFromCenter > radius) radius else touchDistanceFromCenter
    }

    /**
     * Inverse of updateColorFromTouch: hue 270 and saturation 0.5 with radius 100 put the
     * indicator 50 px straight above the centre.
     */
    private fun drawIndicator(canvas: Canvas) {
        val touchDistanceFromCenter = color.hsv.saturation * radius
        val phi = Math.toRadians(color.hsv.hue.toDouble())
        val x: Int = (touchDistanceFromCenter * cos(phi) + centerX).toInt()
        val y: Int = (touchDistanceFromCenter * sin(phi) + centerY).toInt()
        indicator.draw(canvas, Pair(x, y))
    }

    /**
     * Only horizontal travel from downX is measured against the touch slop; vertical movement does
     * not stop a tap.
     */
    private fun isTapGesture(event: MotionEvent): Boolean {
        val durationSinceDown: Long = event.eventTime - event.downTime
        val travelX: Float = abs(event.x - downX)
        return (durationSinceDown < ViewConfiguration.getTapTimeout() && travelX < viewConfiguration.scaledTouchSlop)
    }

    /**
     * Needs centerX, centerY and radius already set, and reads color's current value for every
     * sweep stop; it runs only from onSizeChanged.
     */
    private fun buildShaders() {
        val colors: IntArray = IntArray(hues.size) {
            Color.HSVToColor(
                floatArrayOf(
                    hues[it],
                    HSV_VALUES_SOLID,
                    color.hsv.value
                )
            )
        }
        val positions = huePositions.toFloatArray()
        // SweepGradient starts at 3 o'clock and runs clockwise on screen, matching the atan2
        // angles used for touch and indicator.
        val sweepShader = SweepGradient(centerX, centerY, colors, positions)
        huePaint.shader = sweepShader
        // Fades from opaque white in the centre to transparent at the edge
        val saturationShader = RadialGradient(
            centerX,
            centerY,
            radius,
            Color.WHITE,
            0x00FFFFFF,
            Shader.TileMode.CLAMP
        )
        saturationPaint.shader = saturationShader
    }

    private fun updateIndicatorColor() {
        if (dynamicBrightness) {
            indicator.setColor(color.rgb.color)
            // Value 0.6 gives brightness 153 and alpha 102.
            brightnessPaint.alpha = brightnessToAlpha((color.hsv.value * BRIGHTNESS_MAX).toInt())
        } else {
            val hsv = color.hsv.toFloatArray()
            // Forces value to 1 so the indicator shows hue and saturation undimmed whatever the
            // brightness.
            hsv[2] = 1f
            indicator.setColor(Color.HSVToColor(hsv))
        }
    }

    /**
     * Passes the colour on, then recolours the indicator, refreshes it with its current touch
     * state and redraws.
     */
    override fun onColorChanged(color: HsvColor) {
        colorListener?.onColorChanged(color)
        updateIndicatorColor()
        indicator.refresh(indicator.isTouching())
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawCircle(centerX, centerY, radius, huePaint)
        canvas.drawCircle(centerX, centerY, radius, saturationPaint)
        canvas.drawCircle(centerX, centerY, radius, brightnessPaint)
        drawIndicator(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)
        // With w 1000 and h 800: radius 288, centerX 500, centerY 800 − 288 − 57.6 = 454.4,
        // leaving a fifth of a radius below the wheel.
        radius = min(w, h) * RADIUS_FRACTION
        centerX = w * CENTRE_FRACTION
        centerY = h - radius - radius * OFFSET_FRACTION
        buildShaders()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val touchRanges = indicator.touchRanges()
        // A press on the indicator itself starts dragging even outside the wheel
        if (event.action == MotionEvent.ACTION_DOWN) run {
            if (event.x.toInt() in touchRanges.first) run {
                if (event.y.toInt() in touchRanges.second) run {
                    indicator.setTouching(true)
                }
            }
        }
        // Move and up are handled inside the circle or while the indicator is touched, so a drag
        // begun on the wheel keeps updating past its rim; both still fall through to
        // super.onTouchEvent.
        if ((event.x - centerX).pow(2) + (event.y - centerY).pow(2) <= radius.pow(2) || indicator.isTouching()) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    indicator.setTouching(true)
                    downX = event.x
                    // With clickable true, this keeps the parent from intercepting the drag.
                    parent.requestDisallowInterceptTouchEvent(clickable)
                    updateColorFromTouch(event)
                    // Returning true on down is what makes the view receive the following move and
                    // up events.
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    updateColorFromTouch(event)
                }
                MotionEvent.ACTION_UP -> {
                    indicator.setTouching(false)
                    updateColorFromTouch(event)
                    if (isTapGesture(event)) performClick()
                }
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Takes 0–255: 255 removes the overlay and 0 makes it solid black. color and the listener are
     * not touched.
     */
    fun setBrightness(brightness: Int) {
        brightnessPaint.alpha = brightnessToAlpha(brightness)
        invalidate()
    }

    fun setOnUpdateColorListener(listener: OnColorChangeListener) {
        this.colorListener = listener
    }

    companion object {
        private const val RADIUS_FRACTION: Float = 0.36F
        private const val CENTRE_FRACTION: Float = 0.5F
        private const val OFFSET_FRACTION: Float = 0.2F
        private const val HSV_VALUES_SOLID: Float = 1.0F
        private const val BRIGHTNESS_MAX: Int = 255
    }
}
