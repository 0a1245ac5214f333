/*
 * Sets up the phone through Phone.setUp with the Bluetooth scan and connect permissions, heads
 * into adding a BLE mirror, and refuses the permission prompt. The test expects onboarding to show
 * again and no BluetoothLeService instance to exist, so refusing must leave the pairing screen
 * before the service starts.
 */
package jobs

import android.Manifest
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.ble.BluetoothLeService
import host.Mirror
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Adding a mirror, refused: without the Bluetooth permissions pairing asks for them; refused, it leaves the pairing screen. */
@RunWith(RobolectricTestRunner::class)
class PairingRefusedJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun leavesPairingWhenRefused() {
        Phone.setUp(true, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        Mirror().install()
        App.returning()
        App.start()
        App.tap(R.id.onboardingGetStartedFrontStartProgrammingButton)
        App.tap(R.id.trainingDoYouHaveBleMirrorYesButton)
        App.tap(R.id.primaryCardView)

        // grant = false answers the pending permission request with a refusal; settling lets the
        // app react to it before the screen is checked.
        Phone.answerPermissions(App.activity, grant = false)
        App.settle()
        assertEquals("onBoardingFragment", App.screen)
        assertNull(BluetoothLeService.getInstance())
    }
}
