/*
 * Opens the smart-home screen for a user the cloud reports as linked to Google, then follows its
 * cards. The Google card shows its connected text and its guide; the Alexa card shows its app link
 * and its linking guide. Links that leave the app are checked through the intents Robolectric
 * records as started, read one at a time by opened().
 */
package jobs

import android.content.Intent
import app.devices.AppPreferences
import com.dortefen.homelink.connect.R
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.NimbusServer

/** The linked platforms the cloud reports, the guides and the links out. */
@RunWith(RobolectricTestRunner::class)
class SmartHomeJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    /**
     * Pops the next intent the application started, so each call must follow the tap that started
     * it; if nothing was started, it gives null.
     */
    private fun opened(): Intent = shadowOf(App.activity.application).nextStartedActivity

    @Test fun showsLinkedPlatforms() {
        App.signedIn("eve@example.com")
        App.returning()
        AppPreferences.isSmartHomeCompleted = true
        App.start()
        // The link is added before the drawer opens smart home, so the screen's view of the cloud
        // includes Google.
        NimbusServer.linkPlatform("eve@example.com", "Google")
        App.drawer(R.string.menu_smart_home)
        assertEquals("smartHomeFragment", App.screen)
        App.assertShows(App.activity.getString(R.string.verify_connection))
        App.tap(R.id.googleHomeFixedCardView)
        App.assertShows(App.activity.getString(R.string.connected_to_google_home))
        App.tap(R.id.googleHomeGuideCardView)
        assertEquals("smartHomeGoogleGuideFragment", App.screen)
        App.activity.onBackPressedDispatcher.onBackPressed()
        App.settle()
        App.tap(R.id.alexaHomeFixedCardView)
        App.assertShows(App.activity.getString(R.string.complete_in_alexa_home_app))
        App.tap(R.id.alexaHomeAppCardView)
        // The Alexa app, or its store page where it is not installed.
        assertEquals("com.amazon.dee.app", opened().let { it.component?.packageName ?: it.data!!.getQueryParameter("id") })
        App.tap(R.id.alexaHomeGuideCardView)
        App.tap(R.id.homeLinkAlexaLinkingGuide)
        assertEquals("https://support.garage.example/app-faq", opened().dataString)
    }
}
