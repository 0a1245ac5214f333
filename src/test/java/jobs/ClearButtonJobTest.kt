/*
 * Programs button 1 on a bonded mirror before the app starts and opens its info screen through the
 * "programmed" label. It then clears the button through the confirmation dialog and checks both
 * the mirror's button state and the setup screen's labels.
 */
package jobs

import com.dortefen.homelink.connect.R
import host.Mirror
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A programmed button's info screen clears it on the mirror, after a confirmation. */
@RunWith(RobolectricTestRunner::class)
class ClearButtonJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    private fun count(text: Int) = App.texts().count { it == App.activity.getString(text) }

    @Test fun clearsOneButton() {
        Phone.setUp()
        val mirror = Mirror().install(bonded = true)
        mirror.learn(1)
        App.paired(mirror, "Garage")
        App.returning()
        App.start()
        App.tap("Garage")
        App.settle(2.0)
        App.tap(App.activity.getString(R.string.opener_programmed))
        assertEquals("inMirrorRFInfoFragment", App.screen)

        App.tap(R.id.clearProgrammingConstraintLayout)
        App.assertShows(App.activity.getString(R.string.rf_info_clear_programming_dialog_title))
        App.tap(R.id.primaryCardView)
        App.settle()
        assertFalse(mirror.buttons[1].programmed)
        assertEquals("inMirrorSetupFragment", App.screen)
        // With button 1 cleared, no label reads as programmed and the program label shows three
        // times, so the expected pair is 0 and 3.
        assertEquals(listOf(0, 3), listOf(count(R.string.opener_programmed), count(R.string.program_opener)))
    }
}
