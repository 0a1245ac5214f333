/*
 * Reaches the sign-up form from the drawer with AppPreferences.isOnScreenCompleted set before
 * launch. All six fields are filled in one pass, with a password pair that differs only in its
 * last character. Focus is then moved to bring the validation. Once the error shows and save is
 * disabled, the pair is matched, and saving leads to email verification with a code issued for the
 * address.
 */
package jobs

import android.view.View
import app.devices.AppPreferences
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.dortefen.homelink.connect.R
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The drawer's sign-up card opens the one-page form; mismatched passwords keep it shut. */
@RunWith(RobolectricTestRunner::class)
class CreateAccountJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun createAccount() {
        App.returning()
        AppPreferences.isOnScreenCompleted = true
        App.start()
        App.touchMode()
        App.drawer()
        App.tap(R.id.signUpCardView)
        assertEquals("createAccountFragment", App.screen)
        mapOf(R.id.firstNameEditText to "Ann", R.id.lastNameEditText to "Lee", R.id.emailEditText to "ann@example.com",
            R.id.verifyEmailEditText to "ann@example.com", R.id.newPasswordEditText to "Passw0rd!",
            R.id.verifyNewPasswordEditText to "Passw0rd?").forEach { (id, text) -> App.type(id, text) }
        // Focus goes into the verify field and then away from it; the error is checked only after
        // this, so it comes from the focus change rather than the typing.
        App.find<View>(R.id.verifyNewPasswordEditText).requestFocus()
        App.find<View>(R.id.newPasswordEditText).requestFocus()
        App.settle()
        assertEquals(App.activity.getString(R.string.passwords_dont_match),
            App.find<TextInputLayout>(R.id.verifyNewPasswordTextInputLayout).error?.toString())
        assertFalse(App.find<View>(R.id.saveButton).isEnabled)
        App.type(R.id.verifyNewPasswordEditText, "Passw0rd!")
        App.tap(R.id.saveButton)
        assertEquals("emailVerificationFragment2", App.screen)
        assertNotNull(AWSCognitoAuthPlugin.lastCode("ann@example.com"))
    }
}
