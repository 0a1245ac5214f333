/*
 * Checks what follows a phone reboot. A bonded mirror is paired under a name before the boot
 * broadcast is sent, so there is a mirror to reconnect. After settling, the test takes the running
 * service's instance and checks its foreground notification id, the mirror's link and the app's
 * connection status.
 */
package jobs

import android.content.Intent
import app.devices.HomeLinkState
import app.devices.NotificationHelper
import com.dortefen.homelink.connect.ble.BluetoothLeService
import host.Mirror
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Once the phone has booted, the BLE service runs in the foreground and reconnects the last mirror. */
@RunWith(RobolectricTestRunner::class)
class BootJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun bootStartsService() {
        Phone.setUp()
        val mirror = Mirror().install(bonded = true)
        App.paired(mirror, "Hall")
        // Only the broadcast is sent here and nothing is started by hand, so both the service and
        // the reconnection must follow from it.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        App.settle(3.0)
        // A null instance means the service never started; throwing here gives that message
        // instead of a null failure further down.
        val service = BluetoothLeService.getInstance() ?: throw AssertionError("The service is not running")
        assertEquals(NotificationHelper.NotificationId.HOMELINK_MIRROR_CONNECTION_NOTIFICATION_ID.value,
            shadowOf(service).lastForegroundNotificationId)
        assertTrue(mirror.connected)
        assertEquals(HomeLinkState.ConnectionStatus.Connected, HomeLinkState.connectionStatus)
    }
}
