package jobs

import com.amplifyframework.auth.AuthUserAttribute
import com.amplifyframework.auth.AuthUserAttributeKey
import com.amplifyframework.core.Amplify
import com.dortefen.homelink.connect.R
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 9: a verified user sees the main screen with their name; once their email is unverified, email verification. */
@RunWith(RobolectricTestRunner::class)
class MainScreenJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun routesByAccountState() {
        App.signedIn("ann@example.com", first = "Ann", last = "Lee")
        App.returning()
        App.start()
        assertEquals("mainScreenFragment", App.screen)
        App.drawer()
        App.assertShows("Ann Lee")

        // The email is changed elsewhere (e.g. on the web) and not yet confirmed.
        Amplify.Auth.updateUserAttribute(AuthUserAttribute(AuthUserAttributeKey.email(), "ann.new@example.com"), {}, { throw it })
        App.relaunch()
        assertEquals("changeEmailVerificationFragment", App.screen)
    }
}
