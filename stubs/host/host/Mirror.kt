/*
 * Stands in for the HomeLink in-mirror module, a Bluetooth LE device, on the host's side of
 * Robolectric's Bluetooth shadows (which link the app's GATT client to no device). It advertises
 * as a mirror, accepts a connection and bonding, holds the GATT database of app/ble/BleUuids with
 * its device information, keeps its three buttons' programming state and answers the commands
 * the app writes with the notifications of the protocol. A test acts as the user at the mirror:
 * press a button, hold the handheld remote to it while it learns, see a garage door move.
 */
package host

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.ble.BleUuids
import app.homelink.HomelinkStatus.DoorStatus
import app.homelink.HomelinkStatus.ProgrammingState
import app.homelink.MessageType
import app.homelink.ProgrammingAction
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothManager
import org.robolectric.util.ReflectionHelpers

class Mirror(
    val address: String = "C4:7D:46:3A:51:0E",
    val name: String = "HomeLink Mirror",
    val serialNumber: String = "HL2160A0042",
    val model: String = "2160-02",
    val firmware: String = "3.1.4",
    val hardware: String = "B",
    val manufacturer: String = "Dortefen",
) {
    /** One of the three buttons: the code it learned (if any), D-mode, and its garage door's two-way status. */
    class Button {
        var programmed = false
            internal set
        var rollingCode = false
            internal set
        var dMode = false
            internal set
        var door = DoorStatus.NONE
            internal set
    }

    val buttons = List(3) { Button() }

    /** Bonding status as the module reports it: 0 none, 1 paired (waiting for a press to verify), 2 bonded. */
    var bondingStatus = 0
        private set
    /** Connected programming, entered and left by the app's HLC request; the module then transmits only on request. */
    var connectedProgramming = false
        private set
    /** Which buttons the app reports as exposed to the cloud (HLC request, bit n = button n). */
    var cloudMask = 0
        private set
    var displayOn = true
        private set
    var displayPersistent = true
        private set
    var heading = 0x40
        private set
    var zone = 8
        private set

    /** In pairing mode, entered by holding a button, until a phone bonds. */
    private var pairable = false
    private var state = ProgrammingState.NONE
    private var channel = 15
    private var learning: Int? = null
    private var link: Bridge? = null
    private val pending = ArrayList<BluetoothGatt>()
    private val handler = Handler(Looper.getMainLooper())
    private val learnTimeout = Runnable { learning?.let { learning = null; status(ProgrammingState.PROGRAMMING_TIMEOUT, it) } }

    private val context: Context = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address)

    val connected: Boolean get() = link != null

    /** Out of range (or powered off) the module drops its link and connects no one until it is back. */
    var inRange = true
        set(value) {
            field = value
            if (!value) link?.let { shadowOf(it.gatt).notifyDisconnection(address) }
            else pending.lastOrNull { !shadowOf(it).isClosed }?.let { connectLater(it) }
            if (value) pending.clear()
        }

    // The GATT database. Device information sits where the app reads each value (BleInMirrorUtils):
    // serial number in 2A27, firmware in 2A25, hardware in 2A26, and the module's address in 2A28.
    private val statusChar = characteristic(BleUuids.homelinkStatusCharacteristic, PROPERTY_READ or PROPERTY_NOTIFY, statusBytes())
    private val bondingChar = characteristic(BleUuids.homelinkBondingStatusCharacteristic, PROPERTY_READ or PROPERTY_NOTIFY, byteArrayOf(0))
    private val commandChar = characteristic(BleUuids.homelinkCommandCharacteristic, PROPERTY_WRITE or PROPERTY_NOTIFY, null)
    private val displayChar = characteristic(BleUuids.compassDisplayStateCharacteristic, PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY, displayBytes())
    private val headingChar = characteristic(BleUuids.compassHeadingCharacteristic, PROPERTY_READ or PROPERTY_NOTIFY, byteArrayOf(heading.toByte()))
    private val zoneChar = characteristic(BleUuids.compassZoneCharacteristic, PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY, byteArrayOf(zone.toByte()))
    private val services = listOf(
        service(BleUuids.deviceInfoService,
            characteristic(BleUuids.modelNumberCharacteristic, PROPERTY_READ, model.toByteArray()),
            characteristic(BleUuids.serialNumberCharacteristic, PROPERTY_READ, firmware.toByteArray()),
            characteristic(BleUuids.firmwareRevisionCharacteristic, PROPERTY_READ, hardware.toByteArray()),
            characteristic(BleUuids.hardwareRevisionCharacteristic, PROPERTY_READ, serialNumber.toByteArray()),
            characteristic(BleUuids.softwareRevisionCharacteristic, PROPERTY_READ, address.toByteArray()),
            characteristic(BleUuids.manufacturerNameCharacteristic, PROPERTY_READ, manufacturer.toByteArray())),
        service(BleUuids.homelinkService, bondingChar, statusChar, commandChar),
        service(BleUuids.compassService, displayChar, headingChar, zoneChar,
            characteristic(BleUuids.compassDecalibrateCharacteristic, PROPERTY_WRITE, null)),
    )

    /**
     * Puts the module in the air: it advertises, and the phone's connections to it reach it.
     * [bonded]: it was paired with this phone before (the phone keeps the bond, the module reports 2).
     */
    fun install(bonded: Boolean = false): Mirror {
        shadowOf(device).apply {
            setName(name)
            setType(BluetoothDevice.DEVICE_TYPE_LE)
            setCreatedBond(true)
            setGattConnectionInterceptor { gatt -> attach(gatt) }
        }
        if (bonded) {
            bondingStatus = 2
            bondingChar.value = byteArrayOf(2)
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
            shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
        }
        advertise()
        return this
    }

    /**
     * A press of button [button] (0..2), held [holdMillis]. While a new bond waits for it, the
     * press verifies the bond. Unpaired and unconnected, a hold of 3 s puts the module in pairing
     * mode (it advertises that it can pair). Otherwise the status notification carries the
     * button's bit, and a programmed button transmits its code unless the app holds the module in
     * connected programming.
     */
    fun press(button: Int, holdMillis: Long = 500) {
        if (bondingStatus == 1) {
            bondingStatus = 2
            update(bondingChar, byteArrayOf(2))
            return
        }
        if (bondingStatus == 0 && link == null && holdMillis >= PAIRING_HOLD_MS) {
            handler.postDelayed({ pairable = true; advertise() }, PAIRING_HOLD_MS)
        }
        val transmits = buttons[button].programmed && !connectedProgramming
        status(if (transmits) transmitState(button) else state, button, 1 shl button)
        handler.postDelayed({ status(if (transmits) idleState() else state, button) }, holdMillis)
    }

    /** Button [button] learned a remote's code by hand (manual training), without the app. */
    fun learn(button: Int, rollingCode: Boolean = false) {
        buttons[button].programmed = true
        buttons[button].rollingCode = rollingCode
    }

    /** The handheld remote sends its code to the mirror: the channel that is learning takes it. */
    fun remote(rollingCode: Boolean = false): Boolean {
        val button = learning ?: return false
        learning = null
        handler.removeCallbacks(learnTimeout)
        buttons[button].programmed = true
        buttons[button].rollingCode = rollingCode
        status(if (rollingCode) ProgrammingState.PROGRAMMED_ROLLING_CODE else ProgrammingState.PROGRAMMED_FIX_CODE, button)
        return true
    }

    /** The garage door of button [button] reports its two-way status. */
    fun door(button: Int, status: DoorStatus) {
        buttons[button].door = status
        status(state, button)
    }

    // ------------------------------------------------------------ protocol

    /** Status: [programming state, door status (low nibble), button bits, channel, inhibit (high nibble)]. */
    private fun statusBytes(buttonBits: Int = 0): ByteArray =
        byteArrayOf(state.value.toByte(), ((buttons.getOrNull(channel)?.door ?: DoorStatus.NONE).value and 15).toByte(),
            buttonBits.toByte(), channel.toByte(), 0)

    private fun status(newState: ProgrammingState, newChannel: Int, buttonBits: Int = 0) {
        state = newState
        channel = newChannel
        update(statusChar, statusBytes(buttonBits))
    }

    private fun idleState() = if (connectedProgramming) ProgrammingState.CONNECTED_PROGRAMMING else ProgrammingState.NONE

    private fun transmitState(button: Int) =
        if (buttons[button].rollingCode) ProgrammingState.TX_ROLLING_CODE else ProgrammingState.TX_FIX_CODE

    private fun rfMask() = buttons.indices.filter { buttons[it].programmed }.fold(0) { mask, i -> mask or (1 shl i) }

    private fun displayBytes() = byteArrayOf(if (displayOn) 1 else 0, if (displayPersistent) 1 else 0)

    /** A command written to the command characteristic: byte 0 is the message type, bit 7 set for SET. */
    private fun command(bytes: ByteArray) {
        if (bytes.isEmpty()) return
        val set = bytes[0].toInt() and 0x80 != 0
        val type = bytes[0].toInt() and 0x7F
        fun arg(i: Int) = bytes.getOrElse(i) { 0 }.toInt() and 0xFF
        fun channels(mask: Int) = buttons.indices.filter { mask and (1 shl it) != 0 }
        when (type) {
            MessageType.CHANNEL_LEARN.value -> if (!set) {
                update(commandChar, byteArrayOf(MessageType.CHANNEL_LEARN.value.toByte(), 0, rfMask().toByte()))
            } else if (arg(1) in buttons.indices) {
                update(commandChar, bytes.copyOf(2))
                learning = arg(1)
                handler.removeCallbacks(learnTimeout)
                handler.postDelayed(learnTimeout, LEARN_TIMEOUT_MS)
                status(ProgrammingState.PROGRAMMING, arg(1))
            }
            MessageType.CHANNEL_ACTUATE.value -> if (set && arg(1) in buttons.indices) {
                val button = arg(1)
                // 125: the code went out; a button with nothing learned has nothing to send.
                update(commandChar, byteArrayOf(type.toByte(), if (buttons[button].programmed) 125 else 0, button.toByte()))
                if (buttons[button].programmed) {
                    status(transmitState(button), button)
                    handler.postDelayed({ status(idleState(), button) }, TRANSMIT_MS)
                }
            }
            MessageType.CHANNEL_DELETE.value -> if (set) {
                val erased = channels(arg(1))
                erased.forEach { buttons[it].programmed = false; buttons[it].rollingCode = false; buttons[it].dMode = false }
                update(commandChar, byteArrayOf(bytes[0], arg(1).toByte(), 0))
                erased.firstOrNull()?.let { status(ProgrammingState.ERASED, it) }
            }
            MessageType.CHANNEL_UR_D_MODE.value -> if (set) {
                val on = arg(2) == 1
                channels(arg(1)).forEach { buttons[it].dMode = on }
                update(commandChar, byteArrayOf(bytes[0], arg(1).toByte(), arg(2).toByte()))
                channels(arg(1)).firstOrNull()?.let { status(if (on) ProgrammingState.URD_RECEIVER_MODE else idleState(), it) }
            }
            MessageType.HLC_STATUS.value -> {
                if (set) {
                    cloudMask = arg(1) and 7
                    when (arg(3)) {
                        ProgrammingAction.ENTER_CONNECTED_PROGRAMMING.value -> connectedProgramming = true
                        ProgrammingAction.EXIT_CONNECTED_PROGRAMMING.value -> connectedProgramming = false
                    }
                }
                val action = if (connectedProgramming) ProgrammingAction.ENTER_CONNECTED_PROGRAMMING else ProgrammingAction.EXIT_CONNECTED_PROGRAMMING
                update(commandChar, byteArrayOf(bytes[0], cloudMask.toByte(), 0, action.value.toByte()))
                if (set && arg(3) != ProgrammingAction.NOT_USED.value) {
                    learning = null
                    handler.removeCallbacks(learnTimeout)
                    status(idleState(), channel)
                }
            }
            MessageType.HL_STATUS.value -> update(statusChar, statusBytes())
        }
    }

    /** A write to a compass characteristic. */
    private fun compass(uuid: UUID, bytes: ByteArray) {
        when (uuid) {
            BleUuids.compassDisplayStateCharacteristic -> if (bytes.size >= 2) {
                displayOn = bytes[0].toInt() and 1 == 1
                displayPersistent = bytes[1].toInt() and 1 == 1
                update(displayChar, displayBytes())
            }
            BleUuids.compassZoneCharacteristic -> if (bytes.isNotEmpty() && bytes[0] in 1..15) {
                zone = bytes[0].toInt()
                update(zoneChar, byteArrayOf(zone.toByte()))
            }
            // Uncalibrated, the compass knows no heading until it is turned around once.
            BleUuids.compassDecalibrateCharacteristic -> {
                heading = 0xF0
                update(headingChar, byteArrayOf(heading.toByte()))
            }
        }
    }

    // ------------------------------------------------------------ radio

    /** Scans started from now on see the current advertisement, and so do the scans running (a little later, as over the air). */
    private fun advertise() {
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, advertisement()) as ScanRecord
        val result = ScanResult(device, record, -58, SystemClock.elapsedRealtimeNanos())
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(result)
        scanner.activeScans.filter { scan -> scan.scanFilters().isNullOrEmpty() || scan.scanFilters()!!.any { it.matches(result) } }
            .forEach { scan -> handler.post { scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) } }
    }

    /** Flags, then the HomeLink service UUID as 128-bit service data whose first byte has bit 7 set while the module can pair. */
    private fun advertisement(): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(2, 1, 6))
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(BleUuids.homelinkService.leastSignificantBits).putLong(BleUuids.homelinkService.mostSignificantBits).array()
        out.write(byteArrayOf(24, 0x21))
        out.write(uuid)
        out.write(byteArrayOf(if (pairable) 0x80.toByte() else 0, 0, 0, 0, 0, 0, 0))
        out.write(byteArrayOf((name.length + 1).toByte(), 9))
        out.write(name.toByteArray())
        return out.toByteArray()
    }

    private fun attach(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        services.forEach { shadow.addDiscoverableService(it) }
        services.flatMap { it.characteristics }.filter { it.properties and PROPERTY_NOTIFY != 0 }
            .forEach { shadow.allowCharacteristicNotification(it) }
        shadow.setGattCallback(Bridge(gatt, shadow.gattCallback))
        if (inRange) connectLater(gatt) else pending.add(gatt)
    }

    /** Connections come up asynchronously, after connectGatt has returned. */
    private fun connectLater(gatt: BluetoothGatt) = handler.post {
        if (!shadowOf(gatt).isClosed && inRange) shadowOf(gatt).notifyConnection(address)
    }

    /** The module learns of a new bond made by the phone on its next exchange, and waits for a press to verify it. */
    private fun checkBond() {
        if (bondingStatus == 0 && device.bondState == BluetoothDevice.BOND_BONDED) {
            bondingStatus = 1
            pairable = false
            shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
            update(bondingChar, byteArrayOf(1))
        }
    }

    /** Sets a characteristic's value; a connected client that enabled its notifications is notified. */
    private fun update(c: BluetoothGattCharacteristic, value: ByteArray) {
        @Suppress("DEPRECATION")
        c.value = value
        val bridge = link ?: return
        if (c.uuid !in bridge.notifying) return
        handler.post {
            @Suppress("DEPRECATION")
            c.value = value
            if (link === bridge) bridge.app.onCharacteristicChanged(bridge.gatt, c, value)
        }
    }

    private fun connectedDevices(): MutableList<Any> = ReflectionHelpers.getStaticField(ShadowBluetoothManager::class.java, "bleDevices")

    /**
     * Sits between the shadow's GATT client and the app's callback: the module sees each
     * exchange, and the app gets every callback later on the main looper, as from a real stack.
     */
    private inner class Bridge(val gatt: BluetoothGatt, val app: BluetoothGattCallback) : BluetoothGattCallback() {
        val notifying = HashSet<UUID>()

        private fun later(block: () -> Unit) {
            handler.post(block)
        }

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            val manager = shadowOf(context.getSystemService(BluetoothManager::class.java)!!)
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                link = this
                manager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device)
            } else if (link === this) {
                link = null
                connectedDevices().removeIf { ReflectionHelpers.callInstanceMethod<BluetoothDevice>(it, "device") == device }
            }
            later { app.onConnectionStateChange(g, status, newState) }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            later { app.onServicesDiscovered(g, status) }
        }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            checkBond()
            later { app.onCharacteristicRead(g, c, value, status) }
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            checkBond()
            val bytes = c.value?.copyOf() ?: ByteArray(0)
            later { app.onCharacteristicWrite(g, c, status) }
            later { if (c.uuid == BleUuids.homelinkCommandCharacteristic) command(bytes) else compass(c.uuid, bytes) }
        }

        @Suppress("DEPRECATION")
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (d.uuid == BleUuids.clientCharacteristicConfig) {
                if (d.value?.any { it.toInt() != 0 } != false) notifying.add(d.characteristic.uuid) else notifying.remove(d.characteristic.uuid)
            }
            later { app.onDescriptorWrite(g, d, status) }
            later { checkBond() }
        }
    }

    private companion object {
        const val LEARN_TIMEOUT_MS = 30_000L
        const val TRANSMIT_MS = 500L
        const val PAIRING_HOLD_MS = 3_000L

        fun characteristic(uuid: UUID, properties: Int, value: ByteArray?) =
            BluetoothGattCharacteristic(uuid, properties, PERMISSION_READ or PERMISSION_WRITE).apply {
                @Suppress("DEPRECATION")
                this.value = value
                if (properties and PROPERTY_NOTIFY != 0) {
                    addDescriptor(BluetoothGattDescriptor(BleUuids.clientCharacteristicConfig, BluetoothGattDescriptor.PERMISSION_WRITE))
                }
            }

        fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
            BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { characteristics.forEach { addCharacteristic(it) } }
    }
}
