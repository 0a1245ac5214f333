package jobs

import android.os.Bundle
import androidx.test.platform.app.InstrumentationRegistry
import app.homelink.HomelinkStatus.DoorStatus
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.view.activity.MainScreenNavHostActivity
import host.Mirror
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Job 43: connected training of button B. The mirror verifies the press and learns the remote; a
 * door that does not move leads through results, learn (its help dialog stays open when the screen
 * turns), help and the D-mode choice (D-mode goes to button B); a door that moves reports success,
 * and Done reconnects and opens the mirror's setup.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectedTrainingJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    private fun testThreeTimes() = repeat(3) { App.tap(R.id.trainingConnectedTxTestButton); App.settle(5.0) }

    /** The screen turns: the activity is saved and destroyed, and made again from its saved state. */
    private fun turn() {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        val state = Bundle()
        instrumentation.callActivityOnPause(App.activity)
        instrumentation.callActivityOnStop(App.activity)
        instrumentation.callActivityOnSaveInstanceState(App.activity, state)
        instrumentation.callActivityOnDestroy(App.activity)
        App.activity = Robolectric.buildActivity(MainScreenNavHostActivity::class.java, App.activity.intent).setup(state).get()
        App.settle()
    }

    @Test fun trainsButtonB() {
        Phone.setUp()
        val mirror = Mirror(model = "2160-01").install(bonded = true)
        App.paired(mirror, "Hall")
        App.returning()
        App.start()
        App.tap(R.id.mainScreenProgramCardView)
        App.tap("Hall")
        App.tap(R.id.trainingPrepOkButton)
        assertTrue(mirror.connectedProgramming)
        mirror.press(1)
        App.settle(3.0)
        assertEquals("bleTrainingRemoteFragment", App.screen)
        assertTrue(mirror.remote(rollingCode = true))
        App.settle(3.0)
        App.tap(R.id.trainingGarageOkGarageIsStoppedButton)
        testThreeTimes()
        App.tap(R.id.trainingConnectedTxTestResultsNoButton)
        assertEquals("bleTrainingGarageLearnFragment", App.screen)
        App.tap(R.id.trainingConnectedLearnButtonLinkTextView)
        turn()
        assertEquals("bleTrainingGarageLearnFragment", App.screen)
        App.tap(R.id.trainingLearnButtonModalOkButtonCardView)
        App.tap(R.id.trainingConnectedLearnButtonOkButton)
        testThreeTimes()
        App.tap(R.id.trainingConnectedTxTestResultsNoButton)
        assertEquals("bleTrainingHelpFragment", App.screen)

        // No screen leads to the D-mode choice: it is opened as the graph's destination.
        App.nav.navigate(R.id.bleTrainingDModeFragment, App.nav.currentBackStackEntry!!.arguments)
        App.settle()
        App.tap(R.id.bleTrainingDModeDirectDriveCardView)
        assertEquals(listOf(false, true, false), mirror.buttons.map { it.dMode })
        App.tap(R.id.trainingConnectedLearnButtonOkButton)
        mirror.door(1, DoorStatus.OPENING)
        App.settle(8.0)
        assertEquals("bleTrainingSuccessFragment", App.screen)
        App.tap(R.id.trainingConnectedSuccessCompleteProgrammingButton)
        App.settle(3.0)
        App.follow()
        assertEquals("inMirrorSetupFragment", App.screen)
        assertFalse(mirror.connectedProgramming)
        assertTrue(mirror.buttons[1].programmed)
    }
}
