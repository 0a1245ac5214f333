/*
 * Decodes BLE advertisements and GATT characteristic notifications from a HomeLink mirror device,
 * and encodes the command bytes written back to it. onCharacteristicChanged routes each
 * notification by characteristic UUID, either to a string field of the shared HomeLinkState
 * singleton or to a per-characteristic handler that unpacks bit fields into that state and posts
 * events on the app's Bluetooth EventBus. When the status handler sees a single new button press,
 * it resolves the BLE device to a cloud device and asks the Nimbus API for its buttons.
 * ButtonStatusCallback then posts a press event for each matching button that is exposed to the
 * cloud. The build* functions are pure encoders whose byte layouts mirror the ones the handlers
 * decode.
 */
package app.ble

import org.greenrobot.eventbus.EventBus
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.content.Context
import android.os.ParcelUuid
import android.util.Log
import api.NimbusApiClient
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.model.nimbus.Button
import com.dortefen.homelink.connect.model.nimbus.response.NimbusErrorEnvelope
import com.dortefen.homelink.connect.model.nimbus.response.NimbusResponseEnvelope
import app.devices.CloudDeviceManager
import app.devices.HomeLinkState
import app.devices.NotificationHelper
import events.BondStateEvent
import events.ButtonPressEvent
import events.ButtonPressedEvent
import events.ChannelActuateEvent
import events.ChannelDeleteEvent
import events.ChannelCommand
import events.CompassDisplayStateEvent
import events.CompassHeadingEvent
import events.CompassZoneEvent
import events.DoorStatusChangedEvent
import events.HomeLinkStatusEvent
import events.RfChannelUpdateEvent
import app.homelink.AccessMode
import app.homelink.HomelinkStatus.ButtonState
import app.homelink.HomelinkStatus.DoorStatus
import app.homelink.HomelinkStatus.ProgrammingState
import app.homelink.MessageType
import app.homelink.PairingStatus
import app.homelink.PowerState
import app.homelink.ProgrammingAction
import app.homelink.RequestStatus
import app.homelink.YesNo
import retrofit2.Response
import nimbus.NimbusCall
import resources.DeviceUtils
import resources.StringResources
import java.nio.charset.Charset
import java.util.UUID

object BleInMirrorUtils {

    /**
     * Every event from the handlers below goes to this app-wide Bluetooth bus, not to the default
     * EventBus.
     */
    private val eventBus: EventBus = HomeLinkConnectApp.instance.bluetoothEventBus
    /**
     * Gates only the cloud button lookup in handleHlcStatus; ButtonPressEvent is still posted
     * while this is false.
     */
    private var enabled = true

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    // Look for the "128 Bit Service Data" record (TYPE == 0x21, LENGTH == 24) and return the index of the UUID start
    private fun find128BitUuidOffset(bytes: ByteArray): Int? {
        // i always points at a record's length byte, which counts the type byte plus the data
        // bytes. Example: for [02 01 06 18 21 ...], the record at 0 has length 2, the type is read
        // at 1, and i jumps to 3. At 3 the length is 24 (0x18) and the type is 0x21, so the result
        // is 5.
        var i = 0
        while (i < bytes.size) {
            val len = bytes[i].toUByte().toInt()
            // This stops on a zero-length record (the padding that ends an advertisement) and on a
            // record whose declared length would run past the array.
            if (i + len >= bytes.size || len < 1) break

            val type = bytes[++i].toUByte().toInt()
            if (type == 0x21 && len == 24) {
                Log.d("BleInMirrorUtils", "Found 128 Bit Service UUID record")
                return i + 1    // caller will read 16 bytes starting here
            }

            i += len
        }

        return null
    }

    /**
     * This builds a new empty array on every read and logs it.
     */
    private val emptyBytes: ByteArray
        get() {
            Log.d("BleInMirrorUtils", " byteArrayOf(): { }")
            return byteArrayOf()
        }

    private fun packTwoBytes(firstByte: Byte, secondByte: Byte): ByteArray {
        Log.d("BleInMirrorUtils", " byteArrayOf(): { $firstByte, $secondByte }")
        return byteArrayOf(firstByte, secondByte)
    }

