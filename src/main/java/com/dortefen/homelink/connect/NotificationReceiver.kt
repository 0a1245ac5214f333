/*
 * Handles notification clicks by their action string. One action opens this app's system
 * notification settings, and another opens the main screen through a navigation deep link. Any
 * other action does nothing.
 */
package com.dortefen.homelink.connect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.navigation.NavDeepLinkBuilder
import com.dortefen.homelink.connect.view.activity.MainScreenNavHostActivity
import validation.InputValidators

// Catches the click events on the notification.
class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Each action is a request code's numeric value turned into a string, so the sender must
        // set the action the same way.
        when (intent.action) {
            InputValidators.RequestCode.BLUETOOTH_LE_SERVICE_GO_TO_SETTINGS_REQUEST_CODE.value.toString() -> {
                // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
                // activity.
                val settingsIntent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                context.startActivity(settingsIntent)
            }

            InputValidators.RequestCode.MIRROR_CONNECTION_GO_TO_INMIRROR_DEVICE_LIST_REQUEST_CODE.value.toString() -> {
                // Builds a pending intent for mainScreenFragment inside MainScreenNavHostActivity
                // and sends it at once, using the application instance as its context.
                val pendingIntent = HomeLinkConnectApp.instance.let {
                    NavDeepLinkBuilder(it)
                        .setGraph(R.navigation.main_screen_activity_nav_graph)
                        .setDestination(R.id.mainScreenFragment)
                        .setComponentName(MainScreenNavHostActivity::class.java)
                        .createPendingIntent()
                }
                pendingIntent.send()
            }
        }
    }
}
