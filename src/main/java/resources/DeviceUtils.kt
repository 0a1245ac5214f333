/*
 * Groups view, keyboard, dialer and display helpers with persistence of associated devices. The
 * device list is kept as one JSON string in AppPreferences.inMirrorDeviceAddresses.
 * loadAssociatedDevices parses it with Gson and converts an older map-shaped format when parsing
 * fails. saveAssociatedDevice and removeAssociatedDevice each load, edit and rewrite the whole
 * string, and getBluetoothDeviceItems reads the list and marks entries that are currently
 * GATT-connected.
 */
package resources

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.telecom.TelecomManager
import android.util.TypedValue
import android.view.TouchDelegate
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.navigation.NavController
import app.devices.AppPreferences
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.model.app.AssociatedDeviceItem
import com.dortefen.homelink.connect.model.app.AssociatedDevices
import com.dortefen.homelink.connect.model.app.BluetoothDeviceItem
import com.dortefen.homelink.connect.model.app.LegacyAssociatedDeviceItem
import com.google.gson.Gson

object DeviceUtils {
    val instance get() = this

    /**
     * Grows the view's hit rectangle, in parent coordinates, by extraPx on every side and makes it
     * the parent's touch delegate; e.g. a 0,0–40,40 rect with extraPx 10 becomes -10,-10–50,50.
     * The parent must be a View, and the new delegate replaces any the parent already had.
     */
    fun expandTouchArea(view: View, extraPx: Int) {
        val rect = Rect()
        view.getHitRect(rect)
        rect.top -= extraPx
        rect.bottom += extraPx
        rect.left -= extraPx
        rect.right += extraPx
        (view.parent as View).touchDelegate = TouchDelegate(rect, view)
    }

    /**
     * Returns true when the system reports any default dialer package; which package it is is not
     * checked.
     */
    fun isDefaultDialer(): Boolean {
        val telecomManager =
            HomeLinkConnectApp.instance.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        return telecomManager.defaultDialerPackage != null
    }

