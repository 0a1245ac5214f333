/*
 * Changes a signed-in user's first name from the account screen. The new value is then followed to
 * three places: the sign-in service's given_name attribute, the account screen, and the navigation
 * drawer reached after going back.
 */
package jobs

import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.dortefen.homelink.connect.R
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.NimbusServer

/** A name left empty is refused; a new one is saved in the sign-in service, and the account screen and the drawer show it. */
@RunWith(RobolectricTestRunner::class)
class ChangeNameJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun changeName() {
        App.signedIn("ann@example.com", first = "Ann", last = "Lee")
        App.returning()
        App.start()
        App.drawer()
        App.tap(R.id.userAccountCardView)
        App.tap(R.id.changeNameCardView)
        assertEquals("changeNameFragment", App.screen)
        // Clearing the field alone brings the error, with no tap on the save button, so the check
        // runs as the text changes.
        App.type(R.id.firstNameEditText, "")
        assertEquals(App.activity.getString(R.string.enter_name), App.find<TextInputLayout>(R.id.firstNameTextInputLayout).error)
        App.type(R.id.firstNameEditText, "Anna")
        App.tap(R.id.changeNameButton)
        App.assertShows(App.activity.getString(R.string.your_name_has_been_updated))
        val sub = NimbusServer.user("ann@example.com")!!["id"] as String
        assertEquals("Anna", AWSCognitoAuthPlugin.attributes(sub)!!["given_name"])
        App.tap(App.activity.getString(R.string.ok))
        assertEquals("accountFragment", App.screen)
        // The shown name joins the new first name with the unchanged last name, so the last name
        // must survive the update.
        App.assertShows("Anna Lee")
        @Suppress("DEPRECATION") App.activity.onBackPressed()
        App.drawer()
        App.assertShows("Anna Lee")
    }
}
