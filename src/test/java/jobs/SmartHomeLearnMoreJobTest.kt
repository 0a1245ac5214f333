/*
 * Follows the smart-home card on the signed-out main screen to its learn-more page, then checks
 * both ways onward: create an account, and, after back, sign in. isOnScreenCompleted is set so the
 * main screen shows instead of the landing onboarding.
 */
package jobs

import app.devices.AppPreferences
import com.dortefen.homelink.connect.R
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signed out, the smart-home card explains one-touch smart home and offers an account or sign-in. */
@RunWith(RobolectricTestRunner::class)
class SmartHomeLearnMoreJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun offersAccountOrSignIn() {
        App.returning()
        AppPreferences.isOnScreenCompleted = true
        App.start()
        App.tap(R.id.mainScreenSmartHomeCardView)
        assertEquals("onBoardingOneTouchSmartHomeLearnMoreFragment", App.screen)
        App.tap(R.id.onboardingOneTouchFrontCreateAccountButton)
        assertEquals("createAccountFragment", App.screen)

        App.activity.onBackPressedDispatcher.onBackPressed()
        App.settle()
        // Back from account creation returns to the learn-more page, so that page pushed the
        // create-account screen on top of itself instead of replacing itself.
        assertEquals("onBoardingOneTouchSmartHomeLearnMoreFragment", App.screen)
        App.tap(R.id.signInTextView)
        assertEquals("signInFragment", App.screen)
    }
}
