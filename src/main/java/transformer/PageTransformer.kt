package transformer

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs
import kotlin.math.min

/**
 * Page transformer of the app's pagers, which show the neighbouring pages at their edges
 * (negative page margin, children not clipped): the current page is shown at full size, and a
 * page shrinks and fades as it moves one page away from the centre.
 */
class PageTransformer : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        // position is 0 for the centred page, -1 / 1 one whole page to the left / right.
        val distance = min(abs(position), 1f)
        val scale = 1f - (1f - MIN_SCALE) * distance
        page.scaleX = scale
        page.scaleY = scale
        page.alpha = 1f - (1f - MIN_ALPHA) * distance
    }

    companion object {
        private const val MIN_SCALE = 0.85f
        private const val MIN_ALPHA = 0.5f
    }
}
