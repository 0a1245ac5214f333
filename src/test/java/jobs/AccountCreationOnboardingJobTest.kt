/*
 * Puts a signed-in returning user into the state where account setup is still pending, starts the
 * app and follows the setup pager to its end. It checks that the screen holds against a back
 * press, that the pinpoint plugin recorded a "newAccount" event, and that the completed flag
 * survives a relaunch.
 */
package jobs

import androidx.viewpager.widget.ViewPager
import app.devices.AppPreferences
import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.analytics.pinpoint.AWSPinpointAnalyticsPlugin
import com.dortefen.homelink.connect.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A signed-in user who has not been through account setup gets its pager; its last page completes it. */
@RunWith(RobolectricTestRunner::class)
class AccountCreationOnboardingJobTest {
    /**
     * Runs before the class's Application is created, as App.servers requires.
     */
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun completesAccountSetup() {
        App.signedIn("kim@example.com")
        App.returning()
        // Must follow returning(), which sets this flag to true.
        AppPreferences.isAccountCreationCompleted = false
        App.start()
        assertEquals("onBoardingAccountCreationFragment", App.screen)
        assertTrue(AWSPinpointAnalyticsPlugin.records().any { (it.value as? AnalyticsEvent)?.name == "newAccount" })
        // Back must not leave setup while it is still unfinished.
        App.activity.onBackPressedDispatcher.onBackPressed()
        App.settle()
        assertEquals("onBoardingAccountCreationFragment", App.screen)

        val pager = App.find<ViewPager>(R.id.pager)
        (1..2).forEach { pager.currentItem = it; App.settle() }
        App.tap(R.id.accountCreationDoneButton)
        assertTrue(AppPreferences.isAccountCreationCompleted)
        assertEquals("mainScreenFragment", App.screen)
        // The stored flag keeps a new activity on the main screen.
        App.relaunch()
        assertEquals("mainScreenFragment", App.screen)
    }
}
