package com.dortefen.homelink.connect.ble

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import api.NimbusApiClient
import app.ble.BleInMirrorUtils
import app.ble.BleUuids
import app.devices.AppPreferences
import app.devices.ButtonTriggerManager
import app.devices.CloudDeviceManager
import app.devices.HomeLinkState
import app.devices.NotificationHelper
import app.homelink.AccessMode
import app.homelink.MessageType
import app.homelink.ProgrammingAction
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.NotificationReceiver
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.model.nimbus.Button
import com.dortefen.homelink.connect.model.nimbus.response.NimbusErrorEnvelope
import com.dortefen.homelink.connect.model.nimbus.response.NimbusResponseEnvelope
import events.BleServiceEvent
import events.BleServiceRunningEvent
import events.BluetoothTimeoutEvent
import events.ButtonPressedEvent
import events.ChannelCommand
import events.ConditionsNotMetEvent
import events.DeviceConnectionEvent
import events.DeviceFoundEvent
import events.EventRegistrable
import events.PairingInfoEvent
import events.ProgrammingCommand
import events.ReadCharacteristicEvent
import events.ScanEnableCommand
import events.ScanStartedEvent
import events.ScanStoppedEvent
import events.ScanTimeoutEvent
import events.StartPairingCommand
import events.StartScanCommand
import events.StopPairingCommand
import events.WriteCharacteristicEvent
import nimbus.NimbusCall
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import resources.DeviceUtils
import resources.StringResources
import retrofit2.Response
import validation.InputValidators.RequestCode
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Keeps the Bluetooth LE link to one in-mirror HomeLink module.
 *
 * Screens start it with the extra BLE_SERVICE_EXTRA: 101 checks the conditions, reports them with
 * BleServiceEvent and BleServiceRunningEvent, and reconnects the last connected mirror when it is
 * still associated; 102 drops the link and stops the service. Everything else goes through the
 * commands on HomeLinkConnectApp.instance.bluetoothEventBus. Each value read or notified by the mirror
 * is handed to BleInMirrorUtils.onCharacteristicChanged, which updates HomeLinkState and posts the
 * protocol events.
 *
 * Service state is touched on the main thread only: GATT and scan callbacks are posted there, and
 * GATT operations run one at a time from a queue, as Android allows only one outstanding.
 */
@SuppressLint("MissingPermission")
class BluetoothLeService : Service(), EventRegistrable {

    enum class StartResult {
        SUCCESS,
        BLUETOOTH_NOT_SUPPORTED,
        BLUETOOTH_DISABLED,
        BLUETOOTH_CONNECT_DISABLED,
        FINE_LOCATION_ACCESS_DISABLED,
        COARSE_LOCATION_ACCESS_DISABLED
    }

    companion object {
        private const val TAG = "BluetoothLeService"
        private const val EXTRA = "BLE_SERVICE_EXTRA"
        private const val STOP = 102
        private const val SCAN_TIMEOUT_MS = 30_000L
        private const val CONNECT_TIMEOUT_MS = 20_000L
        private const val RETRY_DELAY_MS = 1_000L
        private const val OPERATION_TIMEOUT_MS = 5_000L

        private val deviceInformation = listOf(
            BleUuids.modelNumberCharacteristic, BleUuids.serialNumberCharacteristic,
            BleUuids.firmwareRevisionCharacteristic, BleUuids.hardwareRevisionCharacteristic,
            BleUuids.softwareRevisionCharacteristic, BleUuids.manufacturerNameCharacteristic
        )
        private val notifying = listOf(
            BleUuids.homelinkBondingStatusCharacteristic, BleUuids.homelinkStatusCharacteristic,
            BleUuids.homelinkCommandCharacteristic, BleUuids.compassDisplayStateCharacteristic,
            BleUuids.compassHeadingCharacteristic, BleUuids.compassZoneCharacteristic
        )

        private var instance: BluetoothLeService? = null

        /** The running service, or null when it is not running. */
        fun getInstance(): BluetoothLeService? = instance
    }

