package snackbar

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import app.devices.ConnectDialogs
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.google.android.material.snackbar.Snackbar

/**
 * Shows ConnectDialogs' snackbars (Material Snackbar).
 */
object SnackbarPresenter {

    private val logTag = SnackbarPresenter::class.java.simpleName

    enum class Style { Error, Normal }

    /**
     * Shows message for durationMs. Without a view the snackbar goes to the content view of the
     * resumed activity. An action adds a button labelled with the action's name (OK when it has
     * none) that runs its callback; callback hears when the snackbar is shown and dismissed.
     */
    fun show(
        view: View?,
        message: String,
        style: Style,
        durationMs: Int,
        action: ConnectDialogs.DialogAction?,
        callback: ConnectDialogs.SnackbarCallback?,
    ) {
        val anchor = view ?: HomeLinkConnectApp.instance.currentActivity?.findViewById(android.R.id.content)
        if (anchor == null) {
            Log.w(logTag, "No view to show the snackbar in: $message")
            return
        }
        val snackbar = Snackbar.make(anchor, message, durationMs)
        if (style == Style.Error) {
            snackbar.setBackgroundTint(ContextCompat.getColor(anchor.context, R.color.text_error_red))
        }
        action?.let {
            snackbar.setAction(it.name ?: anchor.context.getString(R.string.ok)) { _ -> it.callback(Bundle()) }
        }
        callback?.let { snackbar.addCallback(it) }
        snackbar.show()
    }
}