    private fun packOneByte(byte: Byte): ByteArray {
        Log.d("BleInMirrorUtils", " byteArrayOf(): { $byte }")
        return byteArrayOf(byte)
    }

    /**
     * The byte at offset becomes the least significant byte. Example: 01 02 00 00 00 00 00 00
     * yields 0x0201 = 513. Masking with 0xFF keeps negative bytes from sign-extending into the
     * upper bits.
     */
    private fun readLongLE(bytes: ByteArray, offset: Int): Long {
        var value = 0L
        for (i in 0..7) {
            value = value or ((bytes[offset + i].toLong() and 0xFF) shl (8 * i))
        }
        return value
    }

    /**
     * This returns true when the advertisement lists the HomeLink service UUID, or when the top
     * bit is set in the HomeLink service data or in raw byte 27. A missing or empty service data
     * entry counts as an unset bit.
     */
    fun hasBleInMirrorFlag(scanRecord: ScanRecord): Boolean {
        scanRecord.serviceUuids?.find { uuid ->
            uuid.uuid == BleUuids.homelinkService
        }?.let {
            Log.d("BleInMirrorUtils", "Found BleInMirror Service UUID match")
            return true
        }

        val bytes = scanRecord.serviceData[ParcelUuid(BleUuids.homelinkService)]
        val bitMask = if (bytes != null && bytes.isNotEmpty()) bytes.first().toInt() and 0x80 else 0

        val rawBytes = scanRecord.bytes

        // Top bit of the service data or of byte 27 of the raw record
        if (bitMask shr 7 == 1 ||
            (rawBytes.size > 27 && (rawBytes[27].toInt() and 0x80) shr 7 == 1)) {
            return true
        }

        return false
    }

    /**
     * This checks the parsed service UUID list first, then falls back to scanning the raw bytes
     * for a 128-bit service data record, because that record type is not reflected in
     * serviceUuids.
     */
    fun isBleInMirrorAdvertisement(scanRecord: ScanRecord): Boolean {
        scanRecord.serviceUuids?.find { uuid ->
            uuid.uuid == BleUuids.homelinkService
        }?.let {
            Log.d("BleInMirrorUtils", "Found BleInMirror Service UUID match")
            return true
        }

        // Look for the 128-bit service UUID in the raw record bytes

        val bytes = scanRecord.bytes
        val uuidBytesStartIndex = find128BitUuidOffset(bytes) ?: return false
        // This guards the 16 bytes that the two readLongLE calls consume.
        if (bytes.size < uuidBytesStartIndex + 16) return false

        // Little-endian to Big-endian
        val mostSigBits = readLongLE(bytes, uuidBytesStartIndex + 8)
        val leastSigBits = readLongLE(bytes, uuidBytesStartIndex)

        val uuid = UUID(mostSigBits, leastSigBits)
        if (uuid == BleUuids.homelinkService) {
            Log.d("BleInMirrorUtils", "Found BleInMirror Service UUID match")
        }

        return uuid == BleUuids.homelinkService

    }

    /**
     * Device information characteristics are decoded as text with the platform default charset and
     * stored straight into HomeLinkState string fields. HomeLink and compass characteristics go to
     * handlers that parse bit fields and post events. Unknown UUIDs are ignored.
     */
    fun onCharacteristicChanged(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic) {
        if (characteristic.uuid ==
            BleUuids.modelNumberCharacteristic) {
            HomeLinkState.deviceModel = String(characteristic.value, Charset.defaultCharset())
        }
        else if (characteristic.uuid ==
            BleUuids.serialNumberCharacteristic) {
            HomeLinkState.firmwareVersion = String(characteristic.value, Charset.defaultCharset())
        }
        else if (characteristic.uuid ==
            BleUuids.firmwareRevisionCharacteristic) {
            HomeLinkState.hardwareVersion = String(characteristic.value, Charset.defaultCharset())
        }
        else if (characteristic.uuid ==
            BleUuids.hardwareRevisionCharacteristic) {
            HomeLinkState.serialNumber = String(characteristic.value, Charset.defaultCharset())
        }
        else if (characteristic.uuid ==
            BleUuids.softwareRevisionCharacteristic) {
            HomeLinkState.macAddress = String(characteristic.value, Charset.defaultCharset())
        }
        else if (characteristic.uuid ==
            BleUuids.manufacturerNameCharacteristic) {
            HomeLinkState.productName = String(characteristic.value, Charset.defaultCharset())
        }

        else if (characteristic.uuid ==
            BleUuids.homelinkBondingStatusCharacteristic) {
            handleBonding(device, characteristic.value)
        }
        else if (characteristic.uuid ==
            BleUuids.homelinkStatusCharacteristic) {
            handleHlcStatus(characteristic.value, device)
        }
        else if (characteristic.uuid ==
            BleUuids.homelinkCommandCharacteristic) {
            handleCommand(characteristic.value)
        }
        else if (characteristic.uuid ==
            BleUuids.compassDisplayStateCharacteristic) {
            handleCompassDisplayState(characteristic.value)
        }
        else if (characteristic.uuid ==
            BleUuids.compassHeadingCharacteristic) {
            handleCompassHeading(characteristic.value)
        }
        else if (characteristic.uuid ==
            BleUuids.compassZoneCharacteristic) {
            handleCompassZone(characteristic.value)
        }
    }

