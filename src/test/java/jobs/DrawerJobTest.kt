/*
 * Drives a signed-in, returning user through the drawer's sign-out and checks what it clears: the
 * stored access token and the rows of the UserDetails table, then the signed-out notice, whose OK
 * leads back to onboarding. storedUsers counts that table before and after, so the test sees the
 * count go from one to zero.
 */
package jobs

import app.devices.AppPreferences
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

/** Signing out from the drawer empties the tokens and the database and says so. */
@RunWith(RobolectricTestRunner::class)
class DrawerJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    private fun storedUsers(): Int {
        var count = -1
        // The query runs on its own thread and join waits for it, so count is assigned before it
        // is returned; -1 remains only if the block throws before the assignment.
        thread { HomeLinkConnectApp.instance.core.database.query("SELECT COUNT(*) FROM UserDetails", null).use { it.moveToFirst(); count = it.getInt(0) } }.join()
        return count
    }

    @Test fun signsOut() {
        App.signedIn("bo@example.com")
        App.returning()
        App.start()
        assertEquals(1, storedUsers())
        App.drawer(R.string.sign_out)
        App.tap(App.activity.getString(R.string.yes_sign_out))
        App.settle()
        assertNull(AppPreferences.accessToken)
        assertEquals(0, storedUsers())
        App.assertShows(App.activity.getString(R.string.you_have_been_signed_out))
        App.tap(App.activity.getString(R.string.ok))
        assertEquals("onBoardingFragment", App.screen)
    }
}
