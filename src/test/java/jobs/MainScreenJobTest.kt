package jobs

import android.os.Looper
import app.devices.AppPreferences
import com.amplifyframework.auth.AuthUserAttribute
import com.amplifyframework.auth.AuthUserAttributeKey
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.core.Amplify
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.view.activity.MainScreenNavHostActivity
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A verified user sees the main screen with their name; once their email is unverified, email verification. */
@RunWith(RobolectricTestRunner::class)
class MainScreenJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun routesByAccountState() {
        App.signedIn("ann@example.com", first = "Ann", last = "Lee")
        App.returning()
        // The app's stored session is gone while the sign-in service still holds one: the main screen
        // asks the service, which is slow, and the user opens Support before it answers.
        AppPreferences.accessToken = null
        AppPreferences.refreshToken = null
        val crashes = CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        val service = CountDownLatch(1)
        Amplify.Auth.fetchUserAttributes({ service.await() }, { service.await() })
        App.activity = Robolectric.buildActivity(MainScreenNavHostActivity::class.java).setup().get()
        App.nav.navigate(R.id.action_mainScreenFragment_to_supportFragment)
        shadowOf(Looper.getMainLooper()).idle()
        service.countDown()
        AWSCognitoAuthPlugin.awaitIdle()
        App.activity.onBackPressedDispatcher.onBackPressed()
        App.settle()
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(emptyList<Throwable>(), crashes)
        assertEquals("mainScreenFragment", App.screen)
        App.drawer()
        App.assertShows("Ann Lee")

        // The email is changed elsewhere (e.g. on the web) and not yet confirmed.
        Amplify.Auth.updateUserAttribute(AuthUserAttribute(AuthUserAttributeKey.email(), "ann.new@example.com"), {}, { throw it })
        App.relaunch()
        assertEquals("changeEmailVerificationFragment", App.screen)
    }
}