    /**
     * Bit 0 of byte 0 gives display power and bit 0 of byte 1 gives persistence. Example: [01 00]
     * yields ON with NO. The Boolean result is false only for a short payload, and
     * onCharacteristicChanged discards it.
     */
    private fun handleCompassDisplayState(value: ByteArray): Boolean {
        if (value.size < 2) {
            Log.e("BleInMirrorUtils", "Too few bytes in characteristic")
            return false
        }

        Log.d("BleInMirrorUtils", "Compass Display State characteristic value: ${value.toUByteArray()}")

        val buffer0 = value[0].toInt()
        val buffer1 = value[1].toInt()
        val state = HomeLinkState
        state.displayState = if (buffer0 and 0b00000001 == 0b00000001) PowerState.ON else PowerState.OFF
        state.displayStatePersistence = if (buffer1 and 0b00000001 == 0b00000001) YesNo.YES else YesNo.NO
        eventBus.post(CompassDisplayStateEvent(state.displayState, state.displayStatePersistence))
        return true
    }

    private fun handleCompassHeading(value: ByteArray): Boolean {
        if (value.isEmpty()) {
            Log.e("BleInMirrorUtils", "No bytes in characteristic")
            return false
        }

        Log.d("BleInMirrorUtils", "Compass Heading characteristic value: ${value.toUByteArray()}")

        val buffer0 = value[0].toInt()
        val state = HomeLinkState
        // Masking with 255 turns the signed byte into 0..255. Example: byte 0xB4 (-76) gives
        // heading 180.
        state.heading = buffer0 and 255

        eventBus.post(CompassHeadingEvent())
        return true
    }

    private fun handleCompassZone(value: ByteArray): Boolean {
        if (value.isEmpty()) {
            Log.e("BleInMirrorUtils", "No bytes in characteristic")
            return false
        }

        Log.d("BleInMirrorUtils", "Compass Zone characteristic value: ${value.toUByteArray()}")

        val buffer0 = value[0].toInt()
        val state = HomeLinkState
        state.zone = buffer0 and 255

        eventBus.post(CompassZoneEvent())
        return true
    }

