package base

import androidx.appcompat.app.AppCompatActivity
import com.dortefen.homelink.connect.HomeLinkConnectApp

/**
 * Base of the app's activities. While one of them is resumed it is kept as
 * HomeLinkConnectApp.instance.currentActivity, where ConnectDialogs finds the activity to show its
 * dialogs in; it is cleared again when that activity pauses.
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun onResume() {
        super.onResume()
        HomeLinkConnectApp.instance.currentActivity = this
    }

    override fun onPause() {
        // Another activity may already have resumed and taken the slot; only our own entry goes.
        if (HomeLinkConnectApp.instance.currentActivity === this) {
            HomeLinkConnectApp.instance.currentActivity = null
        }
        super.onPause()
    }
}
