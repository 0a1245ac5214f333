/*
 * Starts a returning user with one paired mirror and follows the two notification routes. It
 * checks that three channels aren't muted, fires the connection notification's content intent and
 * expects the app's notification settings to open. Then, from the support screen, it broadcasts
 * the mirror-list request code to NotificationReceiver and expects the main screen after
 * App.follow.
 */
package jobs

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import app.devices.NotificationHelper
import com.dortefen.homelink.connect.NotificationReceiver
import com.dortefen.homelink.connect.R
import host.Mirror
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import validation.InputValidators.RequestCode

/** The BLE service's notification opens the app's notification settings; the mirror-list action opens the main screen. */
@RunWith(RobolectricTestRunner::class)
class NotificationActionsJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun actions() {
        Phone.setUp()
        App.paired(Mirror().install(bonded = true), "Hall")
        App.returning()
        App.start()
        val app = App.activity.application
        val manager = app.getSystemService(NotificationManager::class.java)
        // The channels of the mirror's connection and of a button's success let their notifications show.
        assertFalse(listOf(NotificationHelper.ChannelId.HOMELINK_MIRROR_CONNECTION_CHANNEL_ID, NotificationHelper.ChannelId.HOMELINK_MIRROR_DISCONNECTION_CHANNEL_ID,
            NotificationHelper.ChannelId.BUTTON_SUCCESSFUL_CHANNEL_ID).any { manager.getNotificationChannel(it.value).importance == NotificationManager.IMPORTANCE_NONE })
        // The shadow looks up the posted notification by its id, and send() fires its
        // PendingIntent as a tap would; the activity it starts is read back below.
        shadowOf(manager)
            .getNotification(NotificationHelper.NotificationId.HOMELINK_MIRROR_CONNECTION_NOTIFICATION_ID.value).contentIntent.send()
        App.settle()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        App.drawer(R.string.menu_support)
        assertEquals("supportFragment", App.screen)
        // The action is the request code's number written as text, and the broadcast goes straight
        // to NotificationReceiver rather than through a notification.
        app.sendBroadcast(Intent(app, NotificationReceiver::class.java)
            .setAction(RequestCode.MIRROR_CONNECTION_GO_TO_INMIRROR_DEVICE_LIST_REQUEST_CODE.value.toString()))
        App.settle()
        App.follow()
        assertEquals("mainScreenFragment", App.screen)
    }
}
