/*
 * Starts the app signed out with Bluetooth off and a simulated mirror installed, then pairs
 * through the app's screens. Pressing the mirror's button confirms pairing on the mirror side, and
 * the device is then named. The test checks the main screen lists the new name and that the one
 * stored association matches the mirror's address, serial number and model.
 */
package jobs

import android.view.View
import com.dortefen.homelink.connect.R
import host.Mirror
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import resources.DeviceUtils

/** A signed-out user with Bluetooth off adds a mirror: turns Bluetooth on, pairs, confirms on the mirror, names it. */
@RunWith(RobolectricTestRunner::class)
class AddMirrorJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun pairsAndNamesAMirror() {
        Phone.setUp(bluetoothOn = false)
        val mirror = Mirror().install()
        // No signedIn call: the user stays signed out.
        App.returning()
        App.start()
        App.tap(R.id.onboardingGetStartedFrontStartProgrammingButton)
        App.tap(R.id.trainingDoYouHaveBleMirrorYesButton)
        assertEquals("inMirrorAddNewMirrorFragment", App.screen)
        App.tap(R.id.primaryCardView)
        App.assertShows(App.activity.getString(R.string.turn_on_bluetooth_to_use))
        // The same primary card is tapped a second time, now on the Bluetooth prompt.
        App.tap(R.id.primaryCardView)

        // A 4 s hold of button 0; the following settle of 6 s outlasts it.
        mirror.press(0, holdMillis = 4000)
        App.settle(6.0)
        // find throws unless the press-again prompt is showing.
        App.find<View>(R.id.pressAgainToVerifyConstraintLayout)
        mirror.press(0)
        App.settle()
        App.assertShows(App.activity.getString(R.string.you_can_now_program_this))
        App.tap(R.id.secondaryCardView)
        App.type(R.id.deviceNameEditText, "Hall")
        App.tap(R.id.saveNameButton)
        // Saving the name starts a new activity, which follow opens in place of the current one.
        App.follow()

        assertEquals("mainScreenFragment", App.screen)
        App.assertShows("Hall")
        // single() fails unless exactly one association was stored.
        val stored = DeviceUtils.loadAssociatedDevices()!!.associatedDevices.single()
        assertEquals(listOf(mirror.address, mirror.serialNumber, mirror.model), listOf(stored.macAddress, stored.serialNumber, stored.deviceModel))
    }
}
