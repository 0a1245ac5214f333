package jobs

import com.dortefen.homelink.connect.R
import host.Mirror
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.NimbusServer

/** A signed-in user's new mirror becomes a cloud device with three buttons, and the name given to it reaches the cloud. */
@RunWith(RobolectricTestRunner::class)
class CloudSyncJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun syncsTheMirrorAndItsName() {
        Phone.setUp()
        val mirror = Mirror().install()
        App.signedIn("sam@example.com")
        App.returning()
        App.start()
        App.tap(R.id.mainScreenAddNewDeviceFAB)
        App.tap(R.id.addNewDeviceInMirrorCardView)
        App.tap(R.id.primaryCardView)
        mirror.press(0, holdMillis = 4000)
        App.settle(6.0)
        mirror.press(0)
        App.settle()
        App.assertShows(App.activity.getString(R.string.you_can_now_program_this))
        App.tap(R.id.primaryCardView)
        App.settle()
        val device = NimbusServer.devicesOf("sam@example.com").single()
        assertEquals(listOf(mirror.serialNumber, mirror.model), listOf(device["serial_number"], device["model_number"]))
        assertEquals(listOf(0, 1, 2), NimbusServer.buttonsOf(device["id"] as String).map { it["index"] })

        App.type(R.id.deviceNameEditText, "Hall")
        App.tap(R.id.saveNameButton)
        App.follow() // the new mirror's screens
        App.relaunch() // the main screen syncs again
        assertEquals("mainScreenFragment", App.screen)
        assertEquals(listOf(device["id"] to "Hall"), NimbusServer.devicesOf("sam@example.com").map { it["id"] to it["name"] })

        // A second mirror whose buttons the cloud fails to add is made again, with its buttons, at the next sync.
        App.paired(Mirror(address = "C4:7D:46:3A:51:2F", serialNumber = "HL2160A0077").install(bonded = true), "Shed")
        NimbusServer.refuseButtons = true
        App.relaunch()
        NimbusServer.refuseButtons = false
        App.relaunch()
        val shed = NimbusServer.devicesOf("sam@example.com").single { it["name"] == "Shed" }
        assertEquals(listOf(0, 1, 2), NimbusServer.buttonsOf(shed["id"] as String).map { it["index"] })
    }
}
