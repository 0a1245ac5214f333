/*
 * Receives App Center Distribute update callbacks and only logs them, including the short version
 * and the version number of any release found.
 */
package app.devices

import android.app.Activity
import android.util.Log
import com.microsoft.appcenter.distribute.ReleaseDetails

class DistributeListener : com.microsoft.appcenter.distribute.DistributeListener {

    // false keeps the SDK's own update dialog.
    override fun onReleaseAvailable(activity: Activity, releaseDetails: ReleaseDetails): Boolean {
        Log.i("DistributeListener", "Release ${releaseDetails.shortVersion} (${releaseDetails.version}) available")
        return false
    }

    /**
     * Called when a check finds no newer release; logging is the only effect.
     */
    override fun onNoReleaseAvailable(activity: Activity) {
        Log.i("DistributeListener", "No release available")
    }
}
