package events

import android.bluetooth.BluetoothDevice
import com.dortefen.homelink.connect.ble.BluetoothLeService

// Events BluetoothLeService posts on HomeLinkConnectApp.instance.bluetoothEventBus.

/** The outcome of the checks made when the service is started. */
class BleServiceEvent(val result: BluetoothLeService.StartResult)

/** The service took a start (true) or stopped (false). */
class BleServiceRunningEvent(val isRunning: Boolean)

/** A mirror was seen while scanning; accepted when its advertisement shows it is ready to pair. */
class DeviceFoundEvent(val device: BluetoothDevice, val accepted: Boolean)

/** The link to this device came up or went down; HomeLinkState.connectionStatus tells which. */
class DeviceConnectionEvent(val device: BluetoothDevice)

/** The connected mirror's information has been read into HomeLinkState; deviceName is its advertised name. */
class PairingInfoEvent(val deviceName: String)

/** No connection could be made within the connection timeout. */
class BluetoothTimeoutEvent

/** The scan found no mirror ready to pair within the scan timeout. */
class ScanTimeoutEvent

class ScanStartedEvent

class ScanStoppedEvent

/** The mirror refused a channel command: it is not in a state to carry it out. */
class ConditionsNotMetEvent
