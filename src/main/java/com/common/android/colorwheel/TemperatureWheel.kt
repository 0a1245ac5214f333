/*
 * Draws a round colour-temperature picker: a bottom-to-top gradient of the table colours from 1000
 * K to 10000 K, rounded into a circle, with an indicator on it. Touch height maps to a kelvin
 * value, top highest, through updateKelvinFromTouch. The kelvin setter and onLayout instead place
 * the indicator on the vertical centre line with kelvinToPoint. Every route ends in applyKelvin,
 * which sets the colour from kelvinToRgb, notifies the listener, recolours the indicator and
 * redraws. onSizeChanged must set centre and radius before these mappings give usable points.
 */
package com.common.android.colorwheel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow

class TemperatureWheel : View {
    private var centerX: Float = 0F
    private var centerY: Float = 0F
    private var radius: Float = 0F
    private var downX: Float = 0F
    private var temperatureListener: OnKelvinChangeListener? = null
    private var simpleName: String = this::class.java.simpleName
    private val indicator: IndicatorDrawable = IndicatorDrawable(context)
    private var clickable: Boolean = true
    private val viewConfiguration: ViewConfiguration = ViewConfiguration.get(context)
    /**
     * Starts at (0, 0) because the centre is still zero here; onLayout moves it once the size is
     * known.
     */
    private var indicatorPoint: Pair<Int, Int> = Pair(centerX.toInt(), centerY.toInt())

    /**
     * Only its RGB part is used, as the buffer applyKelvin writes before reading the indicator
     * colour back.
     */
    private var color: HsvColor = HsvColor(null)

    constructor(context: Context, attr: AttributeSet?) : super(context, attr)

    constructor(context: Context, attr: AttributeSet?, defStyleAttr: Int) : super(context, attr, defStyleAttr)

    // Maps the vertical touch position onto the kelvin range, top = highest
    private fun updateKelvinFromTouch(event: MotionEvent) {
        val endKelvin = temperatureColors.keys.minOrNull() ?: 10000
        val startKelvin = temperatureColors.keys.maxOrNull() ?: 1000
        // Only the y of the point from WheelGeometry.clampToCircle is used, so horizontal position
        // does not change the result.
        val touchPoint = WheelGeometry.clampToCircle(event.x, event.y, centerX, centerY, radius)
        val start = centerY - radius
        // Here endKelvin is the smallest key and startKelvin the largest. With radius 100 and
        // centerY 500 the top is 400, and a touch at y 450 gives value 1 − 50/200 = 0.75 and
        // kelvin 1000 + 9000 × 0.75 = 7750.
        val value = (1f - (touchPoint.second - start) / (radius * 2))
        kelvinValueInternal = (endKelvin + (startKelvin - endKelvin) * value).toInt().clampKelvin()
        applyKelvin(kelvinValueInternal)
    }

    /**
     * Backing value, 3000 K by default; every write passes through clampKelvin.
     */
    private var kelvinValueInternal: Int = 3000
    /**
     * Setting kelvin clamps it, snaps the indicator to the centre line and notifies the listener
     * through applyKelvin.
     */
    var kelvin : Int
        get() = kelvinValueInternal
        set(value) {
            kelvinValueInternal = value.clampKelvin()
            indicatorPoint = kelvinToPoint(kelvinValueInternal)
            applyKelvin(kelvinValueInternal)
        }

    /**
     * Keeps a value within the table's keys: 12000 becomes 10000 and 500 becomes 1000.
     */
    private fun Int.clampKelvin(): Int = when {
        this < temperatureColors.keys.minOrNull()!! -> temperatureColors.keys.minOrNull()!!
        this > temperatureColors.keys.maxOrNull()!! -> temperatureColors.keys.maxOrNull()!!
        else -> this
    }

    private fun drawIndicator(canvas: Canvas) = indicator.draw(canvas, indicatorPoint)

