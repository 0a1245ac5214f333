package app.devices

import com.dortefen.homelink.connect.model.app.BluetoothDeviceItem

/**
 * The in-mirror module the user has selected. Cleared on sign-out through
 * CloudDeviceManager.clearSelectedDevice.
 */
object DeviceSelection {

    private var device: BluetoothDeviceItem? = null

    val selectedDevice: BluetoothDeviceItem? get() = device

    fun setSelectedDevice(selected: BluetoothDeviceItem?) {
        device = selected
    }
}
