/*
 * Builds a three-page pager in a plain Robolectric activity, checks that its first page is
 * actually drawn, then sends a leftward drag and checks that neither the page nor the listener
 * changed, and finally sets the page in code and checks both did. The `selected` list is shared by
 * both halves, so the drag must come first: only then does an empty list prove the gesture
 * selected nothing.
 */
package com.dortefen.homelink.connect.utilities

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The pager refuses swipes: a swipe leaves the page, setCurrentItem changes it and tells the listener. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NonSwipeableViewPagerTest {
    @Test fun onlyCodeChangesThePage() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val pager = NonSwipeableViewPager(activity, Robolectric.buildAttributeSet().build())
        // Each page is one blue view, and instantiateItem returns the view itself as the page key,
        // which is why isViewFromObject compares by identity.
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = 3
            override fun isViewFromObject(view: View, page: Any) = view === page
            override fun instantiateItem(container: ViewGroup, position: Int): Any =
                View(activity).apply { setBackgroundColor(Color.BLUE) }.also(container::addView)
            override fun destroyItem(container: ViewGroup, position: Int, page: Any) = container.removeView(page as View)
        }
        val selected = mutableListOf<Int>()
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) { selected += position }
        })
        // The 400 x 400 size fixes the geometry that the drawing check and the touch coordinates
        // below rely on.
        activity.setContentView(pager, ViewGroup.LayoutParams(400, 400))
        // Runs the layout pass, which is what makes the pager instantiate and add page 0.
        shadowOf(Looper.getMainLooper()).idle()
        val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        pager.draw(Canvas(bitmap))
        // NATIVE graphics mode gives real pixels, so a blue centre proves page 0 was both added
        // and drawn.
        assertEquals(Color.BLUE, bitmap.getPixel(200, 200))

        val down = SystemClock.uptimeMillis()
        // Four events 20 ms apart at y 200 drag from x 380 to x 20, 360 px of a 400 px width: a
        // swipe toward the next page.
        listOf(MotionEvent.ACTION_DOWN to 380f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 20f, MotionEvent.ACTION_UP to 20f)
            .forEachIndexed { i, (action, x) -> pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 20L * i, action, x, 200f, 0)) }
        // A second of looper time lets any settling scroll finish before the page is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0, pager.currentItem)
        assertEquals(emptyList<Int>(), selected)

        // Jumps straight from 0 to 2, so the listener hears only 2 and never 1.
        pager.currentItem = 2
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(2, pager.currentItem)
        assertEquals(listOf(2), selected)
    }
}
