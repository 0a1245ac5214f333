package jobs

import app.devices.AppPreferences
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.auth.cognito.CognitoTokens
import com.amplifyframework.core.Amplify
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The session's tokens, through the main screen's user-details fetch: the cloud rejects a stale token, the app gets
 * a fresh one and retries; when no fresh one can be had, the app is signed out.
 */
@RunWith(RobolectricTestRunner::class)
class SessionJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun retriesWithAFreshTokenOrSignsOut() {
        App.signedIn("di@example.com", first = "Di", last = "Ray")
        App.returning()
        // The landing was seen: while the stale token is swapped, the main screen doesn't leave for it.
        AppPreferences.isOnScreenCompleted = true
        val sub = CognitoTokens.verify(AppPreferences.accessToken!!)!!["sub"] as String
        val stale = CognitoTokens.issue(sub, "di@example.com", "di@example.com", "Di", "Ray", true, -60)
        AppPreferences.accessToken = stale
        App.start()
        App.drawer()
        App.assertShows("Di Ray")
        assertNotNull(CognitoTokens.verify(AppPreferences.accessToken!!))

        // The sign-in session has ended too: the refresh fails.
        Amplify.Auth.signOut({}, {})
        AWSCognitoAuthPlugin.awaitIdle()
        AppPreferences.accessToken = stale
        AppPreferences.isOnScreenCompleted = false
        App.relaunch()
        assertNull(AppPreferences.accessToken)
        assertEquals("onBoardingFragment", App.screen)
    }
}
