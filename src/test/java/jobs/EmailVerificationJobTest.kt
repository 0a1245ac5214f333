/*
 * Signs up in steps, then types a code that differs from the one the sign-in plugin last issued
 * and expects the error. It retries with the issued code and checks both the opt-in screen and the
 * user record the cloud server holds.
 */
package jobs

import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.dortefen.homelink.connect.R
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.NimbusServer

/** A wrong sign-up code is refused; the right one confirms, signs in and opens the opt-in. */
@RunWith(RobolectricTestRunner::class)
class EmailVerificationJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun verify() {
        App.signUpInSteps("ann@example.com", "Passw0rd!", "Ann", "Lee")
        val code = AWSCognitoAuthPlugin.lastCode("ann@example.com")!!
        // Chooses 654321 when the issued code is 123456 and 123456 otherwise, so this first
        // attempt always fails.
        App.type(R.id.emailVerificationCode, if (code == "123456") "654321" else "123456")
        App.tap(R.id.verifyButton)
        App.assertShows(App.activity.getString(R.string.email_verification_code_error))
        App.tap(App.activity.getString(R.string.try_again))
        App.type(R.id.emailVerificationCode, code)
        App.tap(R.id.verifyButton)
        assertEquals("createAccountOptInPreferencesFragment", App.screen)
        val user = NimbusServer.user("ann@example.com")!!
        assertEquals(listOf("Ann", true), listOf(user["given_name"], user["is_verified"]))
    }
}
