/*
 * Stores a bonded mirror only in the legacy preference format, a JSON map from address to name. It
 * then starts the app as a returning user and opens the mirror from the main screen. The check is
 * that the setup screen received a BLE_MODULE argument carrying that same address.
 */
package jobs

import app.devices.AppPreferences
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.model.app.BluetoothDeviceItem
import com.dortefen.homelink.connect.model.app.LegacyAssociatedDeviceItem
import com.google.gson.Gson
import host.Mirror
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A mirror an older version of the app stored (address → advertised name) is listed on the main screen and opens its setup. */
@RunWith(RobolectricTestRunner::class)
class LegacyMirrorJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun listsTheMigratedMirror() {
        Phone.setUp()
        val mirror = Mirror(name = "HomeLink 510E").install(bonded = true)
        // Only the legacy JSON holds the mirror here, with no App.paired call, so the main screen
        // can list it only by reading this old format.
        AppPreferences.inMirrorDeviceAddresses = Gson().toJson(LegacyAssociatedDeviceItem(mapOf(mirror.address to mirror.name)))
        App.returning()
        App.start()
        App.tap(App.activity.getString(R.string.homelink_mirror))
        App.settle(2.0)
        assertEquals("inMirrorSetupFragment", App.screen)
        assertEquals(mirror.address, App.nav.currentBackStackEntry!!.arguments!!.getParcelable<BluetoothDeviceItem>("BLE_MODULE")!!.deviceAddress)
    }
}
