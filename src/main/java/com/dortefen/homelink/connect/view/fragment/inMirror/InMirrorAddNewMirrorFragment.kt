/*
 * Runs the in-mirror Bluetooth pairing screen: it shows a warning, checks the adapter, starts
 * BluetoothLeService, then reacts to events from the app's Bluetooth event bus by posting scan and
 * pairing commands, switching between three status panels and showing dialogs. Control passes
 * through the warning confirmation, service start, scanning, the found device, bonding and pairing
 * info, then the completion dialog, the naming dialog, notification permission and a final
 * deep-link navigation. Shared fields carry the flow: currentDialog records the visible dialog so
 * onResume can redraw it, and mirrorFound and waitingForBond gate scanning and completion. Event
 * handlers run on background threads (ThreadMode.ASYNC), so every UI change is posted to the main
 * looper or run through runOnUiThread.
 */
package com.dortefen.homelink.connect.view.fragment.inMirror

import analytics.Analytics
import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.NavDeepLinkBuilder
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import handlers.BackPressHandler
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.ble.BluetoothLeService
import com.dortefen.homelink.connect.model.app.AssociatedDeviceItem
import com.dortefen.homelink.connect.model.app.BluetoothDeviceItem
import com.dortefen.homelink.connect.view.activity.MainScreenNavHostActivity
import com.google.android.material.appbar.MaterialToolbar
import app.devices.AppPreferences
import app.devices.CloudDeviceManager
import app.devices.ConnectDialogs
import app.devices.HomeLinkState
import app.devices.NotificationHelper
import ui.dialog.PairingNameDialog
import ui.dialog.SaveNameListener
import events.BleServiceEvent
import events.BleServiceRunningEvent
import events.BluetoothTimeoutEvent
import events.BondStateEvent
import events.ScanTimeoutEvent
import events.DeviceConnectionEvent
import events.DeviceFoundEvent
import events.EventRegistrable
import events.PairingInfoEvent
import events.ScanEnableCommand
import events.ScanStartedEvent
import events.ScanStoppedEvent
import events.StartPairingCommand
import events.StartScanCommand
import events.StopPairingCommand
import app.homelink.PairingStatus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import resources.DeviceUtils
import resources.StringResources
import com.dortefen.homelink.connect.R.id as ViewIds

/**
 * EventRegistrable supplies the bus registration done in onResume and undone in onDestroy,
 * BackPressHandler supplies onBackPressed, and SaveNameListener receives the name typed into
 * PairingNameDialog.
 */
