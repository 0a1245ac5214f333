/*
 * Mounts each custom view at a fixed size in one activity, runs the main looper for a stretch of
 * virtual time, renders the view to a bitmap to check that it paints, and then drives it by touch
 * or by setters while watching its listener or animation. shown, idle and touch are the shared
 * steps that each test uses. Because the choreographer is paused, animation frames advance only
 * when idle moves the looper's clock, so every animation is stepped explicitly.
 */
package com.dortefen.homelink.connect.view.view

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.dortefen.homelink.connect.R
import java.time.Duration
import listeners.ShadeLevelChangedListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers

/** The app's sliders, spinner and loading wave draw, and a touch or a set value reaches their listeners. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CustomViewsTest {
    // Frames follow the clock: unpaused, the endless spinner and wave animations never let the looper idle.
    init { ShadowChoreographer.setPaused(true) }
    /**
     * Declared after the init block, so it is built with the choreographer already paused; JUnit
     * makes a new instance, and with it a new activity, for each test.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val attrs = Robolectric.buildAttributeSet().build()

    /** Shows [view] at [w] x [h] px in the activity, runs what it posted, and asserts its drawing paints something. */
    private fun <T : View> shown(view: T, w: Int = 300, h: Int = 500): T {
        // Wrapping the view in a FrameLayout lets it take exactly w x h through its layout params.
        activity.setContentView(FrameLayout(activity).apply { addView(view, FrameLayout.LayoutParams(w, h)) })
        // Gives posted layout work and the first animation frames 100 ms to run.
        idle(100)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Samples every third pixel in each direction (100 x 167 points on 300 x 500) and passes
        // as soon as one point is not fully transparent.
        assertTrue((0 until w step 3).any { x -> (0 until h step 3).any { y -> bitmap.getPixel(x, y) != 0 } })
        return view
    }

    /**
     * Advancing the looper's clock is what releases the frames that the paused choreographer has
     * due in that span.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Down at (x, y), move and up there. */
    private fun touch(view: View, x: Float, y: Float) {
        // All three events share one position and one event time, so the gesture has no travel;
        // only where it lands matters.
        val down = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)
            .forEach { view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, it, x, y, 0)) }
        idle(100)
    }

    @Test fun lightnessSliderReportsTouchesAndSetLightness() {
        val heard = mutableListOf<Float>()
        val slider = LightnessSlider(activity, attrs)
        slider.listener = object : AbsColorSlider.ColorChangeListener {
            override fun onSliderChanged(slider: AbsColorSlider) { heard += (slider as LightnessSlider).getLightness() }
        }
        shown(slider, 300, 40)
        // Laid out, it starts at its max end (white).
        assertEquals(300, slider.max)
        // The listener has already fired during layout alone; last() would throw on an empty list.
        assertEquals(1f, heard.last())
        slider.setLightness(0.5f)
        idle(100)
        assertEquals(0.5f, heard.last())
        // x 30 is a tenth of the 300 px track, so a low lightness is expected.
        touch(slider, 30f, 20f)
        assertTrue(heard.last() < 0.2f)
    }

    @Test fun shadeLevelSliderReportsTouchesAndSetLevel() {
        val heard = mutableListOf<Int>()
        val slider = ShadeLevelSlider(activity)
        slider.shadeLevelChangedListener = object : ShadeLevelChangedListener {
            override fun onLevelChanged(level: Int) { heard += level }
        }
        shown(slider)
        // Height 500, top 40 px reserved: a touch at y 385 is level 25.
        touch(slider, 150f, 385f)
        assertEquals(25, heard.last())
        // The listener and the property agree on the level the touch produced.
        assertEquals(25, slider.shadeLevel)
        // 140 is out of range; the listener reports it held at 100.
        slider.shadeLevel = 140
        assertEquals(100, heard.last())
    }

    @Test fun loadingSpinnerSpinsWhileVisible() {
        val spinner = LoadingSpinner(activity, attrs)
        // onFinishInflate is protected and never runs for a view built in code, so it is invoked
        // reflectively to do what inflation would.
        ReflectionHelpers.callInstanceMethod<Unit>(spinner, "onFinishInflate")
        shown(spinner, 48, 48)
        // While visible the spinner carries an animation; GONE removes it and VISIBLE brings it
        // back.
        assertNotNull(spinner.animation)
        spinner.visibility = View.GONE
        assertNull(spinner.animation)
        spinner.visibility = View.VISIBLE
        assertNotNull(spinner.animation)
    }

    @Test fun loadingWaveViewMovesItsDots() {
        // Checks both the default wave and one styled with the fastWave value through the
        // three-argument constructor.
        val styled = Robolectric.buildAttributeSet().addAttribute(R.attr.waveAnimation, "fastWave").build()
        listOf(LoadingWaveView(activity, attrs), LoadingWaveView(activity, styled, 0)).forEach { wave ->
            shown(wave, 300, 60)
            // The !! fails the test at once if the dot is missing.
            val dot = wave.findCachedView(R.id.dotOne)!!
            val before = dot.translationY
            // 300 ms of frames has to move the dot off its starting offset.
            idle(300)
            assertNotEquals(before, dot.translationY)
            // The wave's first child holds five children in both variants.
            assertEquals(5, ((wave.getChildAt(0)) as ViewGroup).childCount)
        }
    }

    @Test fun loadingWaveViewRestsOffTheWindow() {
        val wave = shown(LoadingWaveView(activity, attrs), 300, 60)
        val dot = wave.findCachedView(R.id.dotOne)!!
        // The parent is the FrameLayout that shown created.
        val frame = wave.parent as ViewGroup
        frame.removeView(wave)
        val still = dot.translationY
        // A full second of frames with the view detached leaves the dot exactly where it was.
        idle(1000)
        assertEquals(still, dot.translationY)
        // Re-attaching at the same size must restart the motion.
        frame.addView(wave, FrameLayout.LayoutParams(300, 60))
        idle(300)
        assertNotEquals(still, dot.translationY)
    }
}
