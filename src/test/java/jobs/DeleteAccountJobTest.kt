package jobs

import app.devices.AuthManager
import com.dortefen.homelink.connect.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.NimbusServer

/** After the confirmation the cloud's user is gone and the app is signed out. */
@RunWith(RobolectricTestRunner::class)
class DeleteAccountJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun deleteAccount() {
        App.signedIn("ann@example.com")
        App.returning()
        App.start()
        assertNotNull(NimbusServer.user("ann@example.com"))
        App.drawer()
        App.tap(R.id.userAccountCardView)
        App.tap(R.id.deleteAccountCardView)
        // The cloud is down and the user has left the screen before its answer comes.
        NimbusServer.unavailable = true
        App.tap(R.id.deleteHomeLinkAccountButton)
        leaveBeforeTheAnswer()
        App.tap(App.activity.getString(R.string.delete_account))
        assertEquals("accountFragment", App.screen)
        App.tap(App.activity.getString(R.string.cancel))
        NimbusServer.unavailable = false
        App.tap(R.id.deleteAccountCardView)
        App.tap(R.id.deleteHomeLinkAccountButton)
        // The deletion goes through after the user has left the screen.
        leaveBeforeTheAnswer()
        App.tap(App.activity.getString(R.string.delete_account))
        assertNull(NimbusServer.user("ann@example.com"))
        assertFalse(AuthManager.isSignedIn())
    }

    private fun leaveBeforeTheAnswer() = android.os.Handler(android.os.Looper.getMainLooper()).post {
        App.navigateNow { popBackStack() }
    }
}
