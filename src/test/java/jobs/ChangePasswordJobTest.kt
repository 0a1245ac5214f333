package jobs

import android.view.View
import com.amplifyframework.core.Amplify
import com.dortefen.homelink.connect.R
import com.google.android.material.textfield.TextInputLayout
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Mismatched new passwords are refused; a matching one replaces the old in the sign-in service. */
@RunWith(RobolectricTestRunner::class)
class ChangePasswordJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    /** Types into a field as a user does: it takes the focus first. */
    private fun fill(id: Int, text: String) {
        App.find<View>(id).requestFocus()
        App.type(id, text)
        App.settle()
    }

    @Test fun changePassword() {
        App.signedIn("ann@example.com", "Secret-123")
        App.returning()
        App.start()
        App.touchMode()
        App.drawer()
        App.tap(R.id.userAccountCardView)
        App.tap(R.id.changePasswordCardView)
        // Back at once after focusing a new-password field: its scroll comes after the screen is gone.
        App.find<View>(R.id.newPasswordEditText).requestFocus()
        App.nav.navigateUp()
        App.settle()
        App.tap(R.id.changePasswordCardView)
        fill(R.id.oldPasswordEditText, "Secret-123")
        fill(R.id.newPasswordEditText, "N3w-secret")
        fill(R.id.verifyNewPasswordEditText, "N3w-secrets")
        App.tap(R.id.changePasswordButton)
        assertEquals(App.activity.getString(R.string.passwords_dont_match_please_reenter),
            App.find<TextInputLayout>(R.id.verifyNewPasswordTextInputLayout).error)
        App.type(R.id.verifyNewPasswordEditText, "N3w-secret")
        App.tap(R.id.changePasswordButton)
        App.assertShows(App.activity.getString(R.string.password_updated))
        App.tap(App.activity.getString(R.string.ok))
        assertEquals("accountFragment", App.screen)

        val signedIn = CountDownLatch(1)
        Amplify.Auth.signIn("ann@example.com", "N3w-secret", { signedIn.countDown() }, { throw it })
        assertTrue(signedIn.await(5, TimeUnit.SECONDS))
    }
}
