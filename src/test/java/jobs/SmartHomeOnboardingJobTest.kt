/*
 * With isSmartHomeCompleted left unset, opening smart home shows its onboarding pager. Back does
 * not leave the pager, and the done button on the last page sets the flag and moves on to the
 * smart-home screen.
 */
package jobs

import androidx.viewpager.widget.ViewPager
import app.devices.AppPreferences
import com.dortefen.homelink.connect.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Smart home opened for the first time shows its onboarding pager; the last page completes it. */
@RunWith(RobolectricTestRunner::class)
class SmartHomeOnboardingJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun completesSmartHomeOnboarding() {
        App.signedIn("max@example.com")
        App.returning()
        App.start()
        App.drawer(R.string.menu_smart_home)
        assertEquals("onBoardingSmartHomeFragment", App.screen)
        App.activity.onBackPressedDispatcher.onBackPressed()
        App.settle()
        // Still on the pager after back: the onboarding has to be finished to get past it.
        assertEquals("onBoardingSmartHomeFragment", App.screen)

        // Pages 1 and 2 are shown in turn, settling after each, so the last page's done button is
        // on screen to tap.
        val pager = App.find<ViewPager>(R.id.pager)
        (1..2).forEach { pager.currentItem = it; App.settle() }
        App.tap(R.id.smartHomeDoneButton)
        assertTrue(AppPreferences.isSmartHomeCompleted)
        assertEquals("smartHomeFragment", App.screen)
    }
}