    /**
     * Byte 0 carries the access flag in bit 7 and the message type in bits 0-6. Example: 0x85
     * means flag set with type 5. Payloads of the wrong shape are ignored but still return true;
     * false means only that the payload was too short.
     */
    private fun handleCommand(value: ByteArray): Boolean {
        if (value.size < 2) {
            Log.e("BleInMirrorUtils", "Too few bytes in characteristic")
            return false
        }

        Log.d("BleInMirrorUtils", "HomeLink Command characteristic value: ${value.toUByteArray()}")

        val buffer0 = value[0].toInt()
        val getOrSet = (buffer0 and 0b10000000) shr 7 == 1
        val messageType = buffer0 and 127
        val buffer1 = value[1].toInt()

        if (messageType == MessageType.CHANNEL_LEARN.value) {
            // A learn reply is applied only when byte 1 is zero and the access flag is clear. Only
            // then is a third byte required, whose bits 0-2 give RF capability for the three
            // buttons.
            if (buffer1 != 0) {
                return true
            }

            if (getOrSet) {
                return true
            }

            if (value.size < 3) {
                Log.e("BleInMirrorUtils", "Too few bytes in characteristic")
                return false
            }

            val buffer2 = value[2].toInt()
            val state = HomeLinkState
            state.primaryButton.rfCapability = if (buffer2 and 0b00000001 == 0b00000001) ButtonState.RfCapabilityFlag.BUTTON_HAS_RF else ButtonState.RfCapabilityFlag.BUTTON_DOES_NOT_HAVE_RF
            state.secondaryButton.rfCapability = if (buffer2 and 0b00000010 == 0b00000010) ButtonState.RfCapabilityFlag.BUTTON_HAS_RF else ButtonState.RfCapabilityFlag.BUTTON_DOES_NOT_HAVE_RF
            state.tertiaryButton.rfCapability = if (buffer2 and 0b00000100 == 0b00000100) ButtonState.RfCapabilityFlag.BUTTON_HAS_RF else ButtonState.RfCapabilityFlag.BUTTON_DOES_NOT_HAVE_RF
            eventBus.post(RfChannelUpdateEvent())
        } else if (messageType == MessageType.CHANNEL_DELETE.value) {
            // A delete is reported only when the access flag is set.
            if (!getOrSet) {
                return true
            }

            eventBus.post(ChannelDeleteEvent())
        } else if (messageType == MessageType.CHANNEL_ACTUATE.value) {
            if (buffer1 != 125) {
                return true
            }

            eventBus.post(ChannelActuateEvent())
        }

        return true
    }