    /**
     * Inside the circle the indicator follows the finger exactly; outside it, the point comes from
     * WheelGeometry.clampToCircle.
     */
    private fun touchToPoint(x: Float, y: Float) =
        if ((x - centerX).pow(2) + (y - centerY).pow(2) <= radius.pow(2))
            Pair(x.toInt(), y.toInt())
        else WheelGeometry.clampToCircle(x, y, centerX, centerY, radius)

    /**
     * Inverse of updateKelvinFromTouch at x = centerX: 7750 K with radius 100 and centerY 500
     * gives y = 400 + 200 × 0.25 = 450. 10000 K lands on the top edge and 1000 K on the bottom
     * edge.
     */
    private fun kelvinToPoint(k: Int): Pair<Int, Int> {
        val endKelvin = temperatureColors.keys.minOrNull() ?: 1000
        val startKelvin = temperatureColors.keys.maxOrNull() ?: 10000
        return Pair(centerX.toInt(), (centerY - radius + ((radius * 2) * (1 - (k - endKelvin).toFloat() / (startKelvin - endKelvin)))).toInt())
    }

    /**
     * A tap needs the up within the tap timeout and horizontal travel under the touch slop;
     * vertical travel is not measured.
     */
    private fun isTapGesture(event: MotionEvent): Boolean {
        val durationSinceDown: Long = event.eventTime - event.downTime
        val travelX: Float = abs(event.x - downX)
        return (durationSinceDown < ViewConfiguration.getTapTimeout() && travelX < viewConfiguration.scaledTouchSlop)
    }

    /**
     * Runs on every layout pass and every handled touch event, so the listener can hear the same
     * value repeatedly.
     */
    private fun applyKelvin(kelvin: Int) {
        color.rgb.setRgb(kelvinToRgb(kelvin))
        temperatureListener?.onKelvinChanged(kelvin)
        indicator.setColor(color.rgb.color)
        indicator.refresh(indicator.isTouching())
        invalidate()
    }

    /**
     * mapOf keeps insertion order, so the colours run from 1000 K at the bottom to 10000 K at the
     * top, matching the touch mapping.
     */
    private val gradientDrawable: GradientDrawable = GradientDrawable(
        GradientDrawable.Orientation.BOTTOM_TOP,
        temperatureColors.values.toIntArray(),
    )

