package events

import app.homelink.AccessMode
import app.homelink.MessageType
import app.homelink.ProgrammingAction
import java.util.UUID

// Commands the screens post on HomeLinkConnectApp.instance.bluetoothEventBus; BluetoothLeService
// carries them out.

/** Starts a scan for mirrors, unless one is already running. */
class StartScanCommand

/** true starts a scan for mirrors (unless one is running), false stops it. */
class ScanEnableCommand(val enable: Boolean)

/**
 * Connects to the mirror with this address and sets the link up. With isTraining the link is
 * made afresh, even when that mirror is connected already (the end of connected training).
 */
class StartPairingCommand(val address: String, val isTraining: Boolean = false)

/** Drops the link to the mirror, and stops a scan. */
class StopPairingCommand

/**
 * A channel message (learn, actuate, delete, UR/D mode) for channelNumber, written to the
 * characteristic bleUuid; a learn GET needs no channel.
 */
class ChannelCommand(
    val accessMode: AccessMode,
    val bleUuid: UUID,
    val channelNumber: Int?,
    val messageType: MessageType
)

/** An HLC status message: enter or leave connected programming, or only send the cloud button mask. */
class ProgrammingCommand(val accessMode: AccessMode, val action: ProgrammingAction)

/** Reads the characteristic; its value arrives as the event that characteristic maps to. */
class ReadCharacteristicEvent(val uuid: UUID)

/** Writes the characteristic with the bytes BleInMirrorUtils.buildCharacteristicBytes makes of first and second. */
class WriteCharacteristicEvent(val uuid: UUID, val first: Byte, val second: Byte)
