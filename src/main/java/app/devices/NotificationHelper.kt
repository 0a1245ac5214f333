/*
 * Creates five notification channels and posts or removes one notification per channel.
 * when-expressions map each ChannelId to a name, description, fixed notification ID, title and
 * icon. These lookups feed channel creation in init and the notification builders in the show
 * methods. showNotification sends connection and button channels to a tappable notification that
 * opens the main activity, and sends the two-way status channel to one with no tap action. Each
 * channel has a single fixed ID, so a new notification on a channel replaces the one before it,
 * and cancelNotification removes it by that same ID.
 */
package app.devices

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.view.activity.MainScreenNavHostActivity
import validation.InputValidators.RequestCode
import resources.StringResources

object NotificationHelper {

    /**
     * Tag for every Log.d call below, set to the object's simple class name.
     */
    private val TAG = NotificationHelper::class.java.simpleName

    /**
     * The values are read from string resources once, when the enum class is first loaded. The
     * same string goes to NotificationChannel and to NotificationCompat.Builder, and this match is
     * what places each post on its channel.
     */
    enum class ChannelId(val value: String) {
        TWO_WAY_STATUS_CHANNEL_ID(StringResources.getString(R.string.two_way_status_channel_id)),
        HOMELINK_MIRROR_CONNECTION_CHANNEL_ID(StringResources.getString(R.string.homelink_mirror_connection_status_channel_id)),
        HOMELINK_MIRROR_DISCONNECTION_CHANNEL_ID(StringResources.getString(R.string.homelink_mirror_disconnection_status_channel_id)),
        BUTTON_SUCCESSFUL_CHANNEL_ID(StringResources.getString(R.string.button_success_status_channel_id)),
        BUTTON_FAILURE_CHANNEL_ID(StringResources.getString(R.string.button_failure_status_channel_id))
    }

    /**
     * These names are the labels users see in the system's channel settings; they are used only in
     * createChannel.
     */
    enum class ChannelName(val value: String) {
        TWO_WAY_STATUS_NOTIFICATION_CHANNEL_NAME(StringResources.getString(R.string.two_way_status_notification_channel_name)),
        HOMELINK_MIRROR_CONNECTION_CHANNEL_NAME(StringResources.getString(R.string.homelink_mirror_connection_status_notification_channel_name)),
        HOMELINK_MIRROR_DISCONNECTION_CHANNEL_NAME(StringResources.getString(R.string.homelink_mirror_disconnection_status_notification_channel_name)),
        BUTTON_SUCCESSFUL_CHANNEL_NAME(StringResources.getString(R.string.button_success_status_notification_channel_name)),
        BUTTON_FAILURE_CHANNEL_NAME(StringResources.getString(R.string.button_failure_status_notification_channel_name))
    }

    /**
     * Passed only to createChannel as each channel's description.
     */
    enum class ChannelDescription(val value: String) {
        TWO_WAY_STATUS_NOTIFICATION_CHANNEL_DESCRIPTION(StringResources.getString(R.string.two_way_status_notification_channel_description)),
        HOMELINK_MIRROR_CONNECTION_NOTIFICATION_CHANNEL_DESCRIPTION(StringResources.getString(R.string.homelink_mirror_connection_status_notification_channel_description)),
        HOMELINK_MIRROR_DISCONNECTION_NOTIFICATION_CHANNEL_DESCRIPTION(StringResources.getString(R.string.homelink_mirror_disconnection_status_notification_channel_description)),
        BUTTON_SUCCESSFUL_NOTIFICATION_CHANNEL_DESCRIPTION(StringResources.getString(R.string.button_success_status_notification_channel_description)),
        BUTTON_FAILURE_NOTIFICATION_CHANNEL_DESCRIPTION(StringResources.getString(R.string.button_failure_status_notification_channel_description))
    }

