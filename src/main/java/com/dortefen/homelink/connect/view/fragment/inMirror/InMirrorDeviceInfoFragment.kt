/*
 * Shows the stored details of one paired mirror and lets the user remove it or open compass
 * diagnostics. The module arrives as the "BLE_MODULE" argument in onViewCreated. Each onResume
 * looks it up by address among the stored associated devices and fills the fields, using the
 * argument's name and address, or the "unknown" string, when nothing is stored. Removal runs only
 * after the confirmation dialog. It ends either with a dialog that offers the Bluetooth settings
 * for a bonded device or with a direct return to the main screen.
 */
package com.dortefen.homelink.connect.view.fragment.inMirror

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import app.devices.AppPreferences
import app.devices.CloudDeviceManager
import app.devices.ConnectDialogs
import app.devices.HomeLinkState
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.model.app.AssociatedDeviceItem
import com.dortefen.homelink.connect.model.app.BluetoothDeviceItem
import com.google.android.material.appbar.MaterialToolbar
import events.StopPairingCommand
import resources.DeviceUtils
import resources.StringResources

/**
 * The stored information of one mirror (argument "BLE_MODULE"), its removal, and the way to the
 * compass diagnostics of the connected mirror.
 */
class InMirrorDeviceInfoFragment : Fragment() {

    private lateinit var bleModule: BluetoothDeviceItem

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_in_mirror_device_info, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! fails here, at view creation, when the argument is missing, rather than later at
        // the first use of bleModule.
        @Suppress("DEPRECATION")
        bleModule = requireArguments().getParcelable("BLE_MODULE")!!

        val navController = findNavController()
        // The graph's start destination counts as top level. With no drawer layout and a fallback
        // that returns false, up from a screen with no parent is reported as not handled.
        val appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()
        view.findViewById<MaterialToolbar>(R.id.inMirrorDeviceInfoToolbar).setupWithNavController(navController, appBarConfiguration)

        view.findViewById<View>(R.id.inMirrorDeviceInfoCompassDiagnosticsButton).setOnClickListener {
            // This guards against a double tap. After the first tap, the current destination is
            // the diagnostics screen, and navigating this action from there would throw.
            if (navController.currentDestination?.id == R.id.inMirrorDeviceInfoFragment) {
                navController.navigate(R.id.action_inMirrorDeviceInfoFragment_to_compassDiagnosticsFragment)
            }
        }
        view.findViewById<View>(R.id.inMirrorDeviceInfoRemoveMirrorButton).setOnClickListener {
            ConnectDialogs.showBleRemoveMirrorDialog(ConnectDialogs.DialogAction({ removeMirror() }), null)
        }
    }

    /**
     * The fields are read here rather than once in onViewCreated, so they reflect stored data and
     * connection state each time the screen comes back.
     */
    override fun onResume() {
        super.onResume()
        val stored = storedDevice()
        val unknown = StringResources.getString(R.string.unknown)
        requireView().apply {
            findViewById<TextView>(R.id.inMirrorDeviceInfoNameTextView).text = stored?.name ?: bleModule.deviceName
            findViewById<TextView>(R.id.inMirrorDeviceInfoModelTextView).text = stored?.deviceModel ?: unknown
            findViewById<TextView>(R.id.inMirrorDeviceInfoSerialNumberTextView).text = stored?.serialNumber ?: unknown
            findViewById<TextView>(R.id.inMirrorDeviceInfoFirmwareRevisionTextView).text = stored?.firmwareRevision ?: unknown
            findViewById<TextView>(R.id.inMirrorDeviceInfoHardwareRevisionTextView).text = stored?.hardwareRevision ?: unknown
            findViewById<TextView>(R.id.inMirrorDeviceInfoMacAddressTextView).text = stored?.macAddress ?: bleModule.deviceAddress
            // The diagnostics talk to the mirror, so they need it connected.
            findViewById<View>(R.id.inMirrorDeviceInfoCompassDiagnosticsButton).isEnabled = isConnected()
        }
    }

    /**
     * The list is reloaded from preferences on each call, so a lookup always sees the latest
     * stored state.
     */
    private fun storedDevice(): AssociatedDeviceItem? =
        DeviceUtils.loadAssociatedDevices()?.associatedDevices?.find { it.macAddress == bleModule.deviceAddress }

    /**
     * This is false when a different mirror is the connected one, even though the status is
     * Connected.
     */
    private fun isConnected() = HomeLinkState.connectionStatus == HomeLinkState.ConnectionStatus.Connected &&
        HomeLinkState.connectedAddress == bleModule.deviceAddress

    /**
     * Drops the link, forgets the association and deletes the mirror's cloud device. A bond the
     * phone keeps can only be removed in the system settings, which the second dialog offers.
     */
    private fun removeMirror() {
        val address = bleModule.deviceAddress
        // The stored entry is read before removeAssociatedDevice, because afterwards the lookup
        // finds nothing and the serial number used for the cloud match is lost.
        val stored = storedDevice()
        if (isConnected()) HomeLinkConnectApp.instance.bluetoothEventBus.post(StopPairingCommand())
        // The cloud device is matched by the stored serial number, not by address.
        CloudDeviceManager.deviceList.find { it.serialNumber == stored?.serialNumber }
            ?.let { CloudDeviceManager.deleteCloudDevice(it) }
        DeviceUtils.removeAssociatedDevice(address)
        // This clears the preference only when it points at the mirror being removed.
        if (AppPreferences.lastConnectedMirrorDeviceAddress == address) AppPreferences.lastConnectedMirrorDeviceAddress = null

        // For a bonded device, the first dialog action opens the system Bluetooth settings and
        // then leaves, and the second action only leaves.
        if (isBonded(address)) {
            ConnectDialogs.showBleRemoveDeviceDialog(
                ConnectDialogs.DialogAction({
                    startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                    leave()
                }),
                ConnectDialogs.DialogAction({ leave() })
            )
        } else {
            leave()
        }
    }

    private fun isBonded(address: String): Boolean = try {
        val adapter = (HomeLinkConnectApp.instance.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // With no adapter, the result is false, so the settings dialog is skipped.
        adapter?.getRemoteDevice(address)?.bondState == BluetoothDevice.BOND_BONDED
    } catch (e: SecurityException) {
        false
    }

    /** The mirror's screens are gone with it: back to the main screen. */
    private fun leave() {
        val navController = findNavController()
        // popBackStack returns false when the main screen is not on the back stack; only then does
        // the code fall back to a plain navigate-up.
        if (!navController.popBackStack(R.id.mainScreenFragment, false)) navController.navigateUp()
    }
}