    /**
     * Byte 0 is the programming state, the low nibble of byte 1 is the door status, bits 0-2 of
     * byte 2 are button activity and bit 7 is the error flag. Byte 3 is the channel and the high
     * nibble of byte 4 is inhibit. Example: byte 4 = 0xA3 gives inhibit 10.
     */
    private fun handleHlcStatus(value: ByteArray, device: BluetoothDevice): Boolean {
        if (value.size < 5) {
            Log.e("BleInMirrorUtils", "Too few bytes in characteristic")
            return false
        }

        Log.d("BleInMirrorUtils", "HomeLink Status characteristic value: ${value.toUByteArray()}")

        val state = HomeLinkState
        // The previous values must be captured before the fields below overwrite them, otherwise
        // no change could be detected.
        val previousFirstButtonActivity = state.primaryButton.activity
        val previousSecondButtonActivity = state.secondaryButton.activity
        val previousThirdButtonActivity = state.tertiaryButton.activity
        val previousProgrammingState = state.programmingState
        val previousDoorStatus = state.doorStatus

        state.programmingState = value[0].toInt() and 255
        state.doorStatus = value[1].toInt() and 15
        val buffer2 = value[2].toInt()
        state.primaryButton.activity = if (buffer2 and 0b00000001 == 0b00000001) ButtonState.ButtonActivity.BUTTON_ACTIVE else ButtonState.ButtonActivity.BUTTON_INACTIVE
        state.secondaryButton.activity = if (buffer2 and 0b00000010 == 0b00000010) ButtonState.ButtonActivity.BUTTON_ACTIVE else ButtonState.ButtonActivity.BUTTON_INACTIVE
        state.tertiaryButton.activity = if (buffer2 and 0b00000100 == 0b00000100) ButtonState.ButtonActivity.BUTTON_ACTIVE else ButtonState.ButtonActivity.BUTTON_INACTIVE
        state.error = (buffer2 and 0b10000000) shr 7
        state.channel = value[3].toInt() and 255
        state.inhibit = (value[4].toInt() and 240) shr 4

        // Events fire only on change, so a repeated identical status notification posts nothing.
        if (state.programmingState != previousProgrammingState) {
            eventBus.post(HomeLinkStatusEvent())

            if (state.programmingState == ProgrammingState.ERASED.value ||
                state.programmingState == ProgrammingState.PROGRAMMED_FIX_CODE.value ||
                state.programmingState == ProgrammingState.PROGRAMMED_ROLLING_CODE.value) {          // Programing event has occurred

                // A CHANNEL_LEARN GET is queued only when the bond state is BONDED; until then,
                // programming changes post just the status event.
                if (state.deviceInfo.pairingState == PairingStatus.BondState.BONDED) {
                    eventBus.post(
                        ChannelCommand(
                            AccessMode.GET,
                            BleUuids.homelinkCommandCharacteristic,
                            null,
                            MessageType.CHANNEL_LEARN))
                }
            }
        }

        if (state.doorStatus != previousDoorStatus) {
            // The notification is updated before DoorStatusChangedEvent is posted.
            showDoorStatusNotification()
            eventBus.post(DoorStatusChangedEvent())
        }

        // Count buttons that changed from INACTIVE to ACTIVE

        var numberOfButtonsPressed = 0
        // Only rising edges count. A button that stays active across notifications is not counted
        // again.
        if (previousFirstButtonActivity == ButtonState.ButtonActivity.BUTTON_INACTIVE &&
            state.primaryButton.activity == ButtonState.ButtonActivity.BUTTON_ACTIVE) {
            numberOfButtonsPressed += 1
        }
        if (previousSecondButtonActivity == ButtonState.ButtonActivity.BUTTON_INACTIVE &&
            state.secondaryButton.activity == ButtonState.ButtonActivity.BUTTON_ACTIVE) {
            numberOfButtonsPressed += 1
        }
        if (previousThirdButtonActivity == ButtonState.ButtonActivity.BUTTON_INACTIVE &&
            state.tertiaryButton.activity == ButtonState.ButtonActivity.BUTTON_ACTIVE) {
            numberOfButtonsPressed += 1
        }

        // Exactly one new press is required. If two or three buttons rise in the same
        // notification, no ButtonPressEvent is posted and no lookup starts.
        if (numberOfButtonsPressed == 1) {
            eventBus.post(ButtonPressEvent())

            if (!enabled) {
                return true
            }

            // execute() is Retrofit's synchronous call, so this blocks the notifying thread until
            // the connections response arrives.
            val platformConnections = NimbusApiClient.api.listConnections().execute()?.body()?.data
            if (platformConnections == null || platformConnections.isEmpty()) {
                return true
            }
            // The chain goes from the BLE MAC address to the stored associated device, then by
            // serial number to the cloud device. Any missing link ends handling quietly with true.
            val associatedDevices = DeviceUtils.loadAssociatedDevices() ?: return true
            val cloudDevices = CloudDeviceManager.deviceList
            val associatedDeviceItem = associatedDevices.associatedDevices
                ?.firstOrNull { it.macAddress == device.address } ?: return true
            val cloudDevice = cloudDevices.firstOrNull {
                 it.serialNumber == associatedDeviceItem.serialNumber
            } ?: return true

            // Every button active now gets a request, not only the one that just rose. Each
            // request carries its own ButtonState so the callback can find its index.
            for (buttonState in HomeLinkState.buttons) {
                if (buttonState.activity == ButtonState.ButtonActivity.BUTTON_ACTIVE) {
                    NimbusApiClient.api.listButtons(cloudDevice.id).enqueue(
                        (ButtonStatusCallback(buttonState)))
                }
            }
        }

        return true
    }

    /**
     * The bond state changes only for the three known values. Any other byte keeps the previous
     * state, but the event is still posted with it.
     */
    private fun handleBonding(device: BluetoothDevice, value: ByteArray): Boolean {
        if (value.isEmpty()) {
            Log.e("BleInMirrorUtils", "No bytes in characteristic")
            return false
        }

        Log.d("BleInMirrorUtils", "HomeLink Bonding characteristic value: ${value.toUByteArray()}")

        val buffer0 = value[0].toInt()
        when (buffer0) {
            PairingStatus.BondState.NOT_PAIRED_NOT_BONDED.value -> HomeLinkState.deviceInfo.pairingState =
                PairingStatus.BondState.NOT_PAIRED_NOT_BONDED
            PairingStatus.BondState.PAIRED_NOT_BONDED.value -> HomeLinkState.deviceInfo.pairingState =
                PairingStatus.BondState.PAIRED_NOT_BONDED
            PairingStatus.BondState.BONDED.value -> HomeLinkState.deviceInfo.pairingState =
                PairingStatus.BondState.BONDED
        }

        eventBus.post(BondStateEvent(device, HomeLinkState.deviceInfo.pairingState))
        return true
    }

