package jobs

import androidx.viewpager.widget.ViewPager
import com.dortefen.homelink.connect.R
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 14: the landing cards flip to their backs, whose links open the site and whose buttons lead on. */
@RunWith(RobolectricTestRunner::class)
class OnboardingLandingJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    private fun opened(): String? = shadowOf(App.activity.application).nextStartedActivity?.dataString

    @Test fun flipsCardsAndLeaves() {
        App.returning()
        App.start()
        assertEquals("onBoardingFragment", App.screen)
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
