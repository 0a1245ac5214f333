package events

import android.bluetooth.BluetoothDevice
import app.homelink.PairingStatus
import app.homelink.PowerState
import app.homelink.YesNo
import com.dortefen.homelink.connect.model.nimbus.Button

// Events BleInMirrorUtils posts on HomeLinkConnectApp.instance.bluetoothEventBus when a characteristic
// of the mirror changes. Most carry nothing: the new values are in HomeLinkState.

/** The mirror's bonding status characteristic reported bondState. */
class BondStateEvent(val device: BluetoothDevice, val bondState: PairingStatus.BondState)

/** Exactly one mirror button went from inactive to active. */
class ButtonPressEvent

/** A press of the button at buttonIndex, which the cloud lists as exposed. */
class ButtonPressedEvent(val buttonIndex: Int, val button: Button)

/** The mirror answered a channel actuate. */
class ChannelActuateEvent

/** The mirror confirmed a channel delete. */
class ChannelDeleteEvent

/** The RF capability of the three buttons was reported. */
class RfChannelUpdateEvent

/** The HomeLink programming state changed. */
class HomeLinkStatusEvent

/** The door status of the selected channel changed. */
class DoorStatusChangedEvent

class CompassDisplayStateEvent(val displayState: PowerState, val displayStatePersistence: YesNo)

class CompassHeadingEvent

class CompassZoneEvent
