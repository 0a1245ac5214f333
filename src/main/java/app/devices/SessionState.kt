package app.devices

import android.content.Context
import android.net.ConnectivityManager
import com.dortefen.homelink.connect.HomeLinkConnectApp

/**
 * Whether the app has a cloud session. Cloud requests (device sync, button triggers) go out only
 * while a signed-in user has a network; smart-home features need a signed-in user.
 */
object SessionState {

    val instance get() = this

    /**
     * A user is signed in (tokens are stored) and the device has a default network.
     */
    fun isConnected(): Boolean = AuthManager.hasStoredTokens() && hasNetwork()

    /**
     * Smart-home platforms are linked through the user's cloud account, so they are open to a
     * signed-in user only.
     */
    fun isSmartHomeEnabled(): Boolean = AuthManager.hasStoredTokens()

    private fun hasNetwork(): Boolean {
        val connectivityManager =
            HomeLinkConnectApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return connectivityManager?.activeNetwork != null
    }
}