    /**
     * Posting again with an ID already on screen updates that notification instead of adding a
     * second one.
     */
    enum class NotificationId(val value: Int) {
        TWO_WAY_STATUS_NOTIFICATION_ID(111), // Fixed IDs, one per channel
        HOMELINK_MIRROR_CONNECTION_NOTIFICATION_ID(112),
        HOMELINK_MIRROR_DISCONNECTION_NOTIFICATION_ID(113),
        BUTTON_SUCCESSFUL_NOTIFICATION_ID (114),
        BUTTON_FAILURE_NOTIFICATION_ID(115)
    }

    /**
     * Both button entries read the same string resource, so success and failure notifications
     * share a title unless the caller passes an override.
     */
    enum class ChannelTitle(val value: String) {
        TWO_WAY_STATUS_NOTIFICATION_TITLE(StringResources.getString(R.string.two_way_status_notification_title)),
        HOMELINK_MIRROR_CONNECTION_NOTIFICATION_TITLE(StringResources.getString(R.string.homelink_mirror_connection_status_default_notification_title)),
        HOMELINK_MIRROR_DISCONNECTION_NOTIFICATION_TITLE(StringResources.getString(R.string.homelink_mirror_disconnection_status_default_notification_title)),
        BUTTON_SUCCESSFUL_NOTIFICATION_TITLE(StringResources.getString(R.string.button_status_notification_title)),
        BUTTON_FAILURE_NOTIFICATION_TITLE(StringResources.getString(R.string.button_status_notification_title))
    }

    /**
     * Lists every ChannelId in declaration order. A new ChannelId must also be added here, or init
     * never creates its channel.
     */
    private val channelIds = listOf(
            ChannelId.TWO_WAY_STATUS_CHANNEL_ID,
            ChannelId.HOMELINK_MIRROR_CONNECTION_CHANNEL_ID,
            ChannelId.HOMELINK_MIRROR_DISCONNECTION_CHANNEL_ID,
            ChannelId.BUTTON_SUCCESSFUL_CHANNEL_ID,
            ChannelId.BUTTON_FAILURE_CHANNEL_ID
    )

    // All channels are created once, when this object is first used
    init {
        // Any first use of the object, including a call to showNotification or cancelNotification,
        // runs this loop before the call's own code.
        for (channelId in channelIds) {
            createChannel(channelId)
        }
    }

    /**
     * Helper function to show a notification on the given channel.
     */
    fun showNotification(channelId: ChannelId, notificationText: String, useSecondaryTitle: Boolean = false, titleTextOverride: String? = null) {
        Log.d(TAG, "Creating notification for ChannelID: $channelId using " +
                "notificationText: $notificationText with useSecondaryTitle set to $useSecondaryTitle")

        // The when covers every ChannelId, so adding a value forces a branch to be chosen here.
        // titleTextOverride is not passed on for the two-way status channel, which always uses its
        // resource title.
        when (channelId) {
            ChannelId.BUTTON_SUCCESSFUL_CHANNEL_ID,
            ChannelId.BUTTON_FAILURE_CHANNEL_ID,
            ChannelId.HOMELINK_MIRROR_CONNECTION_CHANNEL_ID,
            ChannelId.HOMELINK_MIRROR_DISCONNECTION_CHANNEL_ID -> showNotificationWithAction(channelId, notificationText, useSecondaryTitle, titleTextOverride)

            // This path sets no content intent and no auto-cancel.
            ChannelId.TWO_WAY_STATUS_CHANNEL_ID -> showNotificationWithoutAction(channelId, notificationText, useSecondaryTitle)
        }
    }

