package jobs

import android.view.View
import androidx.navigation.NavController
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.dortefen.homelink.connect.R
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.NimbusServer

/** The new account's newsletter choice is saved on the cloud, then the main screen opens. */
@RunWith(RobolectricTestRunner::class)
class OptInJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun optIn() {
        App.signUpInSteps("ann@example.com", "Passw0rd!")
        App.type(R.id.emailVerificationCode, AWSCognitoAuthPlugin.lastCode("ann@example.com")!!)
        App.tap(R.id.verifyButton)
        // The cloud is down; its answer comes after the user went on (this screen's view gone).
        NimbusServer.unavailable = true
        App.find<View>(R.id.optInPreferencesDoneButton).performClick()
        App.navigateNow { navigate(R.id.createAccountEmailFragment) }
        App.settle()
        App.tap(App.activity.getString(R.string.cancel))
        NimbusServer.unavailable = false
        App.nav.popBackStack()
        App.settle()
        App.tap(R.id.optInPreferencesEmailsCheckBox)
        App.tap(R.id.optInPreferencesDoneButton)
        assertEquals(true, NimbusServer.user("ann@example.com")!!["opt_in_dortefen_emails"])
        val deepLink = shadowOf(App.activity.application).nextStartedActivity.getIntArrayExtra(NavController.KEY_DEEP_LINK_IDS)
        // The main graph opened at its start destination, the main screen.
        assertEquals(listOf(R.id.main_screen_activity_nav_graph), deepLink!!.toList())
    }
}
