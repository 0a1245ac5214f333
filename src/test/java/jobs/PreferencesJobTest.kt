package jobs

import com.dortefen.homelink.connect.R
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.NimbusServer

/** Job 30: the notifications row opens the system settings; the newsletter choice is saved on leaving. */
@RunWith(RobolectricTestRunner::class)
class PreferencesJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun preferences() {
        App.signedIn("ann@example.com")
        App.returning()
        App.start()
        App.drawer(R.string.menu_preferences)
        assertEquals("optInPreferencesFragment", App.screen)
        App.tap(R.id.notificationsConstraintLayout)
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(App.activity.application).nextStartedActivity.action)
        App.tap(R.id.newsletterSwitch)
        App.activity.onBackPressed()
        App.settle()
        assertEquals(true, NimbusServer.user("ann@example.com")!!["opt_in_dortefen_emails"])
        assertEquals("mainScreenFragment", App.screen)
    }
}
