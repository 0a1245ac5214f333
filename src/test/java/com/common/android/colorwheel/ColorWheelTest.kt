package com.common.android.colorwheel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The colour and temperature wheels draw, and a touch or a set value reaches their listeners. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ColorWheelTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Lays [view] out at 500 x 500 px in a parent and asserts its drawing paints something. */
    private fun <T : View> placed(view: T): T {
        FrameLayout(context).addView(view)
        view.layout(0, 0, 500, 500)
        val bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        assertTrue((0 until 500 step 5).any { x -> (0 until 500 step 5).any { y -> bitmap.getPixel(x, y) != 0 } })
        return view
    }

    /** Down, move and up at (x, y). */
    private fun touch(view: View, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)
            .forEach { view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, it, x, y, 0)) }
    }

    @Test fun colorWheelReportsTheTouchedHueAndSaturation() {
        val wheel = placed(ColorWheel(context, null))
        val heard = mutableListOf<Pair<Float, Float>>()
        wheel.setOnUpdateColorListener(object : OnColorChangeListener {
            override fun onColorChanged(color: HsvColor) { heard += color.hsv.hue to color.hsv.saturation }
        })
        // Radius 180, centre (250, 284): halfway down from the centre is hue 90, saturation 0.5.
        touch(wheel, 250f, 374f)
        assertTrue(heard.isNotEmpty())
        assertEquals(90f, heard.last().first, 0.01f)
        assertEquals(0.5f, heard.last().second, 0.01f)
    }

    @Test fun temperatureWheelReportsTheTouchedAndTheSetKelvin() {
        val heard = mutableListOf<Int>()
        val wheel = TemperatureWheel(context, null)
        wheel.setOnUpdateTemperatureListener(object : OnKelvinChangeListener {
            override fun onKelvinChanged(kelvin: Int) { heard += kelvin }
        })
        placed(wheel)
        // The centre of the wheel is halfway between 1000 K (bottom) and 10000 K (top).
        touch(wheel, 250f, 284f)
        assertEquals(5500, heard.last())
        wheel.kelvin = 2500
        assertEquals(2500, heard.last())
        assertEquals(2500, wheel.kelvin)
    }
}