    /**
     * Notification that has an action (opens MainScreenNavHostActivity when selected)
     */
    @SuppressLint("MissingPermission")
    private fun showNotificationWithAction(channelId: ChannelId, notificationText: String, useSecondaryTitle: Boolean, titleTextOverride: String?) {
        Log.d(TAG, "Creating notification with action for ChannelID: $channelId using " +
                            "notificationText: $notificationText with useSecondaryTitle set to $useSecondaryTitle")

        val intent = Intent(HomeLinkConnectApp.app, MainScreenNavHostActivity::class.java)
        // The starting value is the mirror-connection code. Every channel that showNotification
        // sends here sets the code again in the when below, so the empty else branch leaves this
        // value only for the two-way status channel.
        var requestCode: Int = RequestCode.MIRROR_CONNECTION_GO_TO_INMIRROR_DEVICE_LIST_REQUEST_CODE.value

        when (channelId) {
            ChannelId.HOMELINK_MIRROR_CONNECTION_CHANNEL_ID,
            ChannelId.HOMELINK_MIRROR_DISCONNECTION_CHANNEL_ID -> requestCode = RequestCode.MIRROR_CONNECTION_GO_TO_INMIRROR_DEVICE_LIST_REQUEST_CODE.value

            // For example, BUTTON_FAILURE_CHANNEL_ID gets the activity-log request code, and its
            // string form becomes the intent action set just below.
            ChannelId.BUTTON_SUCCESSFUL_CHANNEL_ID,
            ChannelId.BUTTON_FAILURE_CHANNEL_ID -> requestCode = RequestCode.BUTTON_PRESSED_GO_TO_ACTIVITY_LOG_REQUEST_CODE.value

            else -> {
            }
        }

        // The action is set to the request code
        intent.action = requestCode.toString()

        // A different request code and action make mirror and button notifications produce
        // separate PendingIntents, not one shared intent. FLAG_IMMUTABLE stops the receiver from
        // changing the intent.
        val pendingIntent = PendingIntent.getActivity(HomeLinkConnectApp.app, requestCode, intent,
                                                      PendingIntent.FLAG_IMMUTABLE)

        // setAutoCancel removes the notification from the drawer once the user taps it.
        val builder = NotificationCompat.Builder(HomeLinkConnectApp.app, channelId.value)
                .setSmallIcon(getIcon(channelId))
                .setContentTitle(getTitle(channelId, useSecondaryTitle, titleTextOverride))
                .setContentText(notificationText)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)

