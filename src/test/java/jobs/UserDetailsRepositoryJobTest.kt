/*
 * Exercises UserDetailsRepository.getUserDetails against the fake cloud, recording every Resource
 * its LiveData emits until loading ends. A first fetch must reach Success and leave the same
 * details in the database's userDetailsDao. Forced fetches then map an unreachable cloud, an
 * unavailable cloud, an empty 404 and a signed-out session to their states. An unforced fetch
 * answers from the stored row instead.
 */
package jobs

import android.os.Looper
import app.devices.AppPreferences
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.core.Amplify
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.model.nimbus.UserDetails
import data.Resource
import data.ResourceState.ClientError
import data.ResourceState.Loading
import data.ResourceState.NetworkError
import data.ResourceState.ServerError
import data.ResourceState.Success
import data.ResourceState.UnknownError
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.NimbusServer
import viewmodel.UserDetailsRepository

/** The repository's states against the cloud, and the details it keeps in the database. */
@RunWith(RobolectricTestRunner::class)
class UserDetailsRepositoryJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    /**
     * Polls up to 300 rounds of 20 ms, about 6 s in all, idling the main looper each round so
     * posted values reach the observer. It returns as soon as the last state is not Loading, and
     * otherwise returns after the limit with Loading last.
     */
    private fun states(force: Boolean): List<Resource<UserDetails>> {
        val seen = ArrayList<Resource<UserDetails>>()
        UserDetailsRepository().getUserDetails(force).observeForever { seen.add(it) }
        for (i in 0 until 300) {
            if (seen.last().state != Loading) break
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return seen
    }

    @Test fun statesAndStore() {
        App.signedIn("gus@example.com", first = "Gus", last = "Moe")
        val fetched = states(false)
        assertEquals(listOf(Loading, Loading, Success), fetched.map { it.state })
        assertEquals("Gus", fetched.last().data!!.firstName)
        val stored = HomeLinkConnectApp.instance.core.database.userDetailsDao.getUserDetails()
        // An empty observer keeps the stored LiveData active so that its value is loaded by the
        // settle.
        stored.observeForever {}
        App.settle()
        assertEquals(fetched.last().data, stored.value)

        NimbusServer.unreachable = true
        assertEquals(Success, states(false).last().state) // the stored row, no call
        // Forced while the cloud is unreachable, the fetch ends in NetworkError yet still carries
        // the stored row as its data.
        assertEquals(listOf(NetworkError, stored.value), states(true).last().let { listOf(it.state, it.data) })
        NimbusServer.unreachable = false
        NimbusServer.unavailable = true
        assertEquals(ServerError, states(true).last().state)
        NimbusServer.unavailable = false
        // A 404 with no body at all (a proxy's, say) ends as an error, not an endless load.
        NimbusServer.emptyReply = 404
        assertEquals(UnknownError, states(true).last().state)
        NimbusServer.emptyReply = null
        Amplify.Auth.signOut({}, {})
        AWSCognitoAuthPlugin.awaitIdle()
        // With the session signed out and a stale token, no fresh token can be had, which ends in
        // ClientError.
        AppPreferences.accessToken = "stale"
        assertEquals(ClientError, states(true).last().state)
    }
}
