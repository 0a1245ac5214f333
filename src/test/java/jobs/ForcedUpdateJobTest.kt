/*
 * Raises the server's minimum version so the compatibility check at startup starts the update
 * dialog activity. The test builds that activity from the captured intent and checks that its
 * dialog can't be dismissed. It then calls the checker directly twice: once against an empty 404
 * reply, and once with the minimum lowered to 0. It expects the deprecated flag to be cleared.
 */
package jobs

import android.content.Intent
import app.devices.AppPreferences
import app.devices.CompatibilityChecker
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.view.activity.CompatibilityModalDialogActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.NimbusServer

/** On a version the cloud deprecates, the app starts the forced-update dialog. */
@RunWith(RobolectricTestRunner::class)
class ForcedUpdateJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun startsTheUpdateDialog() {
        // Set before start, so the first check at launch already sees it.
        NimbusServer.minimumVersion = "3.1"
        App.start()
        val intent: Intent = shadowOf(App.activity.application).nextStartedActivity
        assertEquals(CompatibilityModalDialogActivity::class.java.name, intent.component!!.className)
        // Robolectric only records the started intent and launches nothing, so the dialog activity
        // is built by hand from that intent.
        val modal = Robolectric.buildActivity(CompatibilityModalDialogActivity::class.java, intent).setup().get()
        App.settle()
        val dialog = modal.supportFragmentManager.findFragmentByTag("COMPATIBILITY_MODAL_DIALOG_TAG") as androidx.fragment.app.DialogFragment
        assertFalse(dialog.isCancelable)
        App.assertShows(modal.getString(R.string.app_must_be_updated_title))

        // A check the cloud answers with a 404 and no body fails; the next check asks again.
        NimbusServer.emptyReply = 404
        CompatibilityChecker.checkCompatibility()
        App.settle()
        // Both are reset before the second check, so that check gets a normal reply with a minimum
        // of 0.
        NimbusServer.emptyReply = null
        NimbusServer.minimumVersion = "0"
        CompatibilityChecker.checkCompatibility()
        App.settle()
        assertFalse(AppPreferences.isDeprecated)
    }
}