    /**
     * OPENING and CLOSING show a notification on the two-way status channel. OPEN and CLOSED
     * cancel it, and any other status leaves it as it is.
     */
    private fun showDoorStatusNotification() {
        val state = HomeLinkState
        if (state.doorStatus == DoorStatus.OPENING.value ||
            state.doorStatus == DoorStatus.CLOSING.value) {
            val text =
                if (state.doorStatus == DoorStatus.OPENING.value) StringResources.getString(R.string.two_way_status_notification_opening_text)
                else if (state.doorStatus == DoorStatus.CLOSING.value) StringResources.getString(R.string.two_way_status_notification_closing_text)
                else StringResources.getString(R.string.two_way_status_notification_unknown_status_change_text)
            NotificationHelper.showNotification(
                NotificationHelper.ChannelId.TWO_WAY_STATUS_CHANNEL_ID, text
            )
        } else if (state.doorStatus == DoorStatus.OPEN.value ||
            state.doorStatus == DoorStatus.CLOSED.value) {
            NotificationHelper.cancelNotification(
                NotificationHelper.ChannelId.TWO_WAY_STATUS_CHANNEL_ID
            )
        }
    }

    /**
     * The payload size depends on the target characteristic: two bytes for display state, one for
     * zone (secondByte is dropped), and none for decalibrate or any other UUID.
     */
    fun buildCharacteristicBytes(characteristic: UUID, firstByte: Byte, secondByte: Byte): ByteArray {
        return if (characteristic == BleUuids.compassDisplayStateCharacteristic) {           // Two byte data
            packTwoBytes(firstByte, secondByte)
        } else if (characteristic == BleUuids.compassZoneCharacteristic) {                  // One byte data
            packOneByte(firstByte)
        } else if (characteristic == BleUuids.compassDecalibrateCharacteristic) {           // No data
            emptyBytes
        } else {
            byteArrayOf()
        }
    }

    /**
     * The result is always 4 bytes. Byte 0 is the HLC_STATUS type with bit 7 set for SET, byte 1
     * is a mask of cloud-exposed buttons, byte 2 is zero, and byte 3 is the action value.
     */
    fun buildHlcRequest(getOrSet: AccessMode, hlcRequest: ProgrammingAction, buttonsData: List<Button>): ByteArray {
        val bytes = ByteArray(4)

        val buffer0value = when (getOrSet) {
            AccessMode.GET -> MessageType.HLC_STATUS.value or 0b00000000
            AccessMode.SET -> MessageType.HLC_STATUS.value or 0b10000000
        }.toByte()

        // Buttons are matched by their index field, not by list position. If an index is missing,
        // or an index appears twice, the first match decides that bit.
        val buttonZero = buttonsData.firstOrNull { it.index == 0 }
        val buttonOne = buttonsData.firstOrNull { it.index == 1 }
        val buttonTwo = buttonsData.firstOrNull { it.index == 2 }

        val buffer1Msb = 0b00000000.shl(2)
        val buffer1Sb = if (buttonTwo != null && buttonTwo.exposedToCloud) 0b00000001.shl(2)
            else 0b00000000.shl(2)
        val buffer1Lsb = if (buttonOne != null && buttonOne.exposedToCloud) 0b00000001.shl(1)
            else 0b00000000.shl(1)
        // Bit 0 is button 0, bit 1 is button 1 and bit 2 is button 2. Example: buttons 0 and 2
        // exposed gives 1 | 4 = 0x05.
        val buffer1 = (0b00000000 or buffer1Msb or buffer1Sb or buffer1Lsb or
                when (buttonZero != null && buttonZero.exposedToCloud) {
            true -> 0b00000001
            false -> 0b00000000
        }).toByte()

        val buffer2 = 0b00000000.toByte()

        val buffer3value = hlcRequest.value.toByte()

        bytes[0] = buffer0value
        bytes[1] = buffer1
        bytes[2] = buffer2
        bytes[3] = buffer3value
        return bytes
    }

