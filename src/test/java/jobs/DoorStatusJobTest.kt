/*
 * Drives the mirror's first door through two cycles: opening then open, and closing then closed.
 * After each change it reads the notification under the two-way-status id from the shadow
 * notification manager. A moving door must have a notification on the two-way-status channel whose
 * text matches the direction. A door at rest must leave no notification under that id.
 */
package jobs

import android.app.Notification
import android.app.NotificationManager
import app.devices.NotificationHelper
import app.homelink.HomelinkStatus.DoorStatus
import com.dortefen.homelink.connect.R
import host.Mirror
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A garage door opening or closing shows the two-way-status notification; the door open or closed removes it. */
@RunWith(RobolectricTestRunner::class)
class DoorStatusJobTest {
    companion object { @BeforeClass @JvmStatic fun servers() = App.servers() }

    @Test fun doorNotifications() {
        Phone.setUp()
        val mirror = Mirror().install(bonded = true)
        App.paired(mirror, "Hall")
        App.returning()
        App.start()
        val notifications = shadowOf(App.activity.getSystemService(NotificationManager::class.java))
        val id = NotificationHelper.NotificationId.TWO_WAY_STATUS_NOTIFICATION_ID.value
        // Each triple holds the moving state, the resting state that ends it and the expected
        // text; the closing cycle starts with the notification already removed by the open state.
        for ((moving, rest, text) in listOf(
            Triple(DoorStatus.OPENING, DoorStatus.OPEN, R.string.two_way_status_notification_opening_text),
            Triple(DoorStatus.CLOSING, DoorStatus.CLOSED, R.string.two_way_status_notification_closing_text))) {
            mirror.door(0, moving)
            App.settle()
            val shown = notifications.getNotification(id) ?: throw AssertionError("No notification while the door is $moving")
            assertEquals(NotificationHelper.ChannelId.TWO_WAY_STATUS_CHANNEL_ID.value, shown.channelId)
            assertEquals(App.activity.getString(text), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            mirror.door(0, rest)
            App.settle()
            assertNull(notifications.getNotification(id))
        }
    }
}