    override fun onDraw(canvas: Canvas) {
        // The bounds form a 2r square around the centre, and a corner radius of r rounds it into a
        // circle; they are set on every draw so they follow size changes.
        gradientDrawable.setBounds((centerX - radius).toInt(), (centerY - radius).toInt(), (centerX.toInt() + radius).toInt(), (centerY + radius).toInt())
        gradientDrawable.setSize((2 * radius).toInt(), (2 * radius).toInt())
        gradientDrawable.cornerRadius = radius
        gradientDrawable.draw(canvas)
        drawIndicator(canvas)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // kelvinToPoint needs the centre and radius from onSizeChanged, so the indicator is
        // re-placed after each layout.
        indicatorPoint = kelvinToPoint(kelvinValueInternal)
        applyKelvin(kelvinValueInternal)
    }

    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)
        // Same geometry as the hue wheel: with w 1000 and h 800, radius 288, centerX 500 and
        // centerY 454.4.
        radius = min(w, h) * RADIUS_FRACTION
        centerX = w * CENTRE_FRACTION
        centerY = h - radius - radius * OFFSET_FRACTION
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
        if ((event.x - centerX).pow(2) + (event.y - centerY).pow(2) <= radius.pow(2) || indicator.isTouching()) {
            // While dragging, the indicator tracks the touch point rather than the centre line;
            // only the setter and onLayout snap it to x = centerX.
            indicatorPoint = touchToPoint(event.x, event.y)
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    indicator.setTouching(true)
                    downX = event.x
                    parent.requestDisallowInterceptTouchEvent(clickable)
                    updateKelvinFromTouch(event)
                    return true
                }
                MotionEvent.ACTION_MOVE -> { updateKelvinFromTouch(event) }
                MotionEvent.ACTION_UP -> {
                    indicator.setTouching(false)
                    updateKelvinFromTouch(event)
                    if (isTapGesture(event)) performClick()
                }
            }
        }
        return super.onTouchEvent(event)
    }

    fun setOnUpdateTemperatureListener(listener: OnKelvinChangeListener) {
        this.temperatureListener = listener
    }

    companion object {
        private const val RADIUS_FRACTION: Float = 0.36F
        private const val CENTRE_FRACTION: Float = 0.5F
        private const val OFFSET_FRACTION: Float = 0.2F

        private val temperatureColors: Map<Int, Int> = mapOf(
            1000 to Color.rgb(255, 214, 69),
            1500 to Color.rgb(255, 225, 91),
            2000 to Color.rgb(255, 236, 112),
            2500 to Color.rgb(255, 243, 152),
            3000 to Color.rgb(255, 249, 185),
            3500 to Color.rgb(255, 250, 201),
            4000 to Color.rgb(254, 251, 217),
            4500 to Color.rgb(255, 253, 231),
            5000 to Color.rgb(255, 255, 246),
            5500 to Color.rgb(255, 255, 250),
            6000 to Color.rgb(255, 255, 255),
            6500 to Color.rgb(249, 252, 254),
            7000 to Color.rgb(242, 249, 252),
            7500 to Color.rgb(234, 245, 251),
            8000 to Color.rgb(226, 242, 251),
            8500 to Color.rgb(203, 231, 245),
            9000 to Color.rgb(178, 218, 239),
            9500 to Color.rgb(163, 214, 249),
            10000 to Color.rgb(145, 210, 240),
        )

        // Colours between table entries are interpolated linearly per channel
        fun kelvinToRgb(temperature: Int): Int {
            // Keys come out in insertion order, which is ascending, so first and last are the
            // table's bounds.
            val temperatureKeys = temperatureColors.keys.toIntArray()
            val temperatureValues = temperatureColors.values
            return when {
                temperature < temperatureKeys.first() -> temperatureValues.first()
                temperature > temperatureKeys.last() -> temperatureValues.last()
                else -> temperatureColors[temperature] ?: run {
                    // start is the largest key below temperature. The earlier branches leave
                    // temperature strictly between two keys, so a larger key exists and the loop
                    // breaks on it.
                    val start: Int = run {
                        var compare = temperatureKeys.first()
                        for (i in 0..temperatureKeys.size) {
                            if (temperatureKeys[i] > temperature) break
                            compare = temperatureKeys[i]
                        }
                        compare
                    }
                    // end is the next key up; the fallback to the last key applies only if start
                    // is the final entry.
                    val end = (temperatureKeys.getOrNull(temperatureKeys.indexOf(start) + 1)
                        ?: temperatureKeys.last())
                    val startColor = temperatureColors[start] ?: throw IllegalStateException(ResourceCodes.error.toString())
                    val endColor = temperatureColors[end] ?: throw IllegalStateException(ResourceCodes.error.toString())
                    // At 3250 K: start 3000, end 3500, fraction 0.5. Green becomes 249 + 1 × 0.5,
                    // truncated to 249, giving rgb(255, 249, 193).
                    val fraction = (temperature - start) / (end - start).toFloat()
                    // toInt truncates toward zero, so falling channels round up: at 9250 K red is
                    // 178 + (−7.5 → −7) = 171.
                    Color.rgb(
                        Color.red(startColor) + ((Color.red(endColor) - Color.red(startColor)) * fraction).toInt(),
                        Color.green(startColor) + ((Color.green(endColor) - Color.green(startColor)) * fraction).toInt(),
                        Color.blue(startColor) + ((Color.blue(endColor) - Color.blue(startColor)) * fraction).toInt(),
                    )
                }
            }
        }
    }
}