    /**
     * The channel goes in the high nibble and the status value is ORed into the low bits. Example:
     * channel 3 gives 0x30 | status. toByte keeps only the low 8 bits, so channels above 15 lose
     * their upper bits.
     */
    fun buildChannelStatus(channel: Int, status: RequestStatus): ByteArray {
        Log.d("BleInMirrorUtils", " channel: $channel, status: $status")

        return when (status) {
            RequestStatus.IDLE -> {
                byteArrayOf((channel.shl(4) or RequestStatus.IDLE.value).toByte())
            }
            RequestStatus.REQUEST_PENDING -> {
                byteArrayOf((channel.shl(4) or RequestStatus.REQUEST_PENDING.value).toByte())
            }
            RequestStatus.REQUEST_SUCCESSFUL -> {
                byteArrayOf((channel.shl(4) or RequestStatus.REQUEST_SUCCESSFUL.value).toByte())
            }
            RequestStatus.REQUEST_FAILED -> {
                byteArrayOf((channel.shl(4) or RequestStatus.REQUEST_FAILED.value).toByte())
            }
        }
    }

    /**
     * Bit 7 (128) marks SET, as in buildHlcRequest.
     */
    fun buildChannelCommand(channel: Int, messageType: MessageType, getOrSet: AccessMode): ByteArray {
        val value = when (getOrSet) {
            AccessMode.GET -> messageType.value or 0
            AccessMode.SET -> messageType.value or 128
        }

        return when (messageType) {
            MessageType.CHANNEL_ACTUATE -> {
                byteArrayOf(value.toByte(), channel.toByte(), 0x00.toByte())
            }
            // A learn GET sends only the header byte, while SET appends the raw channel number.
            MessageType.CHANNEL_LEARN -> {
                if (getOrSet == AccessMode.GET) {
                    byteArrayOf(value.toByte())
                } else {
                    byteArrayOf(value.toByte(), channel.toByte())
                }
            }
            MessageType.CHANNEL_DELETE -> {
                // Delete uses a one-hot channel mask. Example: channel 2 gives 0x04. After toByte
                // the mask fits a byte only for channels 0-7.
                byteArrayOf(value.toByte(), 1.shl(channel).toByte(), 0x00.toByte())
            }
            // This shares the delete layout and differs only in its trailing 0x01.
            MessageType.CHANNEL_UR_D_MODE -> {
                byteArrayOf(value.toByte(), 1.shl(channel).toByte(), 0x01.toByte())
            }
            else -> {
                byteArrayOf()
            }
        }
    }

    /**
     * This returns true when any device currently bonded in the system Bluetooth adapter has its
     * MAC stored among the associated devices. It returns false when none match or no associated
     * devices are stored.
     */
    val hasBondedAssociatedDevice: Boolean
        get() {
            val associatedDevices = DeviceUtils.loadAssociatedDevices() ?: return false
            val bluetoothManager = HomeLinkConnectApp.instance.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val bluetoothAdapter = bluetoothManager.adapter
            for (bondedDevice in bluetoothAdapter.bondedDevices) {
                associatedDevices.associatedDevices?.find {
                    it.macAddress == bondedDevice.address
                }?.let {
                    return true
                }
            }

            return false
        }

    /**
     * This handles the listButtons response for one ButtonState. Only onSuccess acts; server
     * errors and failures post nothing.
     */
    class ButtonStatusCallback(private val buttonState: ButtonState) : NimbusCall.Callback<NimbusResponseEnvelope<List<Button>>> {

        override fun onServerError(response: Response<*>) {

        }

        override fun onSuccess(response: Response<NimbusResponseEnvelope<List<Button>>>, data: NimbusResponseEnvelope<List<Button>>) {
            val buttons: List<Button> = data.data
            // indexOf relies on ButtonState equality. If the state is no longer in the list, it
            // returns -1, so normally no server button matches.
            val targetIndex = HomeLinkState.buttons.indexOf(buttonState)

            // The button has already been filtered for active state

            val button = buttons.firstOrNull { button -> button.index == targetIndex }
            if (button == null) {
                return
            }

            // A press event is posted only for buttons the server reports as exposed to the cloud,
            // carrying the local index and the server's Button.
            if (button.exposedToCloud) {
                eventBus.post(ButtonPressedEvent(HomeLinkState.buttons.indexOf(buttonState), button))
            }
        }

        override fun onError(response: Response<NimbusResponseEnvelope<List<Button>>>, errorResponse: NimbusErrorEnvelope) {

        }

        override fun onFailure(t: Throwable) {

        }

        override fun onNetworkFailure(t: Throwable) {

        }
    }
}
