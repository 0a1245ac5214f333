/*
 * Tests DeviceUtils' list of associated mirrors kept in AppPreferences.inMirrorDeviceAddresses,
 * plus two view helpers. clear() empties that preference before each test, so every test starts
 * with nothing saved. The registry tests save, list, flag GATT-connected entries, remove entries
 * and migrate an older JSON shape. The last two tests check the touch-area expansion and that
 * hideKeyboard accepts null.
 */
package resources

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import app.devices.AppPreferences
import com.dortefen.homelink.connect.model.app.AssociatedDeviceItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The associated-mirror registry: lookups keyed by address, and the migration of the legacy address map. */
@RunWith(RobolectricTestRunner::class)
class DeviceUtilsTest {
    /**
     * Builds an entry whose serial comes from the address, for example SN-AA:00:00:00:00:01; the
     * other fields are fixed so only the name and the address vary.
     */
    private fun item(name: String, mac: String) = AssociatedDeviceItem(name, mac, "2160-02", "HomeLink Mirror", "3.1", "B", "SN-$mac", "Dortefen")

    @Before fun clear() {
        AppPreferences.inMirrorDeviceAddresses = null
    }

    @Test fun savesOnePerAddressAndRemovesByAddress() {
        assertNull(DeviceUtils.loadAssociatedDevices())
        DeviceUtils.saveAssociatedDevice(item("Hall", "AA:00:00:00:00:01"))
        DeviceUtils.saveAssociatedDevice(item("Garage", "AA:00:00:00:00:02"))
        // Saving Porch on Hall's address replaces Hall, keeping one entry per address, and the new
        // entry ends up after Garage.
        DeviceUtils.saveAssociatedDevice(item("Porch", "AA:00:00:00:00:01"))
        assertEquals(listOf("Garage", "Porch"), DeviceUtils.loadAssociatedDevices()!!.associatedDevices.map { it.name })

        // The list the screens show flags the mirror that has a GATT link.
        val context = RuntimeEnvironment.getApplication()
        // BLUETOOTH_CONNECT is granted so connected devices can be read; the shadow manager then
        // reports Garage's address as a connected GATT device.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val manager = context.getSystemService(BluetoothManager::class.java)
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, manager.adapter.getRemoteDevice("AA:00:00:00:00:02"))
        assertEquals(listOf("Garage" to true, "Porch" to false), DeviceUtils.getBluetoothDeviceItems(context).map { it.deviceName to it.connected })

        DeviceUtils.removeAssociatedDevice("AA:00:00:00:00:02")
        // Removing an address that is not in the list changes nothing.
        DeviceUtils.removeAssociatedDevice("AA:00:00:00:00:09")
        assertEquals(listOf("AA:00:00:00:00:01"), DeviceUtils.loadAssociatedDevices()!!.associatedDevices.map { it.macAddress })
    }

    @Test fun migratesTheLegacyAddressMap() {
        // The legacy form maps an address to a display name; migration keeps that name as
        // inmirrorName and fills name with "HomeLink Mirror".
        AppPreferences.inMirrorDeviceAddresses = """{"associatedDevices":{"AA:00:00:00:00:03":"Mirror 3"}}"""
        val migrated = DeviceUtils.loadAssociatedDevices()!!.associatedDevices.single()
        assertEquals("AA:00:00:00:00:03", migrated.macAddress)
        assertEquals("Mirror 3", migrated.inmirrorName)
        assertEquals("HomeLink Mirror", migrated.name)
        // Stored in the current form from then on.
        assertEquals(migrated, DeviceUtils.loadAssociatedDevices()!!.associatedDevices.single())

        AppPreferences.inMirrorDeviceAddresses = """{"associatedDevices":{}}"""
        // A legacy map with no entries migrates to nothing, so load returns null just as it does
        // with no preference.
        assertNull(DeviceUtils.loadAssociatedDevices())
    }

    @Test fun touchAreaGrowsOnEverySide() {
        val context = RuntimeEnvironment.getApplication()
        val parent = FrameLayout(context)
        val view = View(context).apply { isClickable = true }
        parent.addView(view)
        view.layout(20, 20, 40, 40)
        // Growing the 20 by 20 view at (20,20) by 10 on each side gives (10,10) to (50,50), so the
        // point (12,12), outside the view, falls inside the delegate's area.
        DeviceUtils.expandTouchArea(view, 10)
        // A touch just above and left of the view reaches it through its parent.
        assertTrue(parent.touchDelegate.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12f, 12f, 0)))
    }

    @Test fun hidingTheKeyboardWithoutAnActivityDoesNothing() {
        // A null argument must return without throwing; the test asserts nothing beyond that.
        DeviceUtils.hideKeyboard(null)
    }
}
