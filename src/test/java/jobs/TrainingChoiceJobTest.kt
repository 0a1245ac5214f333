/*
 * Walks the connected-or-manual training choice with two mirrors paired in the app. Hall is
 * created with install(bonded = true); attic has only an address and a serial number. After a
 * pause and resume, the test takes hall out of range and back, checking that the connected label
 * goes and returns, then opens each card in turn. All steps share one activity and back stack, so
 * each back() or choice() returns to the choice screen before the next card is tapped.
 */
package jobs

import android.app.Activity
import androidx.test.platform.app.InstrumentationRegistry
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.model.app.BluetoothDeviceItem
import host.Mirror
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The training choice lists the user's mirrors. The connected one opens connected
 * training; the manual card the manual steps; "add" the pairing screen; a mirror not connected its setup.
 * Paused and resumed over the list, the screen still shows a mirror going away and coming back.
 */
@RunWith(RobolectricTestRunner::class)
class TrainingChoiceJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    private fun choice() {
        App.tap(R.id.mainScreenProgramCardView)
        assertEquals("connectedVsManualTrainingSelectionFragment", App.screen)
    }

    /**
     * Calls Activity.onBackPressed directly, with its deprecation warning suppressed, then
     * settles.
     */
    private fun back() {
        @Suppress("DEPRECATION")
        App.activity.onBackPressed()
        App.settle()
    }

    /** The screen goes off and on: the activity pauses and resumes, its views stay. */
    private fun pauseAndResume() {
        // Pause goes through Instrumentation; resume calls Activity's non-public performResume by
        // reflection, passing a boolean false and the reason string "screen on".
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(App.activity)
        ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, App.activity, "performResume",
            ClassParameter.from(Boolean::class.javaPrimitiveType, false), ClassParameter.from(String::class.java, "screen on"))
        App.settle()
    }

    @Test fun choosesTraining() {
        Phone.setUp()
        val hall = Mirror().install(bonded = true)
        val attic = Mirror(address = "C4:7D:46:3A:51:2F", serialNumber = "HL2160A0077")
        App.paired(attic, "Attic")
        App.paired(hall, "Hall")
        App.returning()
        App.start()
        choice()
        App.assertShows("Attic")
        val connected = App.activity.getString(R.string.connected)
        // Hall is bonded and in range, so its row carries the connected label.
        assertTrue(connected in App.texts())
        pauseAndResume()
        hall.inRange = false
        // Two seconds give the list time to drop hall's connected label; bringing hall back is
        // given three.
        App.settle(2.0)
        assertFalse(connected in App.texts())
        hall.inRange = true
        App.settle(3.0)
        assertTrue(connected in App.texts())
        App.tap("Hall")
        assertEquals("bleTrainingPrepFragment", App.screen)
        // Opening connected training sets hall's connectedProgramming, and going back clears it.
        assertTrue(hall.connectedProgramming)
        back()
        assertEquals("connectedVsManualTrainingSelectionFragment", App.screen)
        assertFalse(hall.connectedProgramming)
        App.tap(R.id.trainingConnectedVsLegacyLegacyInstructionsCardView)
        assertEquals("trainingLandingFragment", App.screen)
        back()
        App.tap(R.id.trainingConnectedVsLegacyAddNewDeviceCardView)
        App.follow()
        assertEquals("inMirrorAddNewMirrorFragment", App.screen)
        back()
        choice()
        App.tap("Attic")
        App.follow()
        assertEquals("inMirrorSetupFragment", App.screen)
        // The setup screen receives the chosen mirror as the BLE_MODULE Parcelable argument, and
        // its address must be attic's, not hall's.
        assertEquals(attic.address, App.nav.currentBackStackEntry!!.arguments!!.getParcelable<BluetoothDeviceItem>("BLE_MODULE")!!.deviceAddress)
    }
}
