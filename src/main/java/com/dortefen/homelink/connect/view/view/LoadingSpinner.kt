/*
 * Shows the loading_spinner image and keeps it turning about its centre, one full turn per second,
 * while it is visible; inflation and each visibility change start or stop the rotation.
 */
package com.dortefen.homelink.connect.view.view

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import androidx.appcompat.widget.AppCompatImageView
import com.dortefen.homelink.connect.R

class LoadingSpinner : AppCompatImageView {

    constructor(
        context: Context,
        attrs: AttributeSet
    ) : super(context, attrs)

    private fun startSpinning() {
        // Clearing first makes repeated VISIBLE calls restart a single animation rather than keep
        // an old one.
        clearAnimation()
        // Going from 360 to 0 degrees turns the image counter-clockwise.
        RotateAnimation(360f, 0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f).apply {
            interpolator = LinearInterpolator()
            duration = 1_000
            repeatCount = Animation.INFINITE
        }.let(::startAnimation)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        setImageResource(R.drawable.loading_spinner)
        if (visibility == VISIBLE) {
            startSpinning()
        }
    }

    override fun setVisibility(
        visibility: Int
    ) {
        super.setVisibility(visibility)
        if (visibility == VISIBLE) {
            startSpinning()
        } else {
            clearAnimation()
        }
    }
}
