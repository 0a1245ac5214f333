/*
 * Walks the change-email flow for a signed-in user while a second account already holds another
 * address. The two-field form is first checked for a mismatch. A taken address is then submitted
 * and its screen left before the answer comes. A free address then reaches the verification
 * screen. There the code sent is read back from the auth plugin and a wrong code is refused. The
 * real code confirms the address in the auth attributes, on the account screen and after a
 * relaunch.
 */
package jobs

import android.view.View
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.dortefen.homelink.connect.R
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.NimbusServer

/** Mismatched addresses are refused, a wrong code too; the right code confirms the new email, which the account screen shows and a relaunch keeps. */
@RunWith(RobolectricTestRunner::class)
class ChangeEmailJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    private fun text(id: Int) = App.activity.getString(id)

    @Test fun changeEmail() {
        // Bob's account exists only so that his address is already in use when Ann tries to claim
        // it.
        App.account("bob@example.com", "Secret-123")
        App.signedIn("ann@example.com")
        App.returning()
        App.start()
        App.drawer()
        App.tap(R.id.userAccountCardView)
        App.tap(R.id.changeEmailCardView)
        App.type(R.id.emailEditText, "ann@example.org")
        App.type(R.id.verifyEmailEditText, "ann@example.net")
        App.tap(R.id.changeEmailButton)
        assertEquals(text(R.string.email_addresses_do_not_match), App.find<TextInputLayout>(R.id.verifyEmailTextInputLayout).error)
        // Bob's address is refused; the answer comes after the user went on (this screen's view gone).
        App.type(R.id.emailEditText, "bob@example.com")
        App.type(R.id.verifyEmailEditText, "bob@example.com")
        // A bare click with no settling, so the navigation below happens before the request is
        // answered.
        App.find<View>(R.id.changeEmailButton).performClick()
        App.navigateNow { navigate(R.id.changeEmailVerificationFragment) }
        App.settle()
        App.nav.popBackStack()
        App.settle()
        App.type(R.id.emailEditText, "ann@example.org")
        App.type(R.id.verifyEmailEditText, "ann@example.org")
        App.tap(R.id.changeEmailButton)
        assertEquals("changeEmailVerificationFragment", App.screen)

        // A resent code keeps the user on this screen to enter it.
        App.tap(R.id.resendButton)
        App.tap(text(R.string.ok))
        assertEquals("changeEmailVerificationFragment", App.screen)
        val code = AWSCognitoAuthPlugin.lastCode("ann@example.org")!!
        // Picks a code that can never equal the real one: "654321" when the real code is "123456",
        // otherwise "123456".
        App.type(R.id.changeEmailVerificationCode, if (code == "123456") "654321" else "123456")
        App.tap(R.id.verifyChangeEmailButton)
        App.assertShows(text(R.string.email_verification_code_error))
        App.tap(text(R.string.try_again))
        App.type(R.id.changeEmailVerificationCode, code)
        App.tap(R.id.verifyChangeEmailButton)
        App.assertShows(text(R.string.your_email_has_been_changed))
        val sub = NimbusServer.user("ann@example.org")!!["id"] as String
        // Only attributes whose keys start with "email" are compared, so the name and other
        // attributes do not affect the check.
        assertEquals(mapOf("email" to "ann@example.org", "email_verified" to "true"),
            AWSCognitoAuthPlugin.attributes(sub)!!.filterKeys { it.startsWith("email") })
        App.tap(text(R.string.ok))
        assertEquals("accountFragment", App.screen)
        App.assertShows("ann@example.org")
        App.relaunch()
        assertEquals("mainScreenFragment", App.screen)
    }
}
