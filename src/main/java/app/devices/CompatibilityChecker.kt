/*
 * Decides whether to ask the server if this build is deprecated and opens a modal activity when it
 * is. The version is fixed in code as "3.0.1" for "Android" on "prod". checkCompatibility either
 * acts on the stored isDeprecated flag or enqueues one request. The callback records the answer in
 * AppPreferences and clears the in-progress flag on every outcome. That flag lives only in memory,
 * so it starts false in each new process.
 */
package app.devices

import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import api.NimbusApiClient
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.model.nimbus.Compatibility
import com.dortefen.homelink.connect.model.nimbus.response.NimbusErrorEnvelope
import com.dortefen.homelink.connect.model.nimbus.response.NimbusResponseEnvelope
import com.dortefen.homelink.connect.view.activity.CompatibilityModalDialogActivity
import retrofit2.Response
import nimbus.NimbusCall

object CompatibilityChecker {
    val instance get() = this

  /** Private Properties **/
  private var deprecationCheckInProgress = false
  private val tag = javaClass.simpleName

  /** Public Methods **/
  fun checkCompatibility() {
    // Is true whenever the stored version differs from this build's, for example null on first run
    // or an older string after an update.
    val needVersionCheck: Boolean = (AppPreferences.lastCheckedVersion != "3.0.1")
    // The stored flag is reused when no check is forced and this version was already checked, or
    // while a request is still pending. The pending case keeps repeated calls from enqueuing
    // duplicate requests.
    if (  (!AppPreferences.checkDeprecation && !needVersionCheck) || deprecationCheckInProgress) {
      handleDeprecation(AppPreferences.isDeprecated)
    } else {
      Log.d(tag, "App Compatibility: Checking version compatibility with server")
      // Set before enqueueing, so a call arriving before the callback takes the stored-flag
      // branch.
      deprecationCheckInProgress = true
      val call = NimbusApiClient.api.getCompatibility("Android", "3.0.1", "prod")
      call.enqueue( CompatibilityCallback() )
    }
  }

  /**
   * Makes the next checkCompatibility call go to the server, whatever version was last checked.
   */
  fun forceDeprecationCheck() {
    AppPreferences.setCheckDeprecated(true)
  }


  /** Private Methods **/

  /**
   * Handles the results of app compatibility check with server
   * @param deprecated true if the app is deprecated
   */
  private fun handleDeprecation(deprecated: Boolean) {
    if (deprecated) {
      Log.d(tag, "App Compatibility: App is DEPRECATED")
      showCompatibilityDialog()
    }
  }

  private fun showCompatibilityDialog() {
    val intent = Intent( HomeLinkConnectApp.instance, CompatibilityModalDialogActivity::class.java)
    // The activity is started from the application context rather than an activity, which requires
    // FLAG_ACTIVITY_NEW_TASK.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    ContextCompat.startActivity( HomeLinkConnectApp.instance, intent, null)
  }

  /** Compatibility API Endpoint Network Callbacks **/
  // CompatibilityChecker Response return
  private class CompatibilityCallback : NimbusCall.Callback<NimbusResponseEnvelope<Compatibility>> {

    /**
     * On every failure path, the next checkCompatibility call is forced to retry, and the pending
     * flag is cleared so that retry can actually be sent.
     */
    override fun onError(response: Response<NimbusResponseEnvelope<Compatibility>>, errorResponse: NimbusErrorEnvelope) {
      Log.w(tag, "Check Compatibility Error")
      CompatibilityChecker.forceDeprecationCheck()
      CompatibilityChecker.deprecationCheckInProgress = false
    }

    override fun onFailure(t: Throwable) {
      Log.w(tag, "Check Compatibility Error")
      CompatibilityChecker.forceDeprecationCheck()
      CompatibilityChecker.deprecationCheckInProgress = false
    }

    override fun onNetworkFailure(t: Throwable) {
      Log.w(tag, "Check Compatibility Error")
      CompatibilityChecker.forceDeprecationCheck()
      CompatibilityChecker.deprecationCheckInProgress = false
    }

    override fun onServerError(response: Response<*>) {
      Log.w(tag, "Check Compatibility Error")
      CompatibilityChecker.forceDeprecationCheck()
      CompatibilityChecker.deprecationCheckInProgress = false
    }

    override fun onSuccess(response: Response<NimbusResponseEnvelope<Compatibility>>, data: NimbusResponseEnvelope<Compatibility>) {
      // The force flag is overwritten two lines down with the server's answer. A "not deprecated"
      // answer stores false for both flags along with "3.0.1", so later calls use the stored flag
      // with no request. A "deprecated" answer keeps checking on every call.
      CompatibilityChecker.forceDeprecationCheck()
      AppPreferences.setDeprecated(data.data.isDeprecated)
      AppPreferences.setCheckDeprecated(data.data.isDeprecated)
      AppPreferences.lastCheckedVersion = "3.0.1"

      CompatibilityChecker.handleDeprecation(data.data.isDeprecated)
      CompatibilityChecker.deprecationCheckInProgress = false
    }
  }

}
