package jobs

import app.homelink.HomelinkStatus.DoorStatus
import com.dortefen.homelink.connect.R
import host.Mirror
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Connected training of button B. The mirror verifies the press and learns the remote; a
 * door that does not move leads through results, learn (its help dialog stays open when the screen
 * turns), help and the D-mode choice (D-mode goes to button B); a door that moves reports success,
 * and Done reconnects and opens the mirror's setup.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectedTrainingJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    private fun testThreeTimes() = repeat(3) { App.tap(R.id.trainingConnectedTxTestButton); App.settle(5.0) }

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
        App.turn()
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
