/*
 * Drives sign-in end to end through the app's screens, against the servers that App.servers sets
 * up once before the class runs. The single test seeds two cloud accounts: ann with a password,
 * and bob, who is signed up but never confirmed. It then walks from the first screen to sign-in
 * and tries a malformed address, a wrong password, the unconfirmed user and finally a good login.
 * After each attempt it checks the screen name, the error text or the launched intent. All steps
 * share one activity and one back stack, so each check starts from where the previous step left
 * the app.
 */
package jobs

import androidx.navigation.NavController
import com.amplifyframework.auth.AuthUserAttribute
import com.amplifyframework.auth.AuthUserAttributeKey
import com.amplifyframework.auth.options.AuthSignUpOptions
import com.amplifyframework.core.Amplify
import com.dortefen.homelink.connect.R
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.NimbusServer

/** Sign in from the update screen; a bad address, a wrong password and an unconfirmed user first. */
@RunWith(RobolectricTestRunner::class)
class SignInJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    /**
     * Fills both fields and taps log-in, then settles so the next assertion sees whatever the tap
     * led to.
     */
    private fun signIn(email: String, password: String) {
        App.type(R.id.userIdEditText, email)
        App.type(R.id.passwordEditText, password)
        App.tap(R.id.logInButton)
        App.settle()
    }

    @Test
    fun signIn() {
        App.account("ann@example.com", "Passw0rd!")
        App.androidId()
        // Bob is only signed up, never confirmed, which is what later sends his sign-in to the
        // code-entry screen; the error callback rethrows so a failed sign-up fails the test at
        // once.
        Amplify.Auth.signUp("bob@example.com", "Passw0rd!", AuthSignUpOptions.builder()
            .userAttributes(listOf(AuthUserAttribute(AuthUserAttributeKey.email(), "bob@example.com"))).build(), {}, { throw it })
        App.start()
        App.tap("Accept")
        App.tap(R.id.alreadyCreatedButton)
        assertEquals("signInFragment", App.screen)

        // The address has no domain suffix, so the input layout should carry the invalid-address
        // error.
        signIn("ann@example", "Passw0rd!")
        assertEquals(App.activity.getString(R.string.not_a_valid_email_address), App.find<TextInputLayout>(R.id.userIdTextInputLayout).error)

        // A wrong password brings up the forgot-password dialog; closing it returns to the form
        // for the next attempt.
        signIn("ann@example.com", "Wrong-passw0rd")
        App.assertShows(App.activity.getString(R.string.layout_forgot_password_title))
        App.tap(R.id.forgot_password_closeButton)

        // An unconfirmed user is sent to enter the code; back there, the page offers sign-in again.
        signIn("bob@example.com", "Passw0rd!")
        assertEquals("emailVerificationFragment2", App.screen)
        App.assertShows("bob@example.com")
        // Back from the code-entry screen lands on a page whose sign-in button returns to the
        // form.
        App.activity.onBackPressedDispatcher.onBackPressed()
        App.settle()
        App.tap(R.id.signInButton)
        assertEquals("signInFragment", App.screen)

        signIn("ann@example.com", "Passw0rd!")
        App.assertShows(App.activity.getString(R.string.you_are_now_signed_in))
        // After the good login, the cloud holds a user record for ann.
        assertNotNull(NimbusServer.user("ann@example.com"))
        App.tap(App.activity.getString(R.string.ok))
        // nextStartedActivity pops the most recently started intent, and its deep-link id array
        // names the graph that was opened.
        val deepLink = shadowOf(App.activity.application).nextStartedActivity.getIntArrayExtra(NavController.KEY_DEEP_LINK_IDS)
        // The main graph opened at its start destination, the main screen.
        assertEquals(listOf(R.id.main_screen_activity_nav_graph), deepLink!!.toList())

        // The forgot-password dialog's "Create an Account" opens the account steps once: back leaves them.
        signIn("ann@example.com", "Wrong-passw0rd")
        App.tap(R.id.createAccountButton)
        assertEquals("createAccountNameFragment", App.screen)
        // A null previous entry means nothing sits below the first account step on the back stack.
        assertNull(App.nav.previousBackStackEntry)
    }
}
