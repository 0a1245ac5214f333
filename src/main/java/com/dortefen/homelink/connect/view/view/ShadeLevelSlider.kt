/*
 * Provides a vertical shade control with a level from 0 to 100: a ViewGroup with a background
 * drawable hosts one inner view that fills it inside the padding. The inner view paints white from
 * the top down to fillTop and a grey handle just above that edge, clipped to a rounded rectangle.
 * Setting the level computes fillTop, while touches set fillTop from the finger and compute the
 * level back. Level 100 puts the edge at the top inset and 0 at the bottom, and both paths report
 * through the listener the outer view forwards.
 */
package com.dortefen.homelink.connect.view.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.dortefen.homelink.connect.R
import kotlin.math.roundToInt
import listeners.ShadeLevelChangedListener
import resources.ColorHelper
import resources.IconHelper

class ShadeLevelSlider @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    // static
    companion object {
        /**
         * Density comes from the system resources, not this view's context, and is fixed once for
         * the class.
         */
        private val cornerRadius = 42 * Resources.getSystem().displayMetrics.density
    }

    // view
    override fun onSizeChanged(
        w: Int,
        h: Int,
        oldw: Int,
        oldh: Int
    ) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Removing and re-adding keeps exactly one child, and levelView gets its bounds only here
        // because onLayout does nothing.
        removeAllViews()

        levelView.layout(
            paddingLeft,
            paddingTop,
            width - paddingRight,
            height - paddingBottom
        )
        addView(this.levelView)
    }

    /**
     * Takes the spec sizes as given, whatever their mode, and never measures the child.
     */
    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) = setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec))

    override fun onLayout(
        changed: Boolean,
        l: Int,
        t: Int,
        r: Int,
        b: Int
    ) = Unit

    init {
        background = IconHelper.getDrawable(R.drawable.shade_background_drawable)
    }

    /**
     * These forward to levelView, which is initialised after the init block above, so that block
     * must not use them.
     */
    var shadeLevel: Int
        get() = levelView.shadeLevel
        set(value) = levelView.run { shadeLevel = value }

    var shadeLevelChangedListener: ShadeLevelChangedListener?
        get() = levelView.shadeLevelChangedListener
        set(value) = levelView.run { shadeLevelChangedListener = value }

    private val levelView = ShadeLevelView(context)

    inner class ShadeLevelView(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : View(context, attrs, defStyleAttr) {

        // Paint used to fill the progress area with the white color
        private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ColorHelper.getColor(R.color.white)
        }

        private lateinit var outlineClipRect: RectF
        private var fillTop = 0f

        private var currentLevel = 0
        var shadeLevelChangedListener: ShadeLevelChangedListener? = null
        private var topInset = 0f

        private val handleDrawable = ShapeDrawable(RoundRectShape(floatArrayOf(15f, 15f, 15f, 15f, 15f, 15f, 15f, 15f), null, null))

        // Path used to clip the view for rounded corners
        private val clipPath = Path()

        override fun onDraw(
            canvas: Canvas
        ) = with(canvas) {
            super.onDraw(this)
            clipPath(clipPath)
            drawRoundRect(
                0f,
                0f,
                this@ShadeLevelView.width.toFloat(),
                fillTop,
                8f,
                8f,
                fillPaint
            )

            // The handle is 150 px wide about the centre and 20 px tall, centred half an inset
            // above fillTop: width 400, fillTop 385 and topInset 40 give x 125..275, y 355..375.
            handleDrawable.setBounds((this@ShadeLevelView.width / 2) - 75, (fillTop - 10 - topInset / 2).toInt(), (this@ShadeLevelView.width / 2) + 75, (fillTop -  topInset / 2 + 10).toInt())
            handleDrawable.paint.color = ColorHelper.getColor(R.color.gray_30)
            handleDrawable.draw(this)
        }

        override fun onSizeChanged(
            w: Int,
            h: Int,
            oldw: Int,
            oldh: Int
        ) {
            super.onSizeChanged(w, h, oldw, oldh)
            // Reserves 8% of the height at the top, where fillTop stops at level 100.
            topInset = height * .08f

            outlineClipRect = RectF(
                0f,
                0f,
                w.toFloat(),
                h.toFloat()
            )

            // The rect must exist before the path is rebuilt, and fillTop is recomputed from the
            // kept level because it depends on the new height.
            updateOutlinePath()
            updateFillPosition(shadeLevel)
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(
            event: MotionEvent
        ): Boolean {
            val y = event.y
            // Points outside the view are ignored, not clamped, so dragging past an edge keeps the
            // last level; returning true for every event keeps the whole gesture here.
            if (y in 0f..height.toFloat()) {
                fillTop = clampY(y)
                updateLevelFromY(fillTop)
            }
            return true
        }

        private fun clampLevel(
            level: Int
        ) = minOf(
            maxOf(
                level,
                0
            ),
            100
        )

        private fun clampY(
            y: Float
        ) = minOf(
            maxOf(
                y,
                topInset
            ),
            height.toFloat()
        )

        private fun updateFillPosition(
            level: Int
        ) {
            // Inverts the level: 100 gives 0 and puts fillTop at topInset, 0 gives 100 and puts it
            // at the full height.
            val clampedLevel = minOf(
                maxOf(
                    100 - level,
                    0
                ),
                100
            )

            val percentage = clampedLevel.toFloat()
            val height = height.toFloat()
            val pxPerPercent = (height - topInset) / 100f

            // With height 500 and topInset 40, pxPerPercent is 4.6, so level 25 gives fillTop 75 ×
            // 4.6 + 40 = 385.
            fillTop = (percentage * pxPerPercent) + topInset
            invalidate()
        }

        // With height 500 and topInset 40, y 271 lies 231 px into a 460 px track, about 50.2%, so
        // the level becomes 100 − 50 = 50. The listener fires on each call, even when the level is
        // unchanged.
        private fun updateLevelFromY(
            y: Float
        ) {
            val clampedY = minOf(
                maxOf(
                    y,
                    topInset
                ),
                height.toFloat()
            )

            val height = height.toFloat()

            val offset = clampedY - topInset

            val trackHeight = height - topInset

            val percentPerPx = 100f / trackHeight

            currentLevel = clampLevel(100 - offset.times(percentPerPx).roundToInt())
            shadeLevelChangedListener?.onLevelChanged(currentLevel)
            invalidate()
        }

        private fun updateOutlinePath() {
            clipPath.reset()
            clipPath.addRoundRect(
                outlineClipRect,
                cornerRadius,
                cornerRadius,
                Path.Direction.CW
            )
            clipPath.close()
        }

        // Setting the level also calls the listener, so changes made from code are reported like
        // touches.
        var shadeLevel: Int
            get() = currentLevel
            set(level) {
                currentLevel = minOf(
                    maxOf(
                        level,
                        0
                    ),
                    100
                )
                updateFillPosition(currentLevel)
                shadeLevelChangedListener?.onLevelChanged(currentLevel)
            }
    }
}
