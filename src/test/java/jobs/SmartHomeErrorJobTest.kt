/*
 * Checks how the smart-home screen chooses between its no-network page and its error page as
 * connectivity and the cloud change. Robolectric's shadow ConnectivityManager turns the default
 * network off and on. NimbusServer's unreachable and unavailable flags set how the cloud answers,
 * and the test flips both together so each page has a single cause.
 */
package jobs

import android.content.Context
import android.net.ConnectivityManager
import app.devices.AppPreferences
import com.dortefen.homelink.connect.R
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.NimbusServer

/** No network, then the network back while the cloud fails, then smart-home onboarding. */
@RunWith(RobolectricTestRunner::class)
class SmartHomeErrorJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun showsNoNetworkThenError() {
        App.signedIn("flo@example.com")
        App.returning()
        // Smart-home onboarding is marked done so the drawer entry goes to the smart-home screens
        // rather than the onboarding pager.
        AppPreferences.isSmartHomeCompleted = true
        App.start()
        val connectivity = App.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setDefaultNetworkActive(false)
        NimbusServer.unreachable = true
        App.drawer(R.string.menu_smart_home)
        assertEquals("smartHomeNoNetworkFragment", App.screen)

        // The network is back, but the cloud fails.
        NimbusServer.unreachable = false
        NimbusServer.unavailable = true
        shadowOf(connectivity).setDefaultNetworkActive(true)
        // Each registered network callback is handed the active network by hand, so the screen
        // learns the network is back.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        // The longer settle leaves time for the request against the failing cloud to end on the
        // error page.
        App.settle(3.0)
        assertEquals("smartHomeErrorFragment", App.screen)
        App.tap(R.id.learnMoreTextView)
        assertEquals("onBoardingSmartHomeFragment", App.screen)
    }
}
