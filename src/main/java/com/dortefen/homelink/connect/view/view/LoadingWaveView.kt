/*
 * Inflates a layout of five dots and bobs each up and down by a fixed distance, starting them one
 * stagger apart so a wave runs across them. A Config turns durations and overlap fractions into
 * that stagger and into the pause before each restart. Every animator restarts itself from its end
 * callback, so the loop needs no repeat count. The two-argument constructor always uses the slow
 * wave, the three-argument one picks a config from the waveAnimation attribute. Animators are kept
 * so they can be paused on detach and resumed on attach.
 */
package com.dortefen.homelink.connect.view.view

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dortefen.homelink.connect.R
import resources.DeviceUtils
import com.dortefen.homelink.connect.R.id as ViewIds

class LoadingWaveView : ConstraintLayout {
    private val slowWaveConfig = Config(2000, 0, 0.75f, 0f, 4f, AccelerateDecelerateInterpolator())
    private val fastWaveConfig = Config(800, 0, 0.75f, 0f, 4f, AccelerateDecelerateInterpolator())
    private val rippleConfig = Config(800, 0, 0.75f, 0f, 4f, AccelerateInterpolator(2f))

    private val smoothHopperConfig = Config(400, 100, 0.25f, 0f, 4f, DecelerateInterpolator(1.5f))
    private val soloHopperConfig = Config(400, 100, 0f, 0f, 6f, DecelerateInterpolator())
    private val bouncyHopperConfig = Config(1000, 0, 0.5f, 0f, 6f, OvershootInterpolator())

    constructor(
        context: Context,
        attrs: AttributeSet
    ) : super(context, attrs) {
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
            .let { it as LayoutInflater }
            .inflate(R.layout.loading_wave_view, this, true)

        // Unlike the three-argument constructor, this one reads no attributes and always animates.
        animateDots(slowWaveConfig)
    }

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyle: Int
    ) : super(context, attrs, defStyle) {
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
            .let { it as LayoutInflater }
            .inflate(R.layout.loading_wave_view, this, true)

        var config: Config? = null

        context.obtainStyledAttributes(
            attrs,
            R.styleable.LoadingWaveView,
            defStyle,
            0
        )
        .run {
            // the animation style name; unknown or missing names leave the dots still
            when (getString(R.styleable.LoadingWaveView_waveAnimation)) {
                "slowWave" -> config = slowWaveConfig
                "fastWave" -> config = fastWaveConfig
                "ripple" -> config = rippleConfig
                "smoothHopper" -> config = smoothHopperConfig
                "soloHopper" -> config = soloHopperConfig
                "bouncyHopper" -> config = bouncyHopperConfig
            }
            recycle()
        }

        config?.let(::animateDots)
    }

    /**
     * The layout must contain all five dot ids: a missing one comes back null and fails the
     * non-null cast.
     */
    private fun animateDots(
        config: Config
    ) = arrayOf<ImageView>(
        findCachedView(ViewIds.dotOne) as ImageView,
        findCachedView(ViewIds.dotTwo) as ImageView,
        findCachedView(ViewIds.dotThree) as ImageView,
        findCachedView(ViewIds.dotFour) as ImageView,
        findCachedView(ViewIds.dotFive) as ImageView
    ).forEachIndexed { index, dot ->
        dot.y = config.distancePx
        ObjectAnimator.ofFloat(
            dot,
            "translationY",
            config.distancePx,
            -config.distancePx,
            config.distancePx
        ).apply {
            duration = config.singleDuration
            // Only the first run is staggered by index; every restart waits repeatDelay, which
            // keeps the offsets because all dots share the same period.
            startDelay = config.staggerDelay * index
            interpolator = config.interpolator
            animators.add(this)
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(
                    animation: Animator
                ) = Unit

                override fun onAnimationEnd(
                    animation: Animator
                ) {
                    // restart after the pause that completes the wave cycle
                    animation.startDelay = config.repeatDelay
                    animation.start()
                }

                override fun onAnimationCancel(
                    animation: Animator
                ) = Unit

                override fun onAnimationRepeat(
                    animation: Animator
                ) = Unit
            })
        }.start()
    }

    /**
     * Memoises findViewById per id; misses are not stored, so a later call tries the lookup again.
     */
    fun findCachedView(
        id: Int
    ): View? {
        var view = cached[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                cached[id] = view
            }
        }
        return view
    }

    data class Config(
        val singleDuration: Long,
        private val cycleDelay: Long,
        private val singleOverlap: Float,
        private val cycleOverlap: Float,
        private val distancePoints: Float,
        val interpolator: TimeInterpolator
    ) {
        /**
         * Gap between neighbouring dots' starts, the part of one bob not overlapped by the next:
         * 2000 × 0.25 = 500 ms for the slow wave.
         */
        val staggerDelay = (singleDuration * (1f - singleOverlap)).toLong()

        /**
         * A cycle overlap only counts when there is no cycle delay.
         */
        private val effectiveCycleOverlap = if (cycleDelay > 0) 0f else cycleOverlap

        /**
         * Pause from a dot's end to its restart, so its period is five staggers plus cycleDelay;
         * slow wave: 500 × 5 − 2000 + 0 = 500 ms, giving a 2500 ms period per dot.
         */
        private val cycleLength = (staggerDelay * 5) - singleDuration + cycleDelay

        /**
         * Cycle overlap shortens the pause by that fraction; all six configs here end with an
         * effective overlap of 0.
         */
        val repeatDelay = (cycleLength * (1 - effectiveCycleOverlap)).toLong()

        val distancePx = DeviceUtils.dpToPx(distancePoints)
    }

    var cached = mutableMapOf<Int, View>()

    /**
     * The dots' self-restarting animators: paused while the view is off the window, so they neither
     * run on nor keep the view and its context alive, and resumed when it is attached again.
     */
    private val animators = mutableListOf<Animator>()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animators.forEach { it.resume() }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animators.forEach { it.pause() }
    }
}