    /**
     * Does nothing when activity is null or no view currently has focus.
     */
    fun hideKeyboard(activity: Activity?) {
        val imm: InputMethodManager? =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view: View? = activity?.currentFocus
        if (view != null) {
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Converts density-independent pixels with the app's display metrics; e.g. 8 dp at density 2.0
     * gives 16 px.
     */
    fun dpToPx(displayPoints: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            displayPoints,
            HomeLinkConnectApp.instance.resources.displayMetrics
        )
    }

    fun loadAssociatedDevices(): AssociatedDevices? {
        var forwardAddresses: AssociatedDevices? = null
        var gson = Gson()
        var savedListAsString = AppPreferences.inMirrorDeviceAddresses
        // With nothing stored, forwardAddresses stays null and null is returned.
        if (savedListAsString != null) {
            try {
                forwardAddresses =
                    gson.fromJson(savedListAsString, AssociatedDevices::class.java)
                return forwardAddresses
            } catch (e: Exception) {
                // Stored data may still be in the legacy format; migrate it to the current one
                var legacyParsed =
                    gson.fromJson(savedListAsString, LegacyAssociatedDeviceItem::class.java)
                if (legacyParsed.associatedDevices?.isNotEmpty() == true) {
                    // Clearing the stored string first makes the first saveAssociatedDevice call
                    // below see no list and start a new one in the current format; later calls
                    // then load and append to it.
                    AppPreferences.inMirrorDeviceAddresses = null

                    // Each legacy map entry supplies its key and value to the new item, and the
                    // remaining fields get placeholder strings.
                    legacyParsed.associatedDevices.entries.forEach {
                        saveAssociatedDevice(
                            AssociatedDeviceItem(
                                StringResources.getString(R.string.homelink_mirror),
                                it.key,
                                StringResources.getString(R.string.unknown),
                                it.value,
                                StringResources.getString(R.string.unknown),
                                StringResources.getString(R.string.unknown),
                                StringResources.getString(R.string.unknown),
                                StringResources.getString(R.string.unknown)
                            )
                        )
                    }
                    // Re-reads the string that the saveAssociatedDevice calls above have just
                    // written in the current format.
                    forwardAddresses =
                        gson.fromJson(
                            AppPreferences.inMirrorDeviceAddresses,
                            AssociatedDevices::class.java
                        )
                    return forwardAddresses
                }

                // Empty or absent legacy data returns null and leaves the stored string as it was.
                return null

            }
        }

        return forwardAddresses
    }

    fun getBluetoothDeviceItems(context: Context): ArrayList<BluetoothDeviceItem> {
        var associatedDevicesList = ArrayList<BluetoothDeviceItem>()
        var associatedDevices: AssociatedDevices? = DeviceUtils.loadAssociatedDevices()

        // BLUETOOTH_CONNECT is required only from Android 12 (S) on; without it the returned list
        // is empty.
        if (context.checkSelfPermission(
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        ) {
            if (associatedDevices != null) {
                associatedDevices.associatedDevices?.forEach { deviceItem ->
                    var deviceName = deviceItem.name
                    var macAddress = deviceItem.macAddress
                    // The connected GATT devices are queried again for each saved device, and a
                    // match needs exact address string equality.
                    var bluetoothManager =
                        HomeLinkConnectApp.instance.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                    var isConnected =
                        bluetoothManager.getConnectedDevices(BluetoothProfile.GATT).any {
                            it.address == deviceItem.macAddress
                        }
                    associatedDevicesList.add(
                        BluetoothDeviceItem(
                            macAddress,
                            deviceName,
                            isConnected
                        )
                    )
                }

            }

        }
        return associatedDevicesList
    }


    /**
     * Adds up top offsets along the parent chain until the parent is topLevelView or is not a
     * View. For example, a view with top 10 in a parent with top 30 whose parent is topLevelView
     * gives 40. If topLevelView is not an ancestor, the sum runs to the root.
     */
    fun getTopOffset(view: View, topLevelView: View): Int {
        var currentView = view
        var top = currentView.top
        while (true) {
            val parent = currentView.parent
            if (parent !is View || parent == topLevelView) {
                return top
            }
            currentView = parent
            top += currentView.top
        }
    }

    /**
     * Case-insensitive substring match against each back-stack destination's string form, so a
     * short name can match longer destination strings.
     */
    fun hasDestination(navController: NavController, name: String): Boolean {
        val lowerCaseString = name.lowercase()
        navController.currentBackStack.value.forEach {
            if (it.destination.toString().lowercase().contains(lowerCaseString)) {
                return true
            }
        }

        return false

    }

    /**
     * Only the left compound drawable (index 0) is tinted, and it is set back as the relative
     * start drawable while the top, end and bottom drawables are cleared.
     */
    fun tintDrawableStart(textView: TextView, @ColorRes color: Int) {
        textView.compoundDrawables[0]?.let {
            val wrappedDrawable = DrawableCompat.wrap(it)
            DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(textView.context, color))
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(wrappedDrawable, null, null, null)
        }
    }


    /**
     * If nothing is stored, nothing is written. If no entry matches, removing null leaves the list
     * unchanged and it is still rewritten.
     */
    fun removeAssociatedDevice(macAddress: String) {
        var associatedDevices: AssociatedDevices? = loadAssociatedDevices()
        if (associatedDevices != null) {
            var elementToRemove =
                associatedDevices.associatedDevices?.find { it.macAddress == macAddress }

            associatedDevices.associatedDevices?.remove(elementToRemove)

            AppPreferences.inMirrorDeviceAddresses = Gson().toJson(associatedDevices)
        }
    }

    /**
     * Upsert by macAddress: an existing entry that differs is removed and the new item appended at
     * the end, an equal entry is left alone, and an unknown address is appended.
     */
    fun saveAssociatedDevice(associatedDeviceItem: AssociatedDeviceItem) {
        var gson = Gson()
        var associatedDevices: AssociatedDevices? = loadAssociatedDevices()
        if (associatedDevices != null) {
            var existingDevice =
                associatedDevices.associatedDevices?.find { it.macAddress == associatedDeviceItem.macAddress }

            if (existingDevice != null) {
                if (existingDevice != associatedDeviceItem) {
                    associatedDevices.associatedDevices.remove(existingDevice)
                    associatedDevices.associatedDevices.add(associatedDeviceItem)
                }
            } else {
                // If the stored object has no list, the safe call skips the add and the object is
                // rewritten without the item.
                associatedDevices.associatedDevices?.add(associatedDeviceItem)
            }

            AppPreferences.inMirrorDeviceAddresses = gson.toJson(associatedDevices)
        }

        // Also reached during legacy migration, since the stored string has just been cleared.
        if (associatedDevices == null) {
            AppPreferences.inMirrorDeviceAddresses =
                gson.toJson(AssociatedDevices(arrayListOf(associatedDeviceItem)))
        }


    }
}
