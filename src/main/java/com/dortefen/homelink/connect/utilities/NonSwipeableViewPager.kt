/*
 * Turns a ViewPager into one the user cannot swipe: both touch hooks return false, so pages change
 * only through code, and children still get their touches. At construction, reflection replaces
 * the pager's internal scroller with one that animates every page change the pager starts with
 * deceleration over a fixed time.
 */
package com.dortefen.homelink.connect.utilities

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

class NonSwipeableViewPager @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet,
) : ViewPager(context, attrs) {

  init {
    replaceScroller()
  }

  override fun onInterceptTouchEvent(event: MotionEvent): Boolean = false

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent): Boolean = false

  private fun replaceScroller() {
    try {
      // ViewPager's private scroller field
      val mScroller = ViewPager::class.java.getDeclaredField("mScroller")
      mScroller.isAccessible = true
      val fixedScroller = FixedDurationScroller(context)
      mScroller.set(this, fixedScroller)
    } catch (e: Exception) {
      // If the field lookup or the assignment throws, the trace is printed and the pager keeps its
      // default scroller.
      e.printStackTrace()
    }
  }

  inner class FixedDurationScroller(context: Context) : Scroller(context, DecelerateInterpolator()) {
    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
      // The requested duration is dropped, so every scroll takes 350 ms, whatever distance it
      // covers.
      super.startScroll(startX, startY, dx, dy, 350)
    }
  }
}
