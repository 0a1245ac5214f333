/*
 * Creates an account, accepts the terms and signs in with a wrong password to reach the reset
 * offer, then resets through the verification screen. signIn and setPassword fill in and submit
 * each form. setPassword always enters the same new password twice, so only the code differs
 * between the failing and the succeeding attempt. Codes come from the sign-in plugin's lastCode,
 * which is read again after the resend to show that a new code was issued.
 */
package jobs

import android.widget.TextView
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.dortefen.homelink.connect.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A wrong password offers a reset; a wrong code fails, the right one sets the new password. */
@RunWith(RobolectricTestRunner::class)
class ResetPasswordJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    private fun text(id: Int) = App.activity.getString(id)

    private fun signIn(password: String) {
        App.type(R.id.userIdEditText, "ann@example.com")
        App.type(R.id.passwordEditText, password)
        App.tap(R.id.logInButton)
    }

    private fun setPassword(code: String) {
        App.type(R.id.passwordResetVerificationCode, code)
        App.type(R.id.newPasswordResetEditText, "N3w-password")
        App.type(R.id.verifyNewPasswordEditText, "N3w-password")
        App.tap(R.id.resetPasswordButton)
    }

    @Test
    fun resetPassword() {
        App.account("ann@example.com", "Passw0rd!")
        App.androidId()
        App.start()
        App.tap("Accept")
        App.tap(R.id.alreadyCreatedButton)
        signIn("Forgotten1!")
        // The same button id is tapped on the sign-in screen, the reset screen and the
        // verification screen, so each tap acts on whichever screen is current.
        App.tap(R.id.resetPasswordButton)
        assertEquals("resetPasswordFragment", App.screen)
        App.tap(R.id.resetPasswordButton)
        assertEquals("resetPasswordVerificationFragment", App.screen)

        // Requirement row 2 is the upper- and lower-case row, whatever the length.
        App.type(R.id.newPasswordResetEditText, "Ab")
        assertEquals(App.activity.getColor(R.color.success_color), App.find<TextView>(R.id.passwordRequirement2).currentTextColor)

        // Resend sends a new reset code (the account is confirmed: a sign-up code can't be sent).
        val first = AWSCognitoAuthPlugin.lastCode("ann@example.com")
        App.tap(R.id.resendButton)
        App.assertShows(App.activity.getString(R.string.weve_sent_a_verification_email, "ann@example.com"))
        App.tap(text(R.string.ok))
        val code = AWSCognitoAuthPlugin.lastCode("ann@example.com")!!
        assertNotEquals(first, code)
        // Chooses 654321 when the issued code is 123456 and 123456 otherwise, so this attempt
        // always fails.
        setPassword(if (code == "123456") "654321" else "123456")
        App.assertShows(text(R.string.your_password_has_not_been_reset))
        App.tap(text(R.string.retry))
        setPassword(code)
        App.assertShows(text(R.string.your_password_has_been_reset))
        App.tap(text(R.string.ok))
        assertEquals("signInFragment", App.screen)
        // Signing in with the new password shows that the reset took effect.
        signIn("N3w-password")
        App.assertShows(text(R.string.you_are_now_signed_in))
    }
}