    private val eventBus = HomeLinkConnectApp.instance.bluetoothEventBus
    private val handler = Handler(Looper.getMainLooper())
    /** BleInMirrorUtils may call the cloud synchronously, so values are handed to it off the main thread, in order. */
    private val deliveries = Executors.newSingleThreadExecutor { Thread(it, TAG).apply { isDaemon = true } }
    private val adapter: BluetoothAdapter?
        get() = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    private var scanning = false
    private val reported = mutableSetOf<Pair<String, Boolean>>()
    private var gatt: BluetoothGatt? = null
    /** A connection asked for by a screen, which must come up before connectTimeout runs. */
    private var connecting = false
    private var ready = false
    private val operations = ArrayDeque<() -> Boolean>()
    private var operationPending = false
    private var cloudButtons: List<Button> = emptyList()

    private val scanTimeout = Runnable {
        stopScan()
        eventBus.post(ScanTimeoutEvent())
    }
    private val connectTimeout = Runnable {
        Log.d(TAG, "Connection timed out")
        dropLink()
        eventBus.post(BluetoothTimeoutEvent())
    }
    private val operationTimeout = Runnable {
        Log.w(TAG, "GATT operation got no answer")
        operationDone()
    }

    private val bondReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
            val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
            Log.d(TAG, "Bond state of ${device.address}: $state")
            // The mirror reports the outcome on its bonding status characteristic.
            if (device.address == gatt?.device?.address &&
                (state == BluetoothDevice.BOND_BONDED || state == BluetoothDevice.BOND_NONE)) {
                read(BleUuids.homelinkBondingStatusCharacteristic)
            }
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handler.post { scanResultSeen(result) }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            handler.post { results.forEach { scanResultSeen(it) } }
        }

        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "Scan failed: $errorCode")
            handler.post { stopScan() }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            handler.post { connectionStateChanged(gatt, status, newState) }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post { if (gatt === this@BluetoothLeService.gatt && status == BluetoothGatt.GATT_SUCCESS) setUp(gatt) }
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            val value = characteristic.value
            handler.post {
                if (status == BluetoothGatt.GATT_SUCCESS && value != null) deliver(gatt, characteristic, value)
                operationDone()
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            handler.post {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.w(TAG, "Write to ${characteristic.uuid} refused: $status")
                    if (characteristic.uuid == BleUuids.homelinkCommandCharacteristic) eventBus.post(ConditionsNotMetEvent())
                }
                operationDone()
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            handler.post { operationDone() }
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            val value = characteristic.value ?: return
            handler.post { deliver(gatt, characteristic, value) }
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        registerReceiver(bondReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
        registerEventBus(eventBus)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Callers use startForegroundService, which requires this even for a stop.
        goForeground()
        if (intent?.getIntExtra(EXTRA, 0) == STOP) {
            stopScan()
            dropLink()
            eventBus.post(BleServiceRunningEvent(false))
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        val result = checkConditions()
        eventBus.post(BleServiceEvent(result))
        if (canConnect(result)) {
            eventBus.post(BleServiceRunningEvent(true))
            if (gatt == null) reconnectLastMirror()
        } else {
            eventBus.post(BleServiceRunningEvent(false))
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        instance = null
        unregisterEventBus(eventBus)
        unregisterReceiver(bondReceiver)
        stopScan()
        dropLink()
        handler.removeCallbacksAndMessages(null)
        deliveries.shutdown()
        super.onDestroy()
    }

    // ---------------------------------------------------------------- commands

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(command: StartScanCommand) = startScan()

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(command: ScanEnableCommand) = if (command.enable) startScan() else stopScan()

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(command: StartPairingCommand) {
        if (!canConnect(checkConditions())) return
        val device = try {
            adapter?.getRemoteDevice(command.address)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Not a Bluetooth address: ${command.address}")
            null
        } ?: return
        if (gatt?.device?.address == device.address && !command.isTraining) {
            if (ready) return linkReady(device)
            // Already connecting on a screen's request: the events follow once the link is up. A
            // background reconnect is replaced by an attempt with a timeout.
            if (connecting) return
        }
        connect(device, autoConnect = false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(command: StopPairingCommand) {
        stopScan()
        dropLink()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(command: ChannelCommand) {
        val bytes = BleInMirrorUtils.buildChannelCommand(command.channelNumber ?: 0, command.messageType, command.accessMode)
        if (bytes.isNotEmpty()) write(command.bleUuid, bytes)
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(command: ProgrammingCommand) {
        write(BleUuids.homelinkCommandCharacteristic,
            BleInMirrorUtils.buildHlcRequest(command.accessMode, command.action, cloudButtons))
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(event: ReadCharacteristicEvent) = read(event.uuid)

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(event: WriteCharacteristicEvent) =
        write(event.uuid, BleInMirrorUtils.buildCharacteristicBytes(event.uuid, event.first, event.second))

    /** A press of a button the cloud exposes starts its trigger (an Alexa or Google routine). */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(event: ButtonPressedEvent) = ButtonTriggerManager.trigger(event.button, triggerCallbacks)

    private val triggerCallbacks = object : ButtonTriggerManager.TriggerCallbacks {
        override fun onStarted(button: Button) {
            Log.d(TAG, "Triggering ${button.name}")
        }

        override fun onSuccess(button: Button) = NotificationHelper.showNotification(
            NotificationHelper.ChannelId.BUTTON_SUCCESSFUL_CHANNEL_ID,
            StringResources.getFormattedString(R.string.ble_button_trigger_success_text, button.name))

        override fun onFailure(button: Button) = NotificationHelper.showNotification(
            NotificationHelper.ChannelId.BUTTON_FAILURE_CHANNEL_ID,
            StringResources.getFormattedString(R.string.ble_button_trigger_failure_text, button.name))

        override fun onNotConnected(button: Button) = NotificationHelper.showNotification(
            NotificationHelper.ChannelId.BUTTON_FAILURE_CHANNEL_ID,
            StringResources.getFormattedString(R.string.ble_button_trigger_not_connected_text, button.name))
    }

    // ---------------------------------------------------------------- conditions

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /** What is needed to scan: BLE, the runtime permissions and Bluetooth turned on. */
    private fun checkConditions(): StartResult {
        val adapter = adapter ?: return StartResult.BLUETOOTH_NOT_SUPPORTED
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !(granted(Manifest.permission.BLUETOOTH_SCAN) && granted(Manifest.permission.BLUETOOTH_CONNECT)) ->
                StartResult.BLUETOOTH_CONNECT_DISABLED
            !adapter.isEnabled -> StartResult.BLUETOOTH_DISABLED
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !granted(Manifest.permission.ACCESS_FINE_LOCATION) ->
                StartResult.FINE_LOCATION_ACCESS_DISABLED
            !granted(Manifest.permission.ACCESS_COARSE_LOCATION) && !granted(Manifest.permission.ACCESS_FINE_LOCATION) ->
                StartResult.COARSE_LOCATION_ACCESS_DISABLED
            else -> StartResult.SUCCESS
        }
    }

    /** Connecting needs no location, only what scanning needs before it. */
    private fun canConnect(result: StartResult) = result == StartResult.SUCCESS ||
        result == StartResult.FINE_LOCATION_ACCESS_DISABLED || result == StartResult.COARSE_LOCATION_ACCESS_DISABLED

    private fun goForeground() {
        val settingsAction = RequestCode.BLUETOOTH_LE_SERVICE_GO_TO_SETTINGS_REQUEST_CODE.value
        // Tapping the notification opens the app's notification settings, where it can be hidden.
        val settingsIntent = PendingIntent.getBroadcast(this, settingsAction,
            Intent(this, NotificationReceiver::class.java).setAction(settingsAction.toString()),
            PendingIntent.FLAG_IMMUTABLE)
        val notification: Notification = NotificationCompat.Builder(this,
            NotificationHelper.ChannelId.HOMELINK_MIRROR_CONNECTION_CHANNEL_ID.value)
            .setSmallIcon(R.drawable.ic_push_notification)
            .setContentTitle(NotificationHelper.ChannelTitle.HOMELINK_MIRROR_CONNECTION_NOTIFICATION_TITLE.value)
            .setContentText(StringResources.getString(R.string.ble_service_notification_text))
            .setContentIntent(settingsIntent)
            .setOngoing(true)
            .build()
        val id = NotificationHelper.NotificationId.HOMELINK_MIRROR_CONNECTION_NOTIFICATION_ID.value
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            } else {
                startForeground(id, notification)
            }
        } catch (e: SecurityException) {
            // From API 34 a connected-device service needs a Bluetooth permission granted first.
            Log.e(TAG, "Cannot run in the foreground", e)
        }
    }

    // ---------------------------------------------------------------- scanning

    private fun startScan() {
        if (scanning || checkConditions() != StartResult.SUCCESS) return
        val scanner = adapter?.bluetoothLeScanner ?: return
        // A mirror lists the HomeLink service UUID, or carries it as 128-bit service data.
        val filters = listOf(
            ScanFilter.Builder().setServiceUuid(ParcelUuid(BleUuids.homelinkService)).build(),
            ScanFilter.Builder().setServiceData(ParcelUuid(BleUuids.homelinkService), ByteArray(0)).build()
        )
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanning = true
        reported.clear()
        scanner.startScan(filters, settings, scanCallback)
        eventBus.post(ScanStartedEvent())
        handler.postDelayed(scanTimeout, SCAN_TIMEOUT_MS)
    }

    private fun stopScan() {
        if (!scanning) return
        scanning = false
        handler.removeCallbacks(scanTimeout)
        try {
            adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (e: IllegalStateException) {
            Log.w(TAG, "Bluetooth is off, the scan ended with it")
        }
        eventBus.post(ScanStoppedEvent())
    }

    private fun scanResultSeen(result: ScanResult) {
        val record = result.scanRecord ?: return
        if (!scanning || !BleInMirrorUtils.isBleInMirrorAdvertisement(record)) return
        // The flag tells a mirror that is ready to pair; each device is reported once per flag value.
        val accepted = BleInMirrorUtils.hasBleInMirrorFlag(record)
        if (reported.add(result.device.address to accepted)) {
            eventBus.post(DeviceFoundEvent(result.device, accepted))
        }
    }

    // ---------------------------------------------------------------- link

    private fun reconnectLastMirror() {
        val address = AppPreferences.lastConnectedMirrorDeviceAddress ?: return
        if (DeviceUtils.loadAssociatedDevices()?.associatedDevices?.any { it.macAddress == address } == true) {
            adapter?.getRemoteDevice(address)?.let { connect(it, autoConnect = true) }
        }
    }

    /** autoConnect is the background reconnect: it waits for the mirror with no timeout. */
    private fun connect(device: BluetoothDevice, autoConnect: Boolean) {
        stopScan()
        dropLink()
        HomeLinkState.autoReconnect = autoConnect
        HomeLinkState.connectionStatus = HomeLinkState.ConnectionStatus.Connecting
        connecting = !autoConnect
        if (connecting) handler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS)
        gatt = device.connectGatt(this, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    private fun connectionStateChanged(g: BluetoothGatt, status: Int, newState: Int) {
        if (g !== gatt) {
            g.close()
            return
        }
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            Log.d(TAG, "Connected to ${g.device.address}")
            if (!g.discoverServices()) Log.e(TAG, "Service discovery did not start")
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "Link to ${g.device.address} lost: $status")
            if (connecting && !ready) {
                // Attempts often fail at once (status 133): retry until the connection timeout.
                g.close()
                gatt = null
                operations.clear()
                operationPending = false
                handler.removeCallbacks(operationTimeout)
                handler.postDelayed({
                    if (connecting && gatt == null) gatt = g.device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
                }, RETRY_DELAY_MS)
            } else {
                linkLost(g)
            }
        }
    }

    /** Bonds, enables the notifications and reads the mirror's state; the link is ready after that. */
    private fun setUp(g: BluetoothGatt) {
        if (g.device.bondState == BluetoothDevice.BOND_NONE && !g.device.createBond()) {
            Log.w(TAG, "Bonding with ${g.device.address} did not start")
        }
        notifying.mapNotNull { characteristic(g, it) }
            .filter { it.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 }
            .forEach { c -> enqueue { enableNotification(g, c) } }
        (deviceInformation + BleUuids.homelinkBondingStatusCharacteristic + BleUuids.homelinkStatusCharacteristic)
            .forEach { read(it) }
        // The RF capability of the three buttons
        write(BleUuids.homelinkCommandCharacteristic,
            BleInMirrorUtils.buildChannelCommand(0, MessageType.CHANNEL_LEARN, AccessMode.GET))
        enqueue {
            connecting = false
            ready = true
            handler.removeCallbacks(connectTimeout)
            val stored = DeviceUtils.loadAssociatedDevices()?.associatedDevices?.find { it.macAddress == g.device.address }
            HomeLinkState.connect(g.device.address, stored?.name ?: nameOf(g.device))
            HomeLinkState.autoReconnect = stored != null
            AppPreferences.lastConnectedMirrorDeviceAddress = g.device.address
            linkReady(g.device)
            fetchCloudButtons(g.device.address)
            false
        }
    }

    private fun linkReady(device: BluetoothDevice) {
        // Behind the values still being handed to BleInMirrorUtils, so HomeLinkState holds them.
        deliveries.execute {
            eventBus.post(DeviceConnectionEvent(device))
            eventBus.post(PairingInfoEvent(nameOf(device)))
        }
    }

    /** Ends the link, or the attempt to make one, on request; HomeLinkState forgets the mirror. */
    private fun dropLink() {
        val g = gatt
        // A background reconnect that never came up is dropped without telling the screens.
        val announce = ready || connecting
        clearLink()
        HomeLinkState.autoReconnect = false
        if (HomeLinkState.connectionStatus != HomeLinkState.ConnectionStatus.Disconnected) {
            // The screens judge a dropped link by the bond state it had: a half-paired mirror is forgotten.
            val bondState = HomeLinkState.deviceInfo.pairingState
            HomeLinkState.disconnect()
            HomeLinkState.deviceInfo.pairingState = bondState
        }
        if (g == null) return
        g.disconnect()
        g.close()
        if (announce) eventBus.post(DeviceConnectionEvent(g.device))
    }

    /**
     * The mirror went away. HomeLinkState keeps its address and bond state, which the screens read
     * to judge the loss; a mirror the user owns is reconnected when it comes back.
     */
    private fun linkLost(g: BluetoothGatt) {
        val wasReady = ready
        val reconnect = HomeLinkState.autoReconnect && adapter?.isEnabled == true
        clearLink()
        g.close()
        HomeLinkState.connectionStatus = HomeLinkState.ConnectionStatus.Disconnected
        if (wasReady) eventBus.post(DeviceConnectionEvent(g.device))
        if (reconnect) handler.postDelayed({
            if (gatt == null && HomeLinkState.autoReconnect) connect(g.device, autoConnect = true)
        }, RETRY_DELAY_MS)
    }

    private fun clearLink() {
        gatt = null
        connecting = false
        ready = false
        cloudButtons = emptyList()
        handler.removeCallbacks(connectTimeout)
        handler.removeCallbacks(operationTimeout)
        operations.clear()
        operationPending = false
    }

    private fun nameOf(device: BluetoothDevice): String = try {
        device.name ?: ""
    } catch (e: SecurityException) {
        ""
    }

    /** The cloud buttons of this mirror give the mask of the HLC request; the mirror gets it once they are known. */
    private fun fetchCloudButtons(address: String) {
        val serialNumber = DeviceUtils.loadAssociatedDevices()?.associatedDevices
            ?.find { it.macAddress == address }?.serialNumber ?: return
        val cloudDevice = CloudDeviceManager.deviceList.find { it.serialNumber == serialNumber } ?: return
        NimbusApiClient.api.listButtons(cloudDevice.id).enqueue(object : NimbusCall.Callback<NimbusResponseEnvelope<List<Button>>> {
            override fun onSuccess(response: Response<NimbusResponseEnvelope<List<Button>>>, data: NimbusResponseEnvelope<List<Button>>) {
                handler.post {
                    if (gatt?.device?.address != address) return@post
                    cloudButtons = data.data
                    onEvent(ProgrammingCommand(AccessMode.SET, ProgrammingAction.NOT_USED))
                }
            }

            override fun onError(response: Response<NimbusResponseEnvelope<List<Button>>>, envelope: NimbusErrorEnvelope) {
                Log.e(TAG, "Cloud buttons: $envelope")
            }

            override fun onServerError(response: Response<*>) {
                Log.e(TAG, "Cloud buttons: $response")
            }

            override fun onFailure(t: Throwable) {
                Log.e(TAG, "Cloud buttons: $t")
            }

            override fun onNetworkFailure(t: Throwable) {
                Log.e(TAG, "Cloud buttons: $t")
            }
        })
    }

    // ---------------------------------------------------------------- GATT operations

    private fun characteristic(g: BluetoothGatt, uuid: UUID): BluetoothGattCharacteristic? =
        g.services.firstNotNullOfOrNull { it.getCharacteristic(uuid) }

    private fun read(uuid: UUID) {
        val g = gatt ?: return
        val c = characteristic(g, uuid) ?: return Unit.also { Log.w(TAG, "No characteristic $uuid to read") }
        enqueue { g.readCharacteristic(c) }
    }

    private fun write(uuid: UUID, bytes: ByteArray) {
        val g = gatt ?: return Unit.also { Log.w(TAG, "No mirror connected to write $uuid") }
        val c = characteristic(g, uuid) ?: return Unit.also { Log.w(TAG, "No characteristic $uuid to write") }
        val type = if (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        } else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        enqueue {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(c, bytes, type) == BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                c.writeType = type
                @Suppress("DEPRECATION")
                c.value = bytes
                @Suppress("DEPRECATION")
                g.writeCharacteristic(c)
            }
        }
    }

    private fun enableNotification(g: BluetoothGatt, c: BluetoothGattCharacteristic): Boolean {
        if (!g.setCharacteristicNotification(c, true)) return false
        val cccd = c.getDescriptor(BleUuids.clientCharacteristicConfig) ?: return false
        val value = if (c.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        } else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeDescriptor(cccd, value) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            cccd.value = value
            @Suppress("DEPRECATION")
            g.writeDescriptor(cccd)
        }
    }

    /** An operation returns true when it started and its callback will follow. */
    private fun enqueue(operation: () -> Boolean) {
        operations.addLast(operation)
        nextOperation()
    }

    private fun nextOperation() {
        if (operationPending) return
        while (!operationPending) {
            val operation = operations.removeFirstOrNull() ?: return
            operationPending = operation()
        }
        handler.postDelayed(operationTimeout, OPERATION_TIMEOUT_MS)
    }

    private fun operationDone() {
        handler.removeCallbacks(operationTimeout)
        operationPending = false
        nextOperation()
    }

    /** Hands a copy to BleInMirrorUtils, so a later value of the same characteristic cannot replace it on the way. */
    private fun deliver(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
        if (g !== gatt) return
        val copy = BluetoothGattCharacteristic(c.uuid, c.properties, c.permissions)
        @Suppress("DEPRECATION")
        copy.value = value
        deliveries.execute { BleInMirrorUtils.onCharacteristicChanged(g.device, copy) }
    }
}
