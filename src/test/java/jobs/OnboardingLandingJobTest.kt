/*
 * Opens onboarding as a returning user and recreates the activity to act as a turn of the phone.
 * It then counts views by id to check that each pager page came back with exactly one front card.
 * Next it flips the first and third cards through their link text views, checks the URLs their
 * back links open and checks the screens their buttons lead to. count walks the whole decor view
 * hierarchy, and opened uses up the next recorded intent.
 */
package jobs

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.view.activity.MainScreenNavHostActivity
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The landing cards flip to their backs, whose links open the site and whose buttons lead on. */
@RunWith(RobolectricTestRunner::class)
class OnboardingLandingJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    /**
     * Null when no activity was started, so a tap that opens nothing fails the equality check
     * rather than throwing.
     */
    private fun opened(): String? = shadowOf(App.activity.application).nextStartedActivity?.dataString

    /** How many views with this id the screen holds. */
    private fun count(id: Int, view: View = App.activity.window.decorView): Int = (if (view.id == id) 1 else 0) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).sumOf { count(id, group.getChildAt(it)) } } ?: 0)

    @Test fun flipsCardsAndLeaves() {
        App.returning()
        val launched = Robolectric.buildActivity(MainScreenNavHostActivity::class.java).setup()
        App.activity = launched.get()
        App.settle()
        assertEquals("onBoardingFragment", App.screen)
        // The phone is turned: each page comes back with one front card.
        App.activity = launched.recreate().get()
        App.settle()
        assertEquals("onBoardingFragment", App.screen)
        assertEquals(listOf(1, 1, 1), listOf(R.id.onboardingGetStartedFrontCardView,
            R.id.onboardingConnectedExperienceFrontCardView, R.id.onboardingOneTouchFrontCardView).map { count(it) })
        App.tap(R.id.onboardingGetStartedFrontLearnMoreLinkTextView)
        App.tap(R.id.onboardingGetStartedBackLearnMoreTextView)
        assertEquals(App.activity.getString(R.string.https_homelink_com_home_welcome), opened())
        App.tap(R.id.onboardingGetStartedBackStartProgrammingButton)
        App.tap(R.id.trainingDoYouHaveBleMirrorNoButton)
        assertEquals("trainingLandingFragment", App.screen)

        App.activity.onBackPressedDispatcher.onBackPressed()
        App.settle()
        assertEquals("onBoardingFragment", App.screen)
        App.find<ViewPager>(R.id.pager).currentItem = 2
        App.settle()
        App.tap(R.id.onboardingOneTouchFrontLinkTextView)
        App.tap(R.id.homelinkConnectLearnMoreTextView)
        assertEquals(App.activity.getString(R.string.connect_homelink_url), opened())
        App.tap(R.id.onboardingOneTouchBackCreateAccountButton)
        assertEquals("createAccountNameFragment", App.screen)
    }
}
