/*
 * Runs the three-page sign-up from a fresh start, past the terms screen, with one refused input on
 * each page before the right one. The refused inputs are a name with digits, a blank last name, a
 * mismatched email pair and a mismatched password pair. After the first account reaches email
 * verification, the test goes back for a second address. It leaves the flow before the sign-up
 * answers and checks that the code is still issued and the name page stays shown.
 */
package jobs

import android.view.View
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.dortefen.homelink.connect.R
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Name, email, password in steps, each refusing one mistake; the account is made and its code sent. */
@RunWith(RobolectricTestRunner::class)
class CreateAccountStepsJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    /**
     * Gives null when the layout shows no error, so comparing it with the expected text fails
     * cleanly instead of throwing.
     */
    private fun error(layout: Int) = App.find<TextInputLayout>(layout).error?.toString()

    @Test fun createAccount() {
        App.start()
        App.tap(R.id.dortefenTermsAndPolicyAcceptButton)
        App.tap(R.id.createAccountButton)
        assertEquals("createAccountNameFragment", App.screen)
        // "R2D2" is refused as it is typed, with no button press; the blank last name below shows
        // its error only after the button.
        App.type(R.id.firstNameEditText, "R2D2")
        assertEquals(App.activity.getString(R.string.invalid_name), error(R.id.firstNameTextInputLayout))
        App.type(R.id.firstNameEditText, "Ann")
        App.type(R.id.lastNameEditText, "  ")
        App.tap(R.id.newAccountNameButton)
        assertEquals(App.activity.getString(R.string.enter_name), error(R.id.lastNameTextInputLayout))
        App.type(R.id.lastNameEditText, "Lee")
        App.tap(R.id.newAccountNameButton)

        App.type(R.id.emailEditText, "ann@example.com")
        App.type(R.id.verifyEmailEditText, "anne@example.com")
        App.tap(R.id.newAccountEmailButton)
        assertEquals(App.activity.getString(R.string.email_addresses_do_not_match), error(R.id.verifyEmailTextInputLayout))
        App.type(R.id.verifyEmailEditText, "ann@example.com")
        App.tap(R.id.newAccountEmailButton)

        App.type(R.id.passwordEditText, "Passw0rd!")
        App.type(R.id.verifyPasswordEditText, "Passw0rd?")
        App.tap(R.id.newAccountPasswordButton)
        assertEquals(App.activity.getString(R.string.passwords_dont_match_please_reenter), error(R.id.verifyPasswordTextInputLayout))
        App.type(R.id.verifyPasswordEditText, "Passw0rd!")
        App.tap(R.id.newAccountPasswordButton)

        assertEquals("emailVerificationFragment2", App.screen)
        App.assertShows("ann@example.com")
        assertNotNull(AWSCognitoAuthPlugin.lastCode("ann@example.com"))

        // Another account; the user has gone on to a new name page before the sign-up's answer comes.
        App.nav.popBackStack(R.id.createAccountEmailFragment, false)
        App.settle()
        App.type(R.id.emailEditText, "lee@example.com")
        App.type(R.id.verifyEmailEditText, "lee@example.com")
        App.tap(R.id.newAccountEmailButton)
        listOf(R.id.passwordEditText, R.id.verifyPasswordEditText).forEach { App.type(it, "Passw0rd!") }
        // A bare click followed at once by navigation, so the name page opens while the sign-up
        // request is still pending.
        App.find<View>(R.id.newAccountPasswordButton).performClick()
        App.navigateNow { navigate(R.id.createAccountNameFragment) }
        App.settle()
        assertEquals("createAccountNameFragment", App.screen)
        assertNotNull(AWSCognitoAuthPlugin.lastCode("lee@example.com"))
    }
}
