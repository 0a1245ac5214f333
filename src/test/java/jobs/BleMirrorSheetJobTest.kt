/*
 * A signed-in user with no mirror taps "Program" on the main screen and answers the Bluetooth
 * mirror question both ways. No leads to manual training; back on the main screen, the info link
 * shows its text, the secondary card returns to the question, and the primary card leads to mirror
 * pairing.
 */
package jobs

import android.view.View
import com.dortefen.homelink.connect.R
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** With no mirror, "Program" asks whether there is a Bluetooth mirror: No leads to manual training, the info's "Set up" to pairing. */
@RunWith(RobolectricTestRunner::class)
class BleMirrorSheetJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun answersTheMirrorQuestion() {
        Phone.setUp()
        App.signedIn("lou@example.com")
        App.returning()
        App.start()
        App.tap(R.id.mainScreenProgramCardView)
        App.tap(R.id.trainingDoYouHaveBleMirrorNoButton)
        assertEquals("trainingLandingFragment", App.screen)

        // Goes back from training to the main screen so the question can be asked again.
        App.activity.onBackPressedDispatcher.onBackPressed()
        App.settle()
        App.tap(R.id.mainScreenProgramCardView)
        App.tap(R.id.trainingDoYouHaveBleMirrorOpenDialogTextView)
        App.assertShows(App.activity.getString(R.string.if_you_see_this_runic))
        // The secondary card closes the info text without leaving the question.
        App.tap(R.id.secondaryCardView)
        // find throws unless the question's Yes button is showing again.
        App.find<View>(R.id.trainingDoYouHaveBleMirrorYesButton)
        App.tap(R.id.trainingDoYouHaveBleMirrorOpenDialogTextView)
        // The info's primary card leads straight to pairing.
        App.tap(R.id.primaryCardView)
        assertEquals("inMirrorAddNewMirrorFragment", App.screen)
    }
}