        with(NotificationManagerCompat.from(HomeLinkConnectApp.app)) {
            // If the user has turned notifications off for the app, nothing is posted and no error
            // is raised. The SuppressLint annotation only silences the permission lint check, and
            // callers can use hasNotificationPermission to test the permission.
            if (areNotificationsEnabled()) {
                notify(getNotificationId(channelId), builder.build())
            }
        }
    }

    /*
    Notification without an action; clicking on the notification is a no-op
    */
    @SuppressLint("MissingPermission")
    private fun showNotificationWithoutAction(channelId: ChannelId, notificationText: String, useSecondaryTitle: Boolean) {
        Log.d(TAG, "Creating notification without action for ChannelID: $channelId using " +
                "notificationText: $notificationText with useSecondaryTitle set to $useSecondaryTitle")

        // With no content intent and no auto-cancel, tapping does nothing. The notification stays
        // until cancelNotification removes it or a new post on the same ID replaces it.
        val builder = NotificationCompat.Builder(HomeLinkConnectApp.app, channelId.value)
                .setSmallIcon(getIcon(channelId))
                .setContentTitle(getTitle(channelId, useSecondaryTitle, null))
                .setContentText(notificationText)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        with(NotificationManagerCompat.from(HomeLinkConnectApp.app)) {
            if (areNotificationsEnabled()) {
                notify(getNotificationId(channelId), builder.build())
            }
        }
    }

    /**
     * Create Notification channels (requires SDK 26+)
     */
    private fun createChannel(channelId: ChannelId) {
        Log.d(TAG, "Creating Notification Channel for notification for ChannelID: $channelId")

        // Below API 26 this method does nothing. The channel string is still handed to the
        // builder, which has no channel to use on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only button failures get IMPORTANCE_HIGH, so only they may appear as heads-up
            // alerts. Two-way status gets IMPORTANCE_MIN, the least intrusive level, and the other
            // three get IMPORTANCE_LOW.
            val importance = when(channelId) {
                ChannelId.TWO_WAY_STATUS_CHANNEL_ID -> NotificationManager.IMPORTANCE_MIN
                ChannelId.HOMELINK_MIRROR_CONNECTION_CHANNEL_ID -> NotificationManager.IMPORTANCE_LOW
                ChannelId.HOMELINK_MIRROR_DISCONNECTION_CHANNEL_ID -> NotificationManager.IMPORTANCE_LOW
                ChannelId.BUTTON_SUCCESSFUL_CHANNEL_ID -> NotificationManager.IMPORTANCE_LOW
                ChannelId.BUTTON_FAILURE_CHANNEL_ID -> NotificationManager.IMPORTANCE_HIGH
            }

            // The channel ID, name and description all come from the same ChannelId, so the three
            // lookups stay in step.
            val channel = NotificationChannel(channelId.value, getChannelName(channelId), importance).apply {
                description = getChannelDescription(channelId)
            }

            // Register the channel with the system; you can't change the importance or other notification behaviors after this
            val notificationManager: NotificationManager =
                HomeLinkConnectApp.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Creating a channel whose ID already exists is allowed, so init can run on every
            // process start without making duplicates.
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun getChannelDescription(channelId: ChannelId): String {
        Log.d(TAG, "Notification for ChannelID: $channelId obtaining channel description")
        // Like the other lookups, this when covers every ChannelId with no else branch, so a new
        // value fails to compile until it is mapped here.
        return when (channelId) {
            ChannelId.TWO_WAY_STATUS_CHANNEL_ID -> ChannelDescription.TWO_WAY_STATUS_NOTIFICATION_CHANNEL_DESCRIPTION.value
            ChannelId.HOMELINK_MIRROR_CONNECTION_CHANNEL_ID -> ChannelDescription.HOMELINK_MIRROR_CONNECTION_NOTIFICATION_CHANNEL_DESCRIPTION.value
            ChannelId.HOMELINK_MIRROR_DISCONNECTION_CHANNEL_ID -> ChannelDescription.HOMELINK_MIRROR_DISCONNECTION_NOTIFICATION_CHANNEL_DESCRIPTION.value
            ChannelId.BUTTON_FAILURE_CHANNEL_ID -> ChannelDescription.BUTTON_FAILURE_NOTIFICATION_CHANNEL_DESCRIPTION.value
            ChannelId.BUTTON_SUCCESSFUL_CHANNEL_ID -> ChannelDescription.BUTTON_SUCCESSFUL_NOTIFICATION_CHANNEL_DESCRIPTION.value
        }
    }

    private fun getChannelName(channelId: ChannelId): String {
        Log.d(TAG, "Notification for ChannelID: $channelId obtaining channel name")

        return when (channelId) {
            ChannelId.TWO_WAY_STATUS_CHANNEL_ID -> ChannelName.TWO_WAY_STATUS_NOTIFICATION_CHANNEL_NAME.value
            ChannelId.HOMELINK_MIRROR_CONNECTION_CHANNEL_ID -> ChannelName.HOMELINK_MIRROR_CONNECTION_CHANNEL_NAME.value
            ChannelId.HOMELINK_MIRROR_DISCONNECTION_CHANNEL_ID -> ChannelName.HOMELINK_MIRROR_DISCONNECTION_CHANNEL_NAME.value
            ChannelId.BUTTON_FAILURE_CHANNEL_ID -> ChannelName.BUTTON_FAILURE_CHANNEL_NAME.value
            ChannelId.BUTTON_SUCCESSFUL_CHANNEL_ID -> ChannelName.BUTTON_SUCCESSFUL_CHANNEL_NAME.value
        }
    }

    private fun getNotificationId(channelId: ChannelId): Int {
        Log.d(TAG, "Notification for ChannelID: $channelId obtaining NotificationID")

        // Maps to the fixed IDs 111 to 115. Both show paths and cancelNotification use this
        // lookup, so a cancel always targets whatever its channel last posted.
        return when (channelId) {
            ChannelId.TWO_WAY_STATUS_CHANNEL_ID -> NotificationId.TWO_WAY_STATUS_NOTIFICATION_ID
            ChannelId.HOMELINK_MIRROR_CONNECTION_CHANNEL_ID -> NotificationId.HOMELINK_MIRROR_CONNECTION_NOTIFICATION_ID
            ChannelId.HOMELINK_MIRROR_DISCONNECTION_CHANNEL_ID -> NotificationId.HOMELINK_MIRROR_DISCONNECTION_NOTIFICATION_ID
            ChannelId.BUTTON_FAILURE_CHANNEL_ID -> NotificationId.BUTTON_FAILURE_NOTIFICATION_ID
            ChannelId.BUTTON_SUCCESSFUL_CHANNEL_ID -> NotificationId.BUTTON_SUCCESSFUL_NOTIFICATION_ID
        }.value
    }

    private fun getIcon(channelId: ChannelId): Int {
        Log.d(TAG, "Notification for ChannelID: $channelId obtaining icon")

        // All five channels map to the same drawable. Keeping one branch per channel means a new
        // ChannelId must be given an icon before the code compiles.
        val icon = when (channelId) {
            ChannelId.TWO_WAY_STATUS_CHANNEL_ID, ChannelId.HOMELINK_MIRROR_CONNECTION_CHANNEL_ID,
            ChannelId.HOMELINK_MIRROR_DISCONNECTION_CHANNEL_ID,
            ChannelId.BUTTON_SUCCESSFUL_CHANNEL_ID,
            ChannelId.BUTTON_FAILURE_CHANNEL_ID -> R.drawable.ic_push_notification
        }
        return icon
    }

    private fun getTitle(channelId: ChannelId, isSecondaryTitle: Boolean, titleTextOverride: String?): String {
        // isSecondaryTitle only changes this log line; the returned title depends on
        // titleTextOverride and channelId alone.
        Log.d(TAG, "Notification for ChannelID: $channelId obtaining ${if(isSecondaryTitle) "secondary title" else "primary title"}")

        // A non-null override always wins. For example, passing "Garage" for
        // BUTTON_FAILURE_CHANNEL_ID returns "Garage" instead of the shared button title.
        if (titleTextOverride != null) {
            return titleTextOverride // Use override
        }

        val title = when (channelId) {
            ChannelId.TWO_WAY_STATUS_CHANNEL_ID -> ChannelTitle.TWO_WAY_STATUS_NOTIFICATION_TITLE
            ChannelId.HOMELINK_MIRROR_CONNECTION_CHANNEL_ID -> ChannelTitle.HOMELINK_MIRROR_CONNECTION_NOTIFICATION_TITLE
            ChannelId.HOMELINK_MIRROR_DISCONNECTION_CHANNEL_ID -> ChannelTitle.HOMELINK_MIRROR_DISCONNECTION_NOTIFICATION_TITLE
            ChannelId.BUTTON_SUCCESSFUL_CHANNEL_ID -> ChannelTitle.BUTTON_SUCCESSFUL_NOTIFICATION_TITLE
            ChannelId.BUTTON_FAILURE_CHANNEL_ID -> ChannelTitle.BUTTON_FAILURE_NOTIFICATION_TITLE
        }

        return title.value
    }

    /**
     * Returns true only when the POST_NOTIFICATIONS check gives PERMISSION_GRANTED. The show
     * methods do not call it themselves.
     */
    fun hasNotificationPermission(context: Context?): Boolean {
        // A null context counts as not granted.
        if (context == null) return false

        // Check if the notification permission has already been granted
        return ContextCompat.checkSelfPermission(context,
                                       Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Method to remove notifications in the notification drawer
     */
    fun cancelNotification(channelId: ChannelId) {
        Log.d(TAG, "Removing notification for ChannelID: $channelId")

        // Uses the same per-channel ID as the show methods, so this clears the channel's latest
        // notification. Nothing happens if none is showing.
        val notificationId = getNotificationId(channelId)
        with(NotificationManagerCompat.from(HomeLinkConnectApp.app)) {
            cancel(notificationId)
        }
    }
}
