/*
 * Holds the connection and device state for one HomeLink unit as a single shared, mutable object.
 * connect and disconnect switch connectionStatus between Connected and Disconnected and keep the
 * address, name and pairing info in step with it. The device strings, status integers and the
 * three button states are plain fields that other code reads and writes. A lifecycle Observer
 * turns any finished button-list load, whether it succeeded or failed, into a ProgrammingCommand
 * posted on the app's Bluetooth event bus.
 */
package app.devices

import androidx.lifecycle.Observer
import app.homelink.AccessMode
import app.homelink.CompassPoint
import app.homelink.HomelinkStatus
import app.homelink.PairingStatus
import app.homelink.PowerState
import app.homelink.ProgrammingAction
import app.homelink.YesNo
import app.homelink.Zone
import data.Resource
import data.ResourceState
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.model.nimbus.Button
import events.ProgrammingCommand

/**
 * Represents the state of the HomeLink device
 */
object HomeLinkState {
    /**
     * Returns the object itself, so code that uses instance and code that uses HomeLinkState
     * directly reach the same state.
     */
    val instance get() = this

    enum class ConnectionStatus {
        Disconnected, Connecting, Connected, Disconnecting
    }

    /**
     * In this object, only connect and disconnect assign it, and they use only Connected and
     * Disconnected. The setter is public, so other code may set Connecting or Disconnecting.
     */
    var connectionStatus: ConnectionStatus = ConnectionStatus.Disconnected

    var connectedAddress: String = ""
        private set

    var connectedName: String = ""
        private set

    /**
     * disconnect replaces it with a fresh PairingStatus, and connect leaves it as it is.
     */
    var deviceInfo: PairingStatus = PairingStatus()
        private set

    private var serialNumberBackup = ""
    var deviceModel = ""
    var firmwareVersion = ""
    var hardwareVersion = ""
    var serialNumber = ""
    var macAddress = ""
    var productName = ""
    var manufacturer = ""
    var modelName = ""


    var debugEnabled: Boolean = false

    private val defaultStatus = HomelinkStatus()
    /**
     * Each of these is the Int read from a fresh HomelinkStatus at init. Later changes to
     * defaultStatus are not reflected here.
     */
    var programmingState: Int = defaultStatus.programmingState.value
    var doorStatus: Int = defaultStatus.doorStatus.value
    var channel: Int = defaultStatus.channel.value
    var error: Int = defaultStatus.error.value
    var inhibit: Int = defaultStatus.inhibit.value
    val primaryButton = HomelinkStatus.ButtonState()
    val secondaryButton = HomelinkStatus.ButtonState()
    val tertiaryButton = HomelinkStatus.ButtonState()
    /**
     * Holds the same three instances as the fields above, so a change made through buttons[0] is
     * also seen through primaryButton.
     */
    val buttons = arrayOf(primaryButton, secondaryButton, tertiaryButton)
    var autoReconnect: Boolean = false
    var displayState: PowerState = PowerState.OFF
    var displayStatePersistence: YesNo = YesNo.YES
    var heading: Int = CompassPoint.COMP_XX.value
    var zone: Int = Zone.ZONE_1.value
    private val buttonListObserver = Observer<Resource<List<Button>>> { onButtonsUpdated(it) }
    /**
     * HomeLinkConnectApp.app is read once, when this object is first initialised.
     */
    private val eventBus = HomeLinkConnectApp.app.bluetoothEventBus

    private fun onButtonsUpdated(resource: Resource<List<Button>>) {
        // Success and all four error states post the same SET command with
        // ProgrammingAction.NOT_USED, so a failed load triggers the command just as a successful
        // one does. Any other state posts nothing.
        when (resource.state) {
            ResourceState.Success,
            ResourceState.ClientError,
            ResourceState.ServerError,
            ResourceState.NetworkError,
            ResourceState.UnknownError -> eventBus.post(
                ProgrammingCommand(
                    AccessMode.SET,
                    ProgrammingAction.NOT_USED
                )
            )
            else -> {
            }
        }
    }

    fun connect(address: String, name: String) {
        // Goes straight to Connected without passing through Connecting, and keeps the existing
        // deviceInfo.
        this.connectionStatus = ConnectionStatus.Connected
        this.connectedAddress = address
        this.connectedName = name
    }

    fun disconnect() {
        this.connectionStatus = ConnectionStatus.Disconnected
        this.connectedAddress = ""
        this.connectedName = ""
        this.deviceInfo = PairingStatus()
    }

}
