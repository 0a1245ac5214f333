package jobs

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
import server.NimbusServer

/**
 * Job 34: a paired mirror's screen: its three buttons (one programmed), the Bluetooth card that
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
    }
}
