/*
 * Sets the user's newsletter choice on through the app's own API client, then opens preferences
 * from the drawer. It checks that the switch shows that choice and that leaving without a change
 * keeps it. A second visit opens the notification settings, toggles the switch and leaves, after
 * which the cloud record must read false.
 */
package jobs

import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.model.nimbus.request.UpdateUserRequest
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.NimbusServer

/** The notifications row opens the system settings; the switch shows the newsletter choice, saved on leaving when changed. */
@RunWith(RobolectricTestRunner::class)
class PreferencesJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun preferences() {
        App.signedIn("ann@example.com")
        App.returning()
        App.start()
        // execute() runs the call on this thread and returns its response, so the server already
        // holds true before the preferences screen loads.
        api.NimbusApiClient.api.updateUser(UpdateUserRequest(null, null, null, true)).execute()
        App.drawer(R.string.menu_preferences)
        assertEquals("optInPreferencesFragment", App.screen)
        assertTrue(App.find<SwitchMaterial>(R.id.newsletterSwitch).isChecked)
        App.activity.onBackPressed()
        App.settle()
        assertEquals("mainScreenFragment", App.screen)
        assertEquals(true, NimbusServer.user("ann@example.com")!!["opt_in_dortefen_emails"])

        App.drawer(R.string.menu_preferences)
        App.tap(R.id.notificationsConstraintLayout)
        // The string is the value of Settings.ACTION_APP_NOTIFICATION_SETTINGS.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(App.activity.application).nextStartedActivity.action)
        App.tap(R.id.newsletterSwitch)
        App.activity.onBackPressed()
        App.settle()
        assertEquals(false, NimbusServer.user("ann@example.com")!!["opt_in_dortefen_emails"])
        assertEquals("mainScreenFragment", App.screen)
    }
}
