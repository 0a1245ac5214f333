package jobs

import com.amplifyframework.auth.AuthUserAttribute
import com.amplifyframework.auth.AuthUserAttributeKey
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.core.Amplify
import com.dortefen.homelink.connect.R
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.NimbusServer

/**
 * A signed-in user whose address awaits verification corrects it; a malformed one is
 * refused, the new one is stored on the cloud. No code of the app opens the screen (it sits in
 * the create-account graphs): it is opened by its id.
 */
@RunWith(RobolectricTestRunner::class)
class VerificationChangeEmailJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun changeEmail() {
        App.signedIn("ann@example.com")
        Amplify.Auth.updateUserAttribute(AuthUserAttribute(AuthUserAttributeKey.email(), "ann@exmaple.com"), {}, { throw it })
        AWSCognitoAuthPlugin.awaitIdle()
        App.returning()
        App.start()
        App.nav.navigate(R.id.create_account_nav_graph)
        App.nav.navigate(R.id.emailVerificationChangeEmailFragment2)
        App.settle()
        App.type(R.id.emailEditText, "ann@example")
        App.tap(R.id.updateEmailButton)
        assertEquals(App.activity.getString(R.string.not_a_valid_email_address),
            App.find<TextInputLayout>(R.id.emailTextInputLayout).error?.toString())
        App.type(R.id.emailEditText, "ann@example.org")
        App.tap(R.id.updateEmailButton)
        assertNotNull(NimbusServer.user("ann@example.org"))
    }
}
