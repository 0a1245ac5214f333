package jobs

import android.widget.CompoundButton
import android.widget.TextView
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.HomeLinkConnectApp
import events.WriteCharacteristicEvent
import host.Mirror
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.greenrobot.eventbus.Subscribe
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import resources.DeviceUtils

/**
 * A mirror's info screen shows what the app stored of it; its compass diagnostics read the
 * mirror's display, heading and zone and write display and zone; "remove" forgets the mirror.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceInfoJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    private fun text(id: Int) = App.find<TextView>(id).text.toString()

    class Writes { var count = 0; @Subscribe fun onEvent(e: WriteCharacteristicEvent) { count++ } }

    @Test fun showsDiagnosesAndRemovesTheMirror() {
        Phone.setUp()
        val mirror = Mirror().install(bonded = true)
        App.paired(mirror, "Garage")
        App.returning()
        App.start()
        App.tap("Garage")
        App.settle(2.0)
        App.tap(App.activity.getString(R.string.info))
        assertEquals("inMirrorDeviceInfoFragment", App.screen)
        listOf("Garage", mirror.model, mirror.serialNumber, mirror.firmware, mirror.address).forEach(App::assertShows)

        val writes = Writes().also { HomeLinkConnectApp.instance.bluetoothEventBus.register(it) }
        App.tap(R.id.inMirrorDeviceInfoCompassDiagnosticsButton)
        assertEquals("compassDiagnosticsFragment", App.screen)
        App.settle()
        assertEquals(listOf("E", "8"), listOf(text(R.id.compassHeadingTextView), text(R.id.compassZoneTextView)))
        // Reading the display state (on, persistent) moved the switches but wrote nothing back.
        assertTrue(App.find<CompoundButton>(R.id.compassDisplayStatePersistenceOnOffSwitch).isChecked)
        assertEquals(0, writes.count)
        App.find<CompoundButton>(R.id.compassDisplayOnOffSwitch).performClick()
        App.settle()
        assertFalse(mirror.displayOn)
        App.type(R.id.compassZoneTextInputEditText, "5")
        App.tap(R.id.compassZoneWriteCardView)
        assertEquals(5, mirror.zone)
        assertEquals("5", text(R.id.compassZoneTextView))

        App.activity.onBackPressedDispatcher.onBackPressed()
        App.settle()
        App.tap(R.id.inMirrorDeviceInfoRemoveMirrorButton)
        App.tap(R.id.primaryCardView)
        // The phone keeps the bond: the app offers the system settings; the user declines.
        App.tap(R.id.secondaryCardView)
        // Back on the main screen, which shows a signed-out user without mirrors the landing pages.
        assertEquals("onBoardingFragment", App.screen)
        assertFalse(mirror.connected)
        assertTrue(DeviceUtils.loadAssociatedDevices()!!.associatedDevices.isEmpty())
    }
}
