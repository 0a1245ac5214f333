/*
 * A signed-in returning user taps the main screen's add button, picks the mirror card in the
 * device chooser and lands on mirror pairing. The "safety first" text confirms the pairing
 * screen's content.
 */
package jobs

import com.dortefen.homelink.connect.R
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A signed-in user adds a device from the main screen: the chooser leads to mirror pairing. */
@RunWith(RobolectricTestRunner::class)
class AddDeviceJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun choosesTheMirror() {
        Phone.setUp()
        App.signedIn("kim@example.com")
        App.returning()
        App.start()
        App.tap(R.id.mainScreenAddNewDeviceFAB)
        assertEquals("addNewDeviceFragment", App.screen)
        App.tap(R.id.addNewDeviceInMirrorCardView)
        assertEquals("inMirrorAddNewMirrorFragment", App.screen)
        App.assertShows(App.activity.getString(R.string.safety_first))
    }
}
