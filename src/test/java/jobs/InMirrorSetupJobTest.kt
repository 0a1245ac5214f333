package jobs

import android.Manifest
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.devices.AppPreferences
import com.dortefen.homelink.connect.R
import com.google.android.material.tabs.TabLayout
import host.Mirror
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.NimbusServer

/**
 * A paired mirror's screen: its three buttons (one programmed), the Bluetooth card that
 * disconnects and connects it, and the smart-home card naming the one linked platform (Google).
 */
@RunWith(RobolectricTestRunner::class)
class InMirrorSetupJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    private fun count(text: Int) = App.texts().count { it == App.activity.getString(text) }

    @Test fun showsButtonsConnectionAndPlatform() {
        Phone.setUp()
        val mirror = Mirror().install(bonded = true)
        mirror.learn(0)
        App.paired(mirror, "Garage")
        App.signedIn("max@example.com")
        App.returning()
        AppPreferences.isSmartHomeCompleted = true
        App.start()
        NimbusServer.linkPlatform("max@example.com", "Google")
        App.tap("Garage")
        App.settle(2.0)
        assertEquals("inMirrorSetupFragment", App.screen)
        assertEquals(3, App.find<TabLayout>(R.id.inMirrorSetupTabLayout).tabCount)
        assertEquals(listOf(1, 2), listOf(count(R.string.opener_programmed), count(R.string.program_opener)))
        App.assertShows(App.activity.getString(R.string.google_home))
        // Pulled to refresh, the screen fetches the platforms again and its spinner stops.
        NimbusServer.linkPlatform("max@example.com", "Alexa")
        val swipe = App.find<SwipeRefreshLayout>(R.id.swipeContainer)
        swipe.isRefreshing = true
        App.pullToRefresh(R.id.swipeContainer)
        App.settle()
        App.assertShows(App.activity.getString(R.string.multiple_platforms))
        assertFalse(swipe.isRefreshing)

        App.tap(R.id.bluetoothConnectedCardView)
        assertFalse(mirror.connected)
        App.assertShows(App.activity.getString(R.string.connect_to_mirror))
        assertEquals(3, count(R.string.connect_mirror_to_view))
        App.tap(R.id.bluetoothConnectedCardView)
        App.settle()
        assertTrue(mirror.connected)
        App.assertShows(App.activity.getString(R.string.connected_no_dot))

        App.tap(R.id.smarthomePlatformCardView)
        assertEquals("smartHomeFragment", App.screen)

        // The connect permission taken back, the system recreates the app: back on this screen, which can't
        // list the buttons now, its info item and leaving it still work.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        App.turn()
        App.activity.onBackPressedDispatcher.onBackPressed()
        App.settle(2.0)
        assertEquals("inMirrorSetupFragment", App.screen)
        App.tap(App.activity.getString(R.string.info))
        assertEquals("inMirrorDeviceInfoFragment", App.screen)
    }
}