class InMirrorAddNewMirrorFragment : Fragment(), EventRegistrable, BackPressHandler,
    SaveNameListener {

    private val tag = InMirrorAddNewMirrorFragment::class.java.simpleName

    private var appBarConfiguration: AppBarConfiguration? = null
    private val eventBus = HomeLinkConnectApp.app.bluetoothEventBus
    /**
     * Created on first use in showPairingDialog and reused afterwards, with this fragment as its
     * SaveNameListener.
     */
    private var pairingDialog: PairingNameDialog? = null
    /**
     * Each show* function sets this once its dialog is shown, and the dialog's confirm or retry
     * action puts it back to NONE. requestScanStart only scans while it is NONE, and onResume
     * replays it through dispatchDialogState.
     */
    private var currentDialog: DialogState = DialogState.NONE
    /**
     * Set from PairingInfoEvent and saved at once. onSaveName later saves a copy that carries the
     * user's chosen name.
     */
    private var currentAssociatedDeviceItem: AssociatedDeviceItem? = null
    /**
     * Set when pairing info arrives before the bond is complete, so that a later BONDED event
     * shows the completion dialog.
     */
    private var waitingForBond: Boolean = false
    /**
     * Becomes true one second after an accepted device is found and is cleared on retry and on
     * BONDED. While true, requestScanStart and the enable-Bluetooth dialog post no new scan, and a
     * NONE redraw shows the found panel.
     */
    private var mirrorFound: Boolean = false
    /**
     * Set when BLUETOOTH_CONNECT or a location permission is refused. BleServiceRunningEvent then
     * skips scanning, and the next onResume leaves the flow. onViewCreated clears it for each new
     * view.
     */
    private var bluetoothConnectDenied: Boolean = false
    /**
     * Cleared in onCreateView, so every new view shows the Bluetooth warning again before any
     * service start.
     */
    private var warningConfirmed: Boolean = false
    /**
     * Filled only by the confirm action of the completion dialog. completePairingNavigation
     * deep-links here with navArgs, and falls back to exitToMainScreen while this is null.
     */
    private var pendingDestinationId: Int? = null
    private var navArgs: Bundle = bundleOf()

    /**
     * Requests POST_NOTIFICATIONS. Registered at construction because the Activity Result API
     * requires registration before the fragment is started.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            // Handle the result of the permission request
            Log.i(tag, if (isGranted) "Permission Granted" else "Permission not Granted")
            // Navigation continues whatever the answer, so refusing notifications never blocks the
            // end of pairing.
            completePairingNavigation()
        }

    /**
     * Only BLUETOOTH_CONNECT is checked. A missing entry is null, and null != true counts as
     * denied. The denial takes effect at the next onResume, which exits.
     */
    private val multiplePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        // Check permission results
        bluetoothConnectDenied = permissions[Manifest.permission.BLUETOOTH_CONNECT] != true
    }
    /**
     * Null when the device has no Bluetooth adapter. checkBluetoothAndStartService then shows the
     * unavailable dialog.
     */
    private val bluetoothAdapter: BluetoothAdapter? = (HomeLinkConnectApp.app.getSystemService(
        Context.BLUETOOTH_SERVICE
    ) as BluetoothManager).adapter

    /**
     * Registered in onResume and unregistered in onPause, so it only reacts while the screen is in
     * front.
     */
    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
            // Only the settled ON and OFF states trigger a recheck. TURNING_ON, TURNING_OFF and
            // the -1 default for a missing extra are ignored.
            if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                // While the pairing warning is up, the check waits for the warning's confirm
                // action, which runs it itself.
                if (!ConnectDialogs.isPairingWarningDialogVisible())
                    checkBluetoothAndStartService()
            }
        }
    }

    /*
 * ----------------------------------------------------------------
 *  Lifecycle
 * ----------------------------------------------------------------
 */

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View? {
        // The flag keeps start-bt-pairing from being logged twice within one session. The session
        // ends either on success (showPairingCompleteDialogOnUi) or on exit (onDestroy).
        if (!Analytics.isInPairing) {
            Analytics.logEvent("start-bt-pairing")
            Analytics.setInPairing(true)
        }
        warningConfirmed = false
        return inflater.inflate(R.layout.fragment_in_mirror_add_new_mirror, container, false)
    }

    /**
     * Scanning stops and the bus is unregistered only here. While the fragment is paused, bus
     * events still arrive.
     */
    override fun onDestroy() {
        stopScanning()
        unregisterEventBus(eventBus)
        // Still true only if pairing never reached the completion dialog, which clears the flag.
        // That case is logged as a user exit.
        if (Analytics.isInPairing) {
            Analytics.logEvent("user-exit")
            Analytics.setInPairing(false)
        }
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: DeviceFoundEvent) {
        // The scan stops at once, but the found panel, mirrorFound and StartPairingCommand (with
        // the device address) follow only after a 1000 ms delay on the main thread.
        if (event.accepted) {
            Handler(Looper.getMainLooper()).postDelayed({
                showMirrorStatus(MirrorSearchState.FOUND_MIRROR)
                mirrorFound = true
                eventBus.post(StartPairingCommand(event.device.address))
            }, 1000)
            stopScanning()
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: BleServiceRunningEvent) {
        Log.d(tag, "BleInMirrorServiceEvents.ServiceRunningEvent")
        if (!bluetoothConnectDenied)
            // requestScanStart applies the remaining gates: no mirror found yet and no dialog
            // showing.
            requestScanStart()
    }

    /**
     * Builds the saved entry from the HomeLinkState values, plus the device name carried by the
     * event, then decides whether pairing is already complete.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: PairingInfoEvent) {
        // Build the new entry:
        val associatedDeviceItem = AssociatedDeviceItem(
            name = HomeLinkState.connectedName,
            inmirrorName = event.deviceName,
            deviceModel = HomeLinkState.deviceModel,
            firmwareRevision = HomeLinkState.firmwareVersion,
            hardwareRevision = HomeLinkState.hardwareVersion,
            serialNumber = HomeLinkState.serialNumber,
            macAddress = HomeLinkState.macAddress,
            productName = HomeLinkState.productName
        )
        currentAssociatedDeviceItem = associatedDeviceItem
        // Saved before bonding finishes. A later disconnect while PAIRED_NOT_BONDED removes it
        // again.
        DeviceUtils.saveAssociatedDevice(associatedDeviceItem)

        // manually check if already paired & bonded,
        if (HomeLinkState.deviceInfo.pairingState == PairingStatus.BondState.BONDED) {
            // we're done immediately:
            showPairingCompleteDialog()
        } else {
            // otherwise wait for BondStateEvent(BONDED) to fire instead:
            waitingForBond = true
        }
    }

    /**
     * PairingInfoEvent and BONDED can arrive in either order. If BONDED comes first,
     * waitingForBond is still false and PairingInfoEvent sees the BONDED state itself, so the
     * completion dialog is shown only once.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: BondStateEvent) {
        when (event.bondState) {
            PairingStatus.BondState.PAIRED_NOT_BONDED -> {
                // Shows the CONNECTED_TO_MIRROR panel and hides the other two.
                showMirrorStatus(MirrorSearchState.CONNECTED_TO_MIRROR)
            }

            PairingStatus.BondState.BONDED -> {
                if (waitingForBond) {
                    mirrorFound = false
                    showPairingCompleteDialog()
                }
            }

            else -> { /* do nothing */
            }
        }
    }

    /**
     * Maps the service's start result. The permission cases come back through
     * multiplePermissionLauncher or onRequestPermissionsResult.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: BleServiceEvent) {
        activity?.runOnUiThread {
            when (event.result) {
                BluetoothLeService.StartResult.SUCCESS -> {
                    val locationManager =
                        context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    // The location dialog opens only when GPS is off and that dialog is not
                    // already visible. Otherwise (GPS on, or the dialog already up) scanning is
                    // enabled straight away.
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !ConnectDialogs.isLocationRequiredDialogVisible()) {
                        Handler(Looper.getMainLooper()).post { showLocationEnableDialog() }
                    } else {
                        eventBus.post(ScanEnableCommand(true))
                    }
                }

                // Only the failure results are handled here. Any other result leaves the screen
                // unchanged.
                BluetoothLeService.StartResult.BLUETOOTH_CONNECT_DISABLED -> requestBluetoothScanAndConnect()
                BluetoothLeService.StartResult.FINE_LOCATION_ACCESS_DISABLED -> requestFineLocationPermission()
                BluetoothLeService.StartResult.COARSE_LOCATION_ACCESS_DISABLED -> requestCoarseLocationPermission()
                BluetoothLeService.StartResult.BLUETOOTH_NOT_SUPPORTED -> showBleUnavailableDialog()
                else -> {}
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: DeviceConnectionEvent) {
        // Only disconnects are handled. A disconnect in the middle of bonding drops the half-saved
        // entry and shows the failure dialog. After a mirror is found, the dialog shows only if
        // the service instance is gone.
        if (HomeLinkState.connectionStatus == HomeLinkState.ConnectionStatus.Disconnected) {
            if (HomeLinkState.deviceInfo.pairingState == PairingStatus.BondState.PAIRED_NOT_BONDED) {
                // The entry for the event's address is removed only when a saved list loads at
                // all.
                DeviceUtils.loadAssociatedDevices()?.let {
                    DeviceUtils.removeAssociatedDevice(event.device.address)
                }
                // Cleared before the failure dialog is posted. showFailureToConnectDialog sets the
                // state again once the dialog appears.
                currentDialog = DialogState.NONE
                Handler(Looper.getMainLooper()).post {
                    showFailureToConnectDialog()
                }
            } else if (mirrorFound && BluetoothLeService.getInstance() == null) {
                Handler(Looper.getMainLooper()).post {
                    showFailureToConnectDialog()
                }
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: BluetoothTimeoutEvent) {
        Log.d(tag, "Bluetooth Connection Timeout")
        Handler(Looper.getMainLooper()).post {
            showFailureToConnectDialog()
        }
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: ScanStartedEvent) {
        Log.d(tag, "BluetoothLeService Scan Started")
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: ScanStoppedEvent) {
        Log.d(tag, "BluetoothLeService Scan Stopped")
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: ScanTimeoutEvent) {
        Log.d(tag, "Bluetooth Connection Timeout")
        // Arrives on a background thread, so showScanTimeoutDialog posts the dialog to the main
        // looper.
        showScanTimeoutDialog()
    }


    override fun onPause() {
        stopScanning()
        // Pairs with the registration in onResume.
        context?.unregisterReceiver(bluetoothStateReceiver)
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // 123 and 124 are the codes used by requestCoarseLocationPermission and
        // requestFineLocationPermission. Each request asks for one permission, so only the first
        // result is read.
        if (requestCode == 123 || requestCode == 124) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, proceed with scanning
                eventBus.post(StartScanCommand())
            } else {
                // Permission denied, update status
                bluetoothConnectDenied = true
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registration happens on every resume, while unregistration happens only in onDestroy.
        registerEventBus(eventBus)
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        context?.registerReceiver(bluetoothStateReceiver, filter)
        // A denial of BLUETOOTH_CONNECT or location ends the flow here. An unconfirmed warning is
        // shown first. Otherwise the service is restarted and the recorded dialog or panel is
        // drawn again.
        if (bluetoothConnectDenied) {
            exitToMainScreen()
        } else if (!warningConfirmed) {
            showBleWarningDialog()
        } else {
            // redraw the current screen
            checkBluetoothAndStartService()
            dispatchDialogState(currentDialog)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bluetoothConnectDenied = false
        val navController = findNavController()

        // Top-level destinations come from the whole nav graph. The fallback listener returns
        // false, so navigate-up from a top-level destination goes nowhere.
        appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        // Toolbar in app support
        val toolbar: MaterialToolbar = requireView().findViewById(ViewIds.inMirrorAddNewMirrorToolbar)
        toolbar.setupWithNavController(navController, appBarConfiguration!!)
        // Replaces the icon set by setupWithNavController with a close icon. The click listener
        // below also replaces its default up handling.
        toolbar.setNavigationIcon(R.drawable.ic_close)
        toolbar.setNavigationOnClickListener {
            // Stop the scan and exit immediately
            eventBus.post(StopPairingCommand())
            findNavController().navigateUp()
        }
    }

    /*
    * ----------------------------------------------------------------
    *  Dialogs
    * ----------------------------------------------------------------
    */

    /**
     * Shows the initial Bluetooth warning dialog.
     * On confirmation, marks the warning as confirmed and triggers a Bluetooth check.
     */
    private fun showBleWarningDialog() {
        // Post to ensure execution on the UI thread.
        Handler(Looper.getMainLooper()).post {
            // Define action for the confirmation button.
            val onConfirm = ConnectDialogs.DialogAction(callback = {
                warningConfirmed = true
                checkBluetoothAndStartService()
                currentDialog = DialogState.NONE
            })
            // Show the warning dialog.
            ConnectDialogs.showPairingWarningDialog(onConfirm)
            // Update current dialog state.
            currentDialog = DialogState.BLE_WARNING_DIALOG
        }
    }

    /**
     * Checks the Bluetooth state.
     * If Bluetooth is enabled, starts the service; otherwise, shows the Bluetooth enable dialog.
     */
    private fun checkBluetoothAndStartService() {
        // A null adapter shows the unavailable dialog. A disabled adapter shows the enable dialog
        // unless that dialog is already visible, in which case the service is started anyway.
        bluetoothAdapter?.let {
            if (!it.isEnabled && !ConnectDialogs.isBluetoothRequiredDialogVisible()) {
                Handler(Looper.getMainLooper()).post {
                    showBleEnableDialog()
                }
            } else {
                startBluetoothLeService()
            }
        } ?: showBleUnavailableDialog()
    }

    /**
     * Initiates the BluetoothLeService.
     */
    private fun startBluetoothLeService() {
        val intent = Intent(HomeLinkConnectApp.app, BluetoothLeService::class.java)
        intent.putExtra("BLE_SERVICE_EXTRA", 101)
        // Nothing starts while the fragment is detached from its activity.
        activity?.let {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                it.startService(intent)
            } else {
                // From API 26 (O) a service started from the app must be started as a foreground
                // service.
                it.startForegroundService(intent)
            }
        }
    }

    /**
     * Shows a dialog prompting the user to enable location services.
     */
    private fun showLocationEnableDialog() {
        // Logged as a failed step each time the location prompt appears, including replays from
        // onResume.
        Analytics.logEvent("failed")
        activity?.let {
            // Define action for opening location settings.
            val onConfirm = ConnectDialogs.DialogAction(callback = {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                eventBus.post(ScanEnableCommand(true))
                currentDialog = DialogState.NONE
            })
            // Define action to cancel and exit pairing.
            val onCancel = ConnectDialogs.DialogAction(callback = {
                exitToMainScreen()
            })
            // Confirm opens location settings and enables scanning at once, without waiting for
            // location to come on. Cancel leaves the flow.
            ConnectDialogs.showLocationRequiredDialog(onConfirm, onCancel)
            currentDialog = DialogState.LOCATION_ENABLE_DIALOG
        }
    }

    /**
     * Shows a dialog asking the user if they wish to enable Bluetooth.
     */
    private fun showBleEnableDialog() {
        // Logged before the dialog is posted, so a replay from onResume logs it again.
        Analytics.logEvent("failed")
        Handler(Looper.getMainLooper()).post {
            // Define action for enabling Bluetooth.
            val onConfirm = ConnectDialogs.DialogAction(callback = {
                if (requireContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ) {
                    // From Android 12, enable() needs BLUETOOTH_CONNECT, so without it the
                    // permission is requested instead. On older versions, or once granted, the
                    // adapter is enabled directly.
                    requestBluetoothScanAndConnect()
                } else {
                    bluetoothAdapter?.enable()
                }
                if (!mirrorFound) {
                    // Posted directly rather than through requestScanStart, so currentDialog is
                    // not checked here.
                    eventBus.post(StartScanCommand())
                }
                currentDialog = DialogState.NONE
            })
            // Define action to cancel and exit pairing.
            val onCancel = ConnectDialogs.DialogAction(callback = {
                exitToMainScreen()
            })
            ConnectDialogs.showBleEnableDialog(
                StringResources.getString(R.string.turn_on_bluetooth_to_use),
                onConfirm,
                StringResources.getString(R.string.exit_pairing),
                onCancel
            )
            currentDialog = DialogState.BLE_ENABLE_DIALOG
        }
    }

    /**
     * Displays a dialog when the device does not support Bluetooth.
     */
    private fun showBleUnavailableDialog() {
        // Only an exit action is offered, since without an adapter there is nothing to retry.
        Handler(Looper.getMainLooper()).post {
            val onCancel = ConnectDialogs.DialogAction(callback = {
                exitToMainScreen()
            })
            ConnectDialogs.showBleUnavailableDialog(onCancel)
            currentDialog = DialogState.BLE_UNAVAILABLE_DIALOG
        }
    }

    /**
     * Displays a dialog when a device connection fails,
     * allowing the user to either retry the pairing process or exit.
     */
    private fun showFailureToConnectDialog() {
        Analytics.logEvent("failed")
        // Skipped when the fragment has no activity. Callers post it from bus threads, and each
        // call logs failed.
        activity?.runOnUiThread {
            // Define action to retry pairing: resets mirror search state and restarts scanning.
            val onRetry = ConnectDialogs.DialogAction(callback = {
                Analytics.logEvent("start-bt-pairing")
                mirrorFound = false
                showMirrorStatus(MirrorSearchState.SEARCHING_FOR_MIRROR)
                checkBluetoothAndStartService()
                currentDialog = DialogState.NONE
            })
            // Define action to exit the pairing flow.
            val onCancel = ConnectDialogs.DialogAction(callback = {
                exitToMainScreen()
            })
            // Retry clears mirrorFound and reruns the Bluetooth check, which restarts the service
            // and so triggers a new scan.
            ConnectDialogs.showFailureToConnectDialog(onRetry, onCancel)
            currentDialog = DialogState.FAILURE_TO_CONNECT_DIALOG
        }
    }

    /**
     * Shows the scan timeout dialog on the main thread.
     */
    private fun showScanTimeoutDialog() {
        Handler(Looper.getMainLooper()).post {
            showBleScanTimeoutDialogOnUi()
        }
    }

    /**
     * Confirms successful pairing by updating the current dialog and showing appropriate UI feedback.
     */
    private fun showPairingCompleteDialog() {
        // Posted to the main looper first, then run only if an activity is still attached when the
        // post executes.
        Handler(Looper.getMainLooper()).post {
            activity?.runOnUiThread {
                showPairingCompleteDialogOnUi()
            }
        }
    }

    /**
     * Both buttons of the completion dialog lead here. The dialog is created once and reused.
     */
    private fun showPairingDialog() {
        if (pairingDialog == null)
            pairingDialog = PairingNameDialog(requireContext(), parentFragmentManager, this)

        pairingDialog?.show()
    }

    /**
     * Each show* called here sets currentDialog again. States without a case show nothing.
     */
    private fun dispatchDialogState(state: DialogState) {
        activity?.runOnUiThread {
            when (state) {
                // NONE redraws a status panel instead of a dialog. For example, mirrorFound true
                // shows the FOUND_MIRROR (connecting) panel.
                DialogState.NONE -> showMirrorStatus(if (mirrorFound) MirrorSearchState.FOUND_MIRROR else MirrorSearchState.SEARCHING_FOR_MIRROR)
                DialogState.BLE_WARNING_DIALOG -> showBleWarningDialog()
                DialogState.BLE_ENABLE_DIALOG -> showBleEnableDialog()
                DialogState.BLE_SCANNING_TIMEOUT_DIALOG -> showScanTimeoutDialog()
                DialogState.LOCATION_ENABLE_DIALOG -> showLocationEnableDialog()
                DialogState.FAILURE_TO_CONNECT_DIALOG -> showFailureToConnectDialog()
                DialogState.PAIRING_CONFIRMATION_COMPLETE_DIALOG -> showPairingCompleteDialog()
                DialogState.BLE_UNAVAILABLE_DIALOG -> showBleUnavailableDialog()
                else -> {}
            }
        }
    }

    /*
      * ----------------------------------------------------------------
      *  UI Updates
      * ----------------------------------------------------------------
      */

    private fun showMirrorStatus(state: MirrorSearchState) {
        // Exactly one panel is visible per state. The safe calls make this a no-op once the view
        // is gone.
        activity?.runOnUiThread {
            view?.findViewById<ConstraintLayout>(ViewIds.searchingForMirrorConstraintLayout)?.visibility =
                if (state == MirrorSearchState.SEARCHING_FOR_MIRROR) View.VISIBLE else View.GONE

            view?.findViewById<ConstraintLayout>(ViewIds.connectingToMirrorConstraintLayout)?.visibility =
                if (state == MirrorSearchState.FOUND_MIRROR) View.VISIBLE else View.GONE

            view?.findViewById<ConstraintLayout>(ViewIds.pressAgainToVerifyConstraintLayout)?.visibility =
                if (state == MirrorSearchState.CONNECTED_TO_MIRROR) View.VISIBLE else View.GONE
        }
    }

    /**
     * Displays a dialog when Bluetooth scanning times out,
     * allowing the user to retry or exit.
     */
    private fun showBleScanTimeoutDialogOnUi() {
        // Define action to retry scanning.
        val onRetry = ConnectDialogs.DialogAction(callback = {
            showMirrorStatus(MirrorSearchState.SEARCHING_FOR_MIRROR)
            checkBluetoothAndStartService()
            currentDialog = DialogState.NONE
        })
        // Define action to cancel and exit pairing.
        val onCancel = ConnectDialogs.DialogAction(callback = {
            exitToMainScreen()
        })
        ConnectDialogs.showBleScanTimeoutDialog(onRetry, onCancel)
        // onResume can replay this dialog through dispatchDialogState.
        currentDialog = DialogState.BLE_SCANNING_TIMEOUT_DIALOG
    }

    /**
     * Confirm looks up the saved entry for the connected address, uses its name or falls back to
     * connectedName, records the setup destination with a new-mirror flag and a connected
     * BluetoothDeviceItem, starts the cloud device check and opens naming. Cancel opens naming
     * without a destination.
     */
    private fun showPairingCompleteDialogOnUi() {
        val onConfirm = ConnectDialogs.DialogAction(callback = {
            val associatedItem =
                DeviceUtils.loadAssociatedDevices()?.associatedDevices?.find { it.macAddress == HomeLinkState.connectedAddress }
            pendingDestinationId = R.id.inMirrorSetupFragment
            navArgs = bundleOf(
                BLE_NEW_MIRROR_KEY to true,
                BLE_MODULE_KEY to BluetoothDeviceItem(
                    deviceAddress = HomeLinkState.connectedAddress,
                    deviceName = associatedItem?.name ?: HomeLinkState.connectedName,
                    connected = true,
                    additionalMirror = true
                )
            )
            CloudDeviceManager.checkForNewUpdatedDevices()
            showPairingDialog()
        })

        // pendingDestinationId stays null on this path, so navigation later falls back to
        // exitToMainScreen.
        val onCancel = ConnectDialogs.DialogAction(callback = {
            showPairingDialog()
        })
        // Clearing the pairing flag here stops onDestroy from logging user-exit after a success.
        Analytics.logEvent("success")
        Analytics.setInPairing(false)
        ConnectDialogs.showPairingConfirmationCompleteDialog(onConfirm, onCancel)
        currentDialog = DialogState.PAIRING_CONFIRMATION_COMPLETE_DIALOG
    }

    /*
     * ----------------------------------------------------------------
     *  Utility Methods
     * ----------------------------------------------------------------
     */

    /**
     * Attempts to start a Bluetooth scan if a mirror hasn't already been found
     * and no dialog is currently being displayed.
     */
    private fun requestScanStart() {
        // Both gates must pass. A found mirror or any recorded dialog suppresses the scan.
        if (!mirrorFound && currentDialog == DialogState.NONE) {
            eventBus.post(StartScanCommand())
        }
    }

    /**
     * Stops any active Bluetooth scanning by posting a ScanEnableCommand with a false value.
     */
    private fun stopScanning() {
        // Called from onPause, onDestroy and on an accepted device.
        eventBus.post(ScanEnableCommand(false))
    }

    /**
     * Exits the pairing flow by popping the current screen when no in-mirror device is stored,
     * otherwise navigating to the main screen using a deep link.
     */
    private fun exitToMainScreen() {
        // Acts only while this fragment is the current destination, so repeated exit calls after
        // navigating away do nothing.
        val navController = findNavController()
        val currentDestination = navController.currentDestination?.id
        if (currentDestination == R.id.inMirrorAddNewMirrorFragment) {
            // With no stored in-mirror addresses, the screen simply pops. Otherwise a pending
            // intent opens mainScreenFragment in MainScreenNavHostActivity.
            if (AppPreferences.inMirrorDeviceAddresses.isNullOrEmpty()) {
                navController.popBackStack()
            } else {
                NavDeepLinkBuilder(HomeLinkConnectApp.app)
                    .setGraph(R.navigation.main_screen_activity_nav_graph)
                    .setDestination(R.id.mainScreenFragment)
                    .setComponentName(MainScreenNavHostActivity::class.java)
                    .createPendingIntent()
                    .send()
            }
        }
    }

    /**
     * Exits the pairing flow, navigating to the pending destination with its arguments when one is set.
     */
    private fun completePairingNavigation() {
        val navController = findNavController()
        val currentDestinationId = navController.currentDestination?.id
        // Uses the same destination guard as exitToMainScreen. An empty or null address list pops
        // the back stack even when a destination is pending.
        if (currentDestinationId == R.id.inMirrorAddNewMirrorFragment) {
            if (AppPreferences.inMirrorDeviceAddresses.isNullOrEmpty()) {
                navController.popBackStack()
            } else {
                val destId = pendingDestinationId
                // Set to inMirrorSetupFragment when the completion dialog is confirmed, with
                // navArgs sent as deep-link arguments. It stays null after cancel.
                if (destId != null) {
                    // Build the deep link to the main graph with the requested destination and args.
                    NavDeepLinkBuilder(HomeLinkConnectApp.app)
                        .setGraph(R.navigation.main_screen_activity_nav_graph)
                        .setDestination(destId)
                        .setComponentName(MainScreenNavHostActivity::class.java)
                        .setArguments(navArgs)
                        .createPendingIntent()
                        .send()
                } else {
                    // Fall back to the main screen
                    exitToMainScreen()
                }
            }
        }
    }

    /**
     * Called only from onSaveName, after the naming dialog.
     */
    @SuppressLint("NewApi")
    private fun completePairingWithNotifications() {
        // Handle the name after naming the device
        Log.i(tag, "Exiting Pairing")
        // The user has just completed naming the module.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.i(tag, "Android 13")
            // When the permission is already held, navigation continues at once. Otherwise
            // permissionLauncher's callback continues it after the user answers.
            if (NotificationHelper.hasNotificationPermission(context)) {
                // Permission already granted
                completePairingNavigation()
            } else {
                Log.i(tag, "Asking for permission")
                // Request the permission; the completion of naming is deferred until permission is resolved.
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            // POST_NOTIFICATIONS permission is not required prior to Android 13.
            completePairingNavigation()
        }
    }

    /**
     * Requests the ACCESS_COARSE_LOCATION permission from the user.
     */
    private fun requestCoarseLocationPermission() {
        // The result arrives in onRequestPermissionsResult under code 123.
        requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 123)
    }

    /**
     * Requests the ACCESS_FINE_LOCATION permission from the user.
     */
    private fun requestFineLocationPermission() {
        // The result arrives in onRequestPermissionsResult under code 124.
        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 124)
    }

    /**
     * Launches a permission request dialog to obtain BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions.
     */
    private fun requestBluetoothScanAndConnect() {
        // Only the BLUETOOTH_CONNECT result is read in multiplePermissionLauncher's callback.
        multiplePermissionLauncher.launch(
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
            )
        )
    }

    /**
     * Only tells the service to stop pairing. No navigation happens here.
     */
    override fun onBackPressed() {
        eventBus.post(StopPairingCommand())
    }

    /**
     * Overwrites the saved entry with a copy that carries the user's name. If no pairing info
     * arrived, an error is logged, and the flow still continues to notifications and navigation.
     */
    override fun onSaveName(name: String) {
        currentAssociatedDeviceItem?.let {
            DeviceUtils.saveAssociatedDevice(it.copy(name = name))
        } ?: run {
            Log.e(tag, "No currentAssociatedDeviceItem saved")
        }
        completePairingWithNotifications()
    }

    /*
     * ----------------------------------------------------------------
     *  Enums
     * ----------------------------------------------------------------
     */
    enum class MirrorSearchState {
        /**
         * Each value selects exactly one of the three status panels in showMirrorStatus.
         */
        SEARCHING_FOR_MIRROR, FOUND_MIRROR, CONNECTED_TO_MIRROR
    }

    /**
     * Stored in currentDialog and replayed by dispatchDialogState on resume.
     */
    enum class DialogState {
        NONE,
        BLE_WARNING_DIALOG,
        BLE_ENABLE_DIALOG,
        LOCATION_ENABLE_DIALOG,
        BLE_SCANNING_TIMEOUT_DIALOG,
        PAIRING_CONFIRMATION_COMPLETE_DIALOG,
        FAILURE_TO_CONNECT_DIALOG,
        SUBSCRIPTION_EXTENDED_DIALOG,
        BLE_UNAVAILABLE_DIALOG
    }

    /**
     * Bundle keys for the arguments built in showPairingCompleteDialogOnUi and sent with the setup
     * deep link.
     */
    companion object {
        private const val BLE_NEW_MIRROR_KEY = "INMIRROR_NEW_MIRROR"
        private const val BLE_MODULE_KEY = "BLE_MODULE"
    }

}
