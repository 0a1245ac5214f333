/*
 * Signs in with a known name, opens the account card from the drawer and checks the card's text.
 * It then signs out through the confirmation and the acknowledgement that follows, expecting
 * AuthManager to report signed out and the app to return to onboarding.
 */
package jobs

import app.devices.AuthManager
import com.dortefen.homelink.connect.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The drawer's account card shows the cloud's name and email; signing out there says so and leaves. */
@RunWith(RobolectricTestRunner::class)
class AccountOverviewJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun overview() {
        App.signedIn("ann@example.com", first = "Ann", last = "Lee")
        App.returning()
        App.start()
        // Without an item the drawer is only opened.
        App.drawer()
        App.tap(R.id.userAccountCardView)
        assertEquals("accountFragment", App.screen)
        App.assertShows("Ann Lee")
        App.assertShows("ann@example.com")
        App.tap(R.id.signOutCardView)
        // Tapping by text searches the newest window first, so this hits the confirmation's
        // button.
        App.tap(App.activity.getString(R.string.yes_sign_out))
        assertFalse(AuthManager.isSignedIn())
        App.tap(App.activity.getString(R.string.ok))
        assertEquals("onBoardingFragment", App.screen)
    }
}
