/*
 * Drives the main screen: a list of Bluetooth modules, a navigation drawer whose items depend on
 * sign-in state, feature cards, a network and server banner, and the flows for terms, account
 * creation, email verification and surveys. onViewCreated wires the toolbar, click listeners and
 * network observer and starts the remote terms check. onResume registers the Bluetooth-state
 * receiver and both event buses and calls refreshState, and onPause undoes those registrations.
 * refreshState reloads the device list and asks AuthManager for a session, whose onSuccess or
 * onError callback loads user details or the signed-out menu. updateScreenState then acts only
 * once devices, auth and terms have all answered.
 */
package com.dortefen.homelink.connect.view.fragment

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.devices.AppPreferences
import app.devices.AuthManager
import app.devices.CloudDeviceManager
import app.devices.ConnectDialogs
import app.devices.HomeLinkState
import api.SurveyApiClient
import api.TermsApiClient
import app.homelink.PairingStatus
import data.Resource
import data.ResourceState
import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.AuthUserAttribute
import com.amplifyframework.auth.AuthUserAttributeKey
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.ble.BluetoothLeService
import com.dortefen.homelink.connect.model.TermsDates
import com.dortefen.homelink.connect.model.app.BluetoothDeviceItem
import com.dortefen.homelink.connect.model.app.NetworkConnectionLiveData
import com.dortefen.homelink.connect.model.nimbus.Button
import com.dortefen.homelink.connect.model.nimbus.UserDetails
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.surveysparrow.ss_android_sdk.SsSurvey
import com.surveysparrow.ss_android_sdk.SurveySparrow
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.time.Instant
import views.BluetoothModuleAdapter
import views.OnModuleClickListener
import ui.dialog.BleMirrorButtonListener
import ui.dialog.BleMirrorDialog
import viewmodel.MainScreenFragmentViewModel
import events.BleServiceRunningEvent
import events.DeviceConnectionEvent
import events.EventRegistrable
import resources.ColorHelper
import resources.DeviceUtils
import resources.StringResources
import threading.UiDispatcher
import app.devices.AuthManager.SignedOutEvent
import app.devices.ConnectDialogs.DialogAction

/**
 * Drawer item selection, auth session results, view clicks and the mirror dialog's yes/no buttons
 * all call back into this one fragment, so each callback shares the flags and device list declared
 * below.
 */
class MainScreenFragment : Fragment(), NavigationView.OnNavigationItemSelectedListener,
    AuthManager.AuthCallbacks, EventRegistrable, View.OnClickListener, BleMirrorButtonListener {

    /**
     * Built in onViewCreated with the drawer as its openable layout, and the fallback listener
     * returns false for up navigation it cannot handle.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Assigned in onCreateView, so it exists before onViewCreated and before any auth callback
     * calls observeUserDetails.
     */
    private lateinit var mainScreenFragmentViewModel: MainScreenFragmentViewModel
    /**
     * Created in onViewCreated with this fragment as its button listener. The program card and the
     * drawer's programming item show it when no associated devices are stored, and its buttons
     * answer through onYesClicked and onNoClicked.
     */
    private var bleMirrorDialog: BleMirrorDialog? = null
    /**
     * Recreated on every onResume together with a new adapter.
     */
    private lateinit var inMirrorDeviceLayoutManager: LinearLayoutManager
    /**
     * One list, shared by reference with each BluetoothModuleAdapter built in onResume.
     * refreshDevices clears and refills it in place, and the receiver and DeviceConnectionEvent
     * handler flip item flags, so the adapter only redraws after notifyAdapterChanged.
     */
    private val bluetoothDeviceItems: ArrayList<BluetoothDeviceItem> = arrayListOf()
    private var userEmail: String? = null
    /**
     * Registered in onResume and unregistered in onPause. STATE_OFF marks every listed item
     * disconnected and redraws before reloading the list, while STATE_ON only reloads. The
     * missing-extra default of -1 and the transitional states match neither branch and are
     * ignored.
     */
    private val bluetoothStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                BluetoothAdapter.STATE_OFF -> {
                    for (bluetoothDeviceItem in bluetoothDeviceItems) {
                        bluetoothDeviceItem.connected = false
                    }
                    notifyAdapterChanged()
                    refreshDevices()
                }

                BluetoothAdapter.STATE_ON -> {
                    refreshDevices()
                }
            }
        }
    }
    private val TAG = MainScreenFragment::class.java.simpleName
    /**
     * True only when the in-mirror button list arrived non-empty. refreshState resets it to false,
     * and updateScreenState reads it only for the landing-screen decision.
     */
    private var hasAssociatedDevices = false
    /**
     * Set by either auth callback, onSuccess or onError, and cleared by refreshState, so the
     * screen waits for an auth answer after every refresh.
     */
    private var viewReady = false
    /**
     * Cleared by refreshState and set at the end of refreshDevices.
     */
    private var devicesLoaded = false
    /**
     * Part of updateScreenState's gate. refreshState, handleInMirrorList, refreshSignedOut and the
     * server and network error branches of observeUserDetails set it to true before calling
     * updateScreenState.
     */
    private var refreshPending = true
    /**
     * Set to true the first time user details come back verified.
     */
    private var emailVerified = false
    /**
     * Set once this view's terms check has answered, so the terms screen comes before the landing.
     */
    private var termsChecked = false
    /**
     * Written from the BleServiceRunningEvent handler on an EventBus background thread.
     */
    private var serviceRunning = false

    private val bleEventBus = HomeLinkConnectApp.app.bluetoothEventBus

    private val accountEventBus = HomeLinkConnectApp.app.accountEventBus

    /**
     * Not set by onResume. onPause clears it and onNetworkStatus sets it, so the first network
     * value after creation or after each pause is swallowed.
     */
    private var resumed = false

    /**
     * Passed to startSurveyForResult when a survey is launched.
     */
    private val surveyRequestCode = 1

    /**
     * Forwards each resource of in-mirror buttons to handleInMirrorList, which updates
     * hasAssociatedDevices and re-runs the screen gate.
     */
    private var inMirrorButtonListObserver: Observer<Resource<List<Button>>> =
        Observer { handleInMirrorList(it) }

    /**
     * The view model is created inside also, so it is assigned before the inflated view is
     * returned to the framework.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_main_screen, container, false)
            .also { mainScreenFragmentViewModel = ViewModelProvider(this)[MainScreenFragmentViewModel::class.java] }

    /**
     * ASYNC mode runs this on an EventBus background thread, so the signed-out dialog is handed to
     * the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(empty: SignedOutEvent) {
        requireActivity().runOnUiThread { showSignedOutDialog() }
    }

    /**
     * Only records the flag, and the assignment happens on the EventBus background thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: BleServiceRunningEvent) {
        Log.d(this.TAG, "BleInMirrorServiceEvents.ServiceRunningEvent")
        serviceRunning = event.isRunning
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: DeviceConnectionEvent) {
        // The connected flag comes from the shared HomeLinkState, not from the event, so it
        // reflects the state when it is set: on the main thread, which clears and refills the list.
        activity?.runOnUiThread {
            // Items are matched by MAC address. An event for a device not in the list changes no
            // flag but still triggers the removal check and redraw below.
            val associatedDeviceItem =
                bluetoothDeviceItems.firstOrNull { it.deviceAddress == event.device.address }
            if (associatedDeviceItem != null)
                associatedDeviceItem.connected =
                    HomeLinkState.connectionStatus == HomeLinkState.ConnectionStatus.Connected
        }

        // A device that disconnected while paired but not bonded is dropped from the stored
        // associated devices, so the next refreshDevices no longer treats it as associated.
        if (HomeLinkState.connectionStatus == HomeLinkState.ConnectionStatus.Disconnected
            && HomeLinkState.deviceInfo.pairingState == PairingStatus.BondState.PAIRED_NOT_BONDED
        ) {
            // A null result means no associated-device store exists, and removal is attempted only
            // when one does.
            val associatedDevices = DeviceUtils.loadAssociatedDevices()
            if (associatedDevices != null) {
                DeviceUtils.removeAssociatedDevice(event.device.address)
            }
        }
        // From this background thread both runOnUiThread calls post to the main queue in order, so
        // the redraw runs after the connected flag above has been updated.
        notifyAdapterChanged()
    }

    /**
     * Mirrors onResume: the receiver and both buses are released so nothing updates this screen
     * while paused, and clearing resumed makes onNetworkStatus skip its next value.
     */
    override fun onPause() {
        super.onPause()
        resumed = false
        unregisterEventBus(bleEventBus)
        unregisterEventBus(accountEventBus)
        context?.unregisterReceiver(bluetoothStateReceiver)
    }

    /**
     * Registration has to come back here because onPause removes it. The adapter is re-attached
     * over the same shared list, and refreshState then restarts the whole load-and-gate cycle.
     */
    override fun onResume() {
        super.onResume()
        val bluetoothAdapterStateFilter = IntentFilter()
        bluetoothAdapterStateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        context?.registerReceiver(bluetoothStateReceiver, bluetoothAdapterStateFilter)
        registerEventBus(bleEventBus)
        registerEventBus(accountEventBus)

        // A fresh adapter each resume, still backed by bluetoothDeviceItems and the shared click
        // listener.
        requireView().findViewById<RecyclerView>(R.id.mainScreenInMirrorRecyclerView)?.also {
            it.adapter = BluetoothModuleAdapter(deviceClickListener, bluetoothDeviceItems)
        }
        // Uses the application context, so the layout manager does not hold the activity.
        inMirrorDeviceLayoutManager = LinearLayoutManager(HomeLinkConnectApp.app)
        requireView().findViewById<RecyclerView>(R.id.mainScreenInMirrorRecyclerView).layoutManager =
            inMirrorDeviceLayoutManager

        refreshState()
    }

    /**
     * Runs once per view. It sets up navigation and listeners and starts the remote terms check,
     * while the per-visit refresh is left to onResume.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val navController: NavController = findNavController()
        val drawerLayout: DrawerLayout = requireView().findViewById(R.id.mainScreenDrawerLayout)
        appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(drawerLayout)
            .setFallbackOnNavigateUpListener { false }
            .build()
        val mainScreenToolbar = requireView().findViewById<MaterialToolbar>(R.id.mainScreenToolbar)
        NavigationUI.setupWithNavController(mainScreenToolbar, navController, appBarConfiguration)

        // Uses only stored preferences. checkAcceptedTerms may call it again through checkTerms
        // once the server's revision dates are known.
        showUpdateDialog()
        // Resets termsChecked, so updateScreenState stays idle until the terms request has
        // answered.
        checkAcceptedTerms()

        // Needs the fragment manager and this fragment as listener, so it is built here rather
        // than at field initialisation.
        bleMirrorDialog = BleMirrorDialog(requireContext(), parentFragmentManager, this)

        requireView().findViewById<MaterialButton>(R.id.bannerActionMaterialButton)
            .setOnClickListener(this)
        requireView().findViewById<NavigationView>(R.id.mainScreenNavigationView)
            ?.setNavigationItemSelectedListener(this)
        requireView().findViewById<MaterialCardView>(R.id.userAccountCardView)
            ?.setOnClickListener(this)
        requireView().findViewById<MaterialCardView>(R.id.signUpCardView)
            ?.setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(R.id.mainScreenAddNewDeviceFAB)
            .setOnClickListener(this)
        requireView().findViewById<MaterialCardView>(R.id.mainScreenNoDevicesCardView)
            .setOnClickListener(this)
        requireView().findViewById<MaterialCardView>(R.id.mainScreenOnScreenDeviceCardView)
            .setOnClickListener(this)
        requireView().findViewById<MaterialCardView>(R.id.mainScreenProgramCardView)
            .setOnClickListener(this)
        requireView().findViewById<MaterialCardView>(R.id.mainScreenSmartHomeCardView)
            .setOnClickListener(this)
        // A pull reruns the full refreshState. The spinner is stopped by updateScreenState or by
        // an error branch.
        requireView().findViewById<SwipeRefreshLayout>(R.id.mainScreenSwipeContainer)
            .setOnRefreshListener { refreshState() }

        // Observed with viewLifecycleOwner, so delivery stops when the view is destroyed. Values
        // go through onNetworkStatus, which ignores them while resumed is false.
        context?.let {
            NetworkConnectionLiveData(it)
        }?.observe(viewLifecycleOwner) { isConnected ->
            onNetworkStatus(isConnected)
        }
    }

    /**
     * Maps the clicked view to a navigation action. A null destination means the click was handled
     * here, for example by a refresh or a dialog, or is not recognised.
     */
    override fun onClick(v: View) {
        var destinationId: Int? = when (v.id) {
            R.id.userAccountCardView -> R.id.action_mainScreenFragment_to_account_nav_graph
            R.id.signUpCardView -> R.id.action_mainScreenFragment_to_create_account_nav_graph
            // The banner's action retries loading instead of navigating.
            R.id.bannerActionMaterialButton -> {
                refreshState()
                null
            }

            // Signed-out users are sent to the add-mirror flow, and signed-in users to the general
            // add-device screen.
            R.id.mainScreenAddNewDeviceFAB, R.id.mainScreenNoDevicesCardView -> {
                if (!AuthManager.isSignedIn()) {
                    R.id.action_mainScreenFragment_to_inMirrorAddNewMirrorFragment
                } else {
                    R.id.action_mainScreenFragment_to_addNewDeviceFragment
                }
            }

            // Signed-out users see the learn-more onboarding instead of the smart home graph.
            R.id.mainScreenSmartHomeCardView -> {
                if (!AuthManager.isSignedIn()) {
                    R.id.action_mainScreenFragment_to_onBoardingOneTouchSmartHomeLearnMoreFragment
                } else {
                    R.id.action_mainScreenFragment_to_smart_home_nav_graph
                }
            }

            // Without any stored associated device the mirror dialog asks how to proceed. With at
            // least one, the training-mode choice opens. A stored object whose list is null or
            // empty counts as none.
            R.id.mainScreenProgramCardView -> {
                val associatedDevices = DeviceUtils.loadAssociatedDevices()
                if (associatedDevices == null || associatedDevices.associatedDevices.isNullOrEmpty()) {
                    bleMirrorDialog?.show()
                    null
                } else {
                    R.id.action_mainScreenFragment_to_connectedVsManualTrainingSelectionFragment
                }
            }

            else -> null
        }

        // navigateFromMenu also closes the drawer if it is open.
        destinationId?.let { navigateFromMenu(it) }
    }

    /**
     * Navigation happens only while this fragment is the current destination, because the action
     * id belongs to it. The same guard recurs before each navigate call below, so a late callback
     * does nothing once another screen is showing.
     */
    override fun onYesClicked(view: View) {
        val navController: NavController = findNavController()
        val currentDest: Int? = navController.currentDestination?.id
        if (currentDest == R.id.mainScreenFragment)
            navController.navigate(R.id.action_mainScreenFragment_to_inMirrorAddNewMirrorFragment)
    }

    /**
     * The "no" answer leads to the legacy training graph, under the same current-destination
     * guard.
     */
    override fun onNoClicked(view: View) {
        val navController: NavController = findNavController()
        val currentDest: Int? = navController.currentDestination?.id
        if (currentDest == R.id.mainScreenFragment)
            navController.navigate(R.id.action_mainScreenFragment_to_homelink_training_legacy_nav_graph)
    }

    /**
     * hasAssociatedDevices is true only for non-null, non-empty data. For example, a Success
     * resource with an empty list sets it false, which can route a signed-out user to the landing
     * flow. Error states stop the spinner here, while other states leave that to
     * updateScreenState.
     */
    private fun handleInMirrorList(listResource: Resource<List<Button>>) {
        refreshPending = true
        hasAssociatedDevices =
            listResource.data != null && listResource.data!!.isNotEmpty()
        updateScreenState()
        when (listResource.state) {
            ResourceState.ServerError, ResourceState.NetworkError, ResourceState.ClientError, ResourceState.UnknownError -> requireView().findViewById<SwipeRefreshLayout>(
                R.id.mainScreenSwipeContainer
            ).isRefreshing =
                false

            else -> {}
        }
    }

    /**
     * The session is valid. When the fragment is detached or has no view, the callback is ignored
     * and viewReady stays false, so the gate stays closed until the next refreshState.
     */
    override fun onSuccess() {
        if (!isAdded || view == null) return
        viewReady = true
        // Passing true lets client and unknown errors surface a snackbar.
        loadUserState(true)
        // Switches the drawer to its signed-in form: sign-out entry, smart home item and account
        // card.
        updateNavigationMenu(true)
    }

    /**
     * Auth callbacks can arrive after detach or while another destination has replaced the view,
     * when requireView would throw; an error still marks the view ready so the screen can settle.
     */
    override fun onError() {
        // When detached the callback is dropped entirely. Otherwise the signed-out refresh is
        // posted and rechecks for a view at run time.
        if (!isAdded) return
        viewReady = true
        UiDispatcher.post { if (view != null) refreshSignedOut() }
    }

    /**
     * Auth callbacks may arrive off the main thread, and LiveData must be observed on it, so both
     * steps are posted. Checking the cloud for updated devices runs before user details are
     * requested.
     */
    private fun loadUserState(show: Boolean) {
        requireActivity().runOnUiThread {
            CloudDeviceManager.checkForNewUpdatedDevices()
            observeUserDetails(show)
        }
    }

    /**
     * Each call adds an observer tied to the fragment's lifecycle. The name header is updated from
     * any resource that carries data, error states included. Success with a verified user leads to
     * the account-creation check, and an unverified one to the email verification flow.
     */
    @SuppressLint("SetTextI18n")
    private fun observeUserDetails(show: Boolean) = mainScreenFragmentViewModel.getUserDetails(show)
        .observe(this) { userDetailsResource: Resource<UserDetails?>? ->
            userDetailsResource?.data?.also {
                userEmail = it.email
                view?.findViewById<TextView>(R.id.userNameTextView)?.text =
                    "${it.firstName} ${it.lastName}"
            }
            when (userDetailsResource?.state) {
                ResourceState.Success -> {
                    userDetailsResource?.data?.also { userDetails ->
                        if (userDetails.isVerified) {
                            navigateToAccountCreation()
                            // The AppCenter user id is set only when the build flavor is not the
                            // PROD environment value.
                            if (com.dortefen.homelink.connect.BuildConfig.FLAVOR != HomeLinkConnectApp.Environment.PROD.value) {
                                com.microsoft.appcenter.AppCenter.setUserId(userDetails.email)
                            }
                            if (!this.emailVerified) {
                                this.emailVerified = true
                            }
                        } else checkEmailVerification()
                    }
                }

                // Server errors show the banner with the server-error image and message.
                // refreshPending is then set so the screen can still settle once the other gate
                // flags are set.
                ResourceState.ServerError -> {
                    Log.e(this.TAG, "Server Error: $userDetailsResource")
                    requireView().findViewById<SwipeRefreshLayout>(
                        R.id.mainScreenSwipeContainer
                    ).isRefreshing = false
                    requireView().findViewById<ImageView>(
                        R.id.bannerImageView
                    ).setImageResource(R.drawable.ic_server_error)
                    requireView().findViewById<TextView>(
                        R.id.bannerMessageTextView
                    ).text = StringResources.getString(R.string.error_connecting_to_server)
                    requireView().findViewById<View>(
                        R.id.mainScreenNetworkAndServerIssueBanner
                    ).setVisibility(View.VISIBLE)
                    refreshPending = true
                    updateScreenState()
                }

                // Same handling as the server error, with the no-network image and message.
                ResourceState.NetworkError -> {
                    Log.e(this.TAG, "Network Error: $userDetailsResource")
                    requireView().findViewById<SwipeRefreshLayout>(
                        R.id.mainScreenSwipeContainer
                    ).isRefreshing = false
                    requireView().findViewById<ImageView>(
                        R.id.bannerImageView
                    ).setImageResource(R.drawable.ic_no_network)
                    requireView().findViewById<TextView>(
                        R.id.bannerMessageTextView
                    ).text = StringResources.getString(R.string.no_network_connection)
                    requireView().findViewById<View>(
                        R.id.mainScreenNetworkAndServerIssueBanner
                    ).setVisibility(View.VISIBLE)
                    refreshPending = true
                    updateScreenState()
                }

                // These errors have no banner. With show false they are only logged, and the
                // spinner and screen state are left as they are.
                ResourceState.ClientError, ResourceState.UnknownError -> {
                    Log.e(this.TAG, "Other Error: $userDetailsResource")
                    if (!show) return@observe
                    requireView().findViewById<SwipeRefreshLayout>(
                        R.id.mainScreenSwipeContainer
                    ).isRefreshing = false
                    ConnectDialogs.showErrorSnackbar(
                        requireView().findViewById(
                            R.id.mainScreenSwipeContainer
                        ), StringResources.getString(R.string.unknown_issue)
                    )
                    updateScreenState()
                }

                else -> {}
            }
        }

    /**
     * Reads the user's auth attributes and routes to one of two verification screens, passing the
     * email under "EMAIL_VERIFICATION_EMAIL_KEY". emailUnverified is true only when the custom
     * attribute's value is exactly "false". A missing attribute or any other value leads to the
     * email verification graph instead. A failed fetch is only logged.
     */
    private fun checkEmailVerification() {
        AuthManager.fetchUserAttributes({ userAttributes: List<AuthUserAttribute> ->
            activity?.runOnUiThread {
                val navController = findNavController()
                val emailVerifiedAttribute = AuthUserAttributeKey.custom(
                    "email_verified"
                )
                val emailUnverified = AuthManager.findAttribute(
                    userAttributes, emailVerifiedAttribute
                ).let { it?.value == "false" }
                val emailKey = AuthUserAttributeKey.email()
                val email: String? = AuthManager.findAttribute(userAttributes, emailKey)?.value
                val bundle = bundleOf("EMAIL_VERIFICATION_EMAIL_KEY" to email)
                if (emailUnverified) {
                    // This navigation has no current-destination check, unlike the branch below.
                    navController.navigate(R.id.action_signin_to_changeEmailVerificationFragment, bundle)
                } else {
                    val currentDest: Int? = navController.currentDestination?.id
                    if (currentDest == R.id.mainScreenFragment) navController.navigate(
                        R.id.action_mainScreenFragment_to_email_verification_nav_graph,
                        bundle
                    )
                }
            }
        }
        ) { error: AuthException -> Log.e(this.TAG, "Problems retrieving user attributes", error) }
    }

    /**
     * Positions come from the adapter, and getOrNull ignores one past the end of a list that was
     * refilled shorter. The chosen item travels to the setup graph as the "BLE_MODULE" argument.
     */
    private val deviceClickListener: OnModuleClickListener = object : OnModuleClickListener {
        override fun onClick(view: View, position: Int) {
            bluetoothDeviceItems.getOrNull(position)?.also { bluetoothDeviceItem ->
                val navController = findNavController()
                val currentDest: Int? = navController.currentDestination?.id
                if (currentDest == R.id.mainScreenFragment) {
                    navController.navigate(
                        R.id.action_mainScreenFragment_to_inmirror_setup_nav_graph,
                        bundleOf("BLE_MODULE" to bluetoothDeviceItem)
                    )
                }
            }
        }
    }

    /**
     * Below API level S the version check alone lets the service start. From S on,
     * BLUETOOTH_CONNECT must be granted, or nothing happens. The service receives 101 under
     * "BLE_SERVICE_EXTRA", and stopBleService sends 102. Below O the service is started with
     * startService, and from O on with startForegroundService.
     */
    private fun startBleService() {
        if (requireContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
            == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        ) {
            Intent(
                HomeLinkConnectApp.app,
                BluetoothLeService::class.java
            ).also { connectService ->
                connectService.putExtra(
                    "BLE_SERVICE_EXTRA", 101
                )
                activity?.also {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        it.startService(connectService)
                    } else {
                        it.startForegroundService(connectService)
                    }
                }
            }
        }
    }

    /**
     * Uses the same permission gate as startBleService. From O on, the 102 intent is delivered
     * with startForegroundService, and below O stopService is called with it.
     */
    private fun stopBleService() {
        if (requireContext().checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
            == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        ) {
            Intent(HomeLinkConnectApp.app, BluetoothLeService::class.java).also { disconnectService ->
                disconnectService.putExtra(
                    "BLE_SERVICE_EXTRA", 102
                )
                activity?.also {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        it.startForegroundService(disconnectService)
                    } else {
                        it.stopService(disconnectService)
                    }
                }
            }
        }
    }

    /**
     * Opens account-creation onboarding only while the preference says it is not completed, and
     * only from this screen.
     */
    private fun navigateToAccountCreation() {
        if (!AppPreferences.isAccountCreationCompleted) {
            val navController = findNavController()
            val currentDest: Int? = navController.currentDestination?.id
            if (currentDest == R.id.mainScreenFragment)
                navController.navigate(R.id.action_mainScreenFragment_to_onBoardingAccountCreationFragment)
        }
    }

    /**
     * Runs only once the device list has been reloaded (devicesLoaded), an auth result has
     * arrived (viewReady) and the view's terms check has answered (termsChecked); refreshState
     * clears the first two, so a refresh never acts on half-loaded state.
     */
    private fun updateScreenState() {
        // Example: a signed-out user with no listed modules, no associated list and the app not
        // ready goes to the landing graph if on-screen onboarding is not completed. If it is
        // completed, nothing more happens: no card update and no survey lookup.
        if (viewReady && devicesLoaded && refreshPending && termsChecked) {
            requireView().findViewById<SwipeRefreshLayout>(
                R.id.mainScreenSwipeContainer
            ).isRefreshing = false
            if (bluetoothDeviceItems.isEmpty() && (!hasAssociatedDevices && !AuthManager.isSignedIn())
                && !HomeLinkConnectApp.app.ready
            ) {
                if (!AppPreferences.isOnScreenCompleted) {
                    val navController = findNavController()
                    val currentDest: Int? = navController.currentDestination?.id
                    if (currentDest == R.id.mainScreenFragment) navController.navigate(R.id.action_mainScreenFragment_to_launch_landing_nav_graph)
                }
            } else {
                // The card update is posted to the UI thread. The two locals only feed the log,
                // and the visibility expression reads the list and preference again.
                requireActivity().runOnUiThread {
                    val noDevices: Boolean = bluetoothDeviceItems.isEmpty()
                    val onScreenDeviceConfigured: Boolean = AppPreferences.isOnScreenDeviceConfigured
                    Log.i(TAG, "Show No Device Card $noDevices and ${!onScreenDeviceConfigured}")
                    view?.findViewById<MaterialCardView>(
                        R.id.mainScreenNoDevicesCardView
                    )?.apply {
                        // The card is hidden as soon as any module is listed or an on-screen
                        // device is configured.
                        visibility =
                            if (bluetoothDeviceItems.isNotEmpty() || AppPreferences.isOnScreenDeviceConfigured) {
                                View.GONE
                            } else {
                                View.VISIBLE
                            }
                    }
                }
                // Runs every time the screen settles in this branch, and startSurvey's checks
                // limit how often a survey actually opens.
                fetchSurveyTokens()
            }
        }
    }

    /**
     * Rebuilds the shared list from DeviceUtils and decides whether the BLE service should run.
     * Only a non-empty list plus a stored last-connected address that is among the associated
     * devices starts it. Example: two listed modules, but the last address was removed from the
     * associated devices, so the service is stopped.
     */
    private fun refreshDevices() {
        val associatedDevices = DeviceUtils.loadAssociatedDevices()
        bluetoothDeviceItems.clear()
        bluetoothDeviceItems.addAll(
            DeviceUtils.getBluetoothDeviceItems(requireContext())
        )

        if (bluetoothDeviceItems.isNotEmpty()) {
            AppPreferences.lastConnectedMirrorDeviceAddress
                ?.let { lastConnectedMirrorDeviceAddress: String ->
                    val associatedDeviceItem =
                        associatedDevices?.associatedDevices
                            ?.firstOrNull { it.macAddress == lastConnectedMirrorDeviceAddress }
                    if (associatedDeviceItem != null) {
                        startBleService()
                    } else stopBleService()
                } ?: stopBleService()
        } else {
            stopBleService()
        }

        // Set synchronously here, so after refreshState only the auth callback (and a new view's
        // terms check) is still awaited.
        devicesLoaded = true
        notifyAdapterChanged()
    }

    private fun fetchSurveyTokens() {
        // Launched in the view's lifecycle scope, so it is cancelled with the view. The call runs
        // synchronously on the IO dispatcher, and the result is handled back on the main thread.
        viewLifecycleOwner.lifecycleScope.launch {
            val call = SurveyApiClient.api.fetchSurvey()
            withContext(Dispatchers.IO) {
                try {
                    call.execute()
                } catch (ex: IOException) {
                    null
                } catch (ex: RuntimeException) {
                    null
                }
            }.also { response ->
                if (response != null && response.isSuccessful) {
                    response.body()?.let {
                        // Picks the first enabled survey whose token was never shown. startSurvey
                        // then applies the one-day throttle and checks again.
                        it.surveyList.firstOrNull { surveyItem ->
                            surveyItem.enabled && !AppPreferences.isSurveyRequestShown(
                                surveyItem.token
                            )
                        }?.let { startSurvey(it.token) }
                    }
                }
            }
        }
    }

    /**
     * The dates may be null when the terms request failed. The terms screen receives them under
     * TERMS_DATES_KEY either way.
     */
    private fun navigateToTerms(termsDatesData: TermsDates?) {
        val navController = findNavController()
        val currentDest: Int? = navController.currentDestination?.id
        if (currentDest == R.id.mainScreenFragment) {
            navController.navigate(
                R.id.action_mainScreenFragment_to_dortefenTermsAndPolicyFragment,
                bundleOf(DortefenTermsAndPolicyFragment.TERMS_DATES_KEY to termsDatesData)
            )
        }
    }

    /**
     * Null dates do nothing. Otherwise both current revisions are parsed as Joda DateTime and
     * compared with the stored ones. Only when neither is newer and terms were accepted does it
     * fall through to the update dialog. Example: stored termsLastRev is older than the server's
     * termsCurrentRev, so the terms screen opens even for a user who accepted before.
     */
    private fun checkTerms(dates: TermsDates?) {
        dates?.let { termsDatesData ->
            val privacyRev = org.joda.time.DateTime.parse(termsDatesData.privacyCurrentRev)
            val termsRev = org.joda.time.DateTime.parse(termsDatesData.termsCurrentRev)
            val lastPrivacyRev = AppPreferences.privacyLastRev
            val lastTermsRev = AppPreferences.termsLastRev
            if (privacyRev <= lastPrivacyRev && termsRev <= lastTermsRev && AppPreferences.isTermsAccepted) {
                showUpdateDialog()
            } else {
                navigateToTerms(termsDatesData)
            }
        }
    }

    /**
     * Navigates only after terms are accepted and only while showHomelinkUpdate is false. It
     * is called on view creation and again when checkTerms finds the accepted revisions still
     * current.
     */
    private fun showUpdateDialog() {
        // Outer check: the update dialog navigates only after terms are accepted.
        if (AppPreferences.isTermsAccepted) {
            if (!AppPreferences.showHomelinkUpdate) {
                // Set before the post, so that the second call does not navigate a second time.
                AppPreferences.setShowHomelinkUpdate(true)
                // Posted, so the navigation runs after the current setup work has finished on the
                // UI thread.
                UiDispatcher.post {
                    findNavController().navigate(R.id.updateIsHereDialog)
                }
            }
        }
    }

    /**
     * Sets the gate flag for this view. A successful response goes through checkTerms. A failed or
     * unsuccessful request opens the terms screen with null dates only when terms were never
     * accepted. A successful response with an empty body does nothing. Either way termsChecked is
     * set afterwards and the gate is retried.
     */
    private fun checkAcceptedTerms() {
        termsChecked = false
        viewLifecycleOwner.lifecycleScope.launch {
            val call = TermsApiClient.api.fetchTermsDates()
            withContext(Dispatchers.IO) {
                try {
                    call.execute()
                } catch (ex: IOException) {
                    null
                } catch (ex: RuntimeException) {
                    null
                }
            }.also { response ->
                if (response != null && response.isSuccessful) response.body()?.let { checkTerms(it) }
                else if (!AppPreferences.isTermsAccepted) navigateToTerms(null)
            }
            // Set after the response is handled, so any terms navigation is started before
            // updateScreenState can send the user to the landing flow.
            termsChecked = true
            updateScreenState()
        }
    }

    /**
     * The sign-in/out item either confirms a sign-out or opens sign-in, depending on the current
     * session. The programming item uses the same associated-device rule as the program card. It
     * always returns true, which NavigationView takes to mean the selection was handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val destinationId: Int? = when (item.itemId) {
            R.id.signInOutItem -> if (AuthManager.isSignedIn()) {
                ConnectDialogs.showSignOutConfirmationDialog(
                    DialogAction({ AuthManager.signOut() })
                )
                null
            } else {
                R.id.action_mainScreenFragment_to_signInFragment
            }

            R.id.openerProgrammingItem -> {
                val associatedDevices = DeviceUtils.loadAssociatedDevices()
                if (associatedDevices == null || associatedDevices.associatedDevices.isNullOrEmpty()) {
                    bleMirrorDialog?.show()
                    null
                } else {
                    R.id.action_mainScreenFragment_to_connectedVsManualTrainingSelectionFragment
                }
            }

            R.id.preferencesItem -> R.id.action_mainScreenFragment_to_preferencesFragment
            R.id.smartHomeItem -> R.id.action_mainScreenFragment_to_smart_home_nav_graph
            R.id.supportItem -> R.id.action_mainScreenFragment_to_supportFragment
            else -> null
        }
        destinationId?.also { navigateFromMenu(it) }
        return true
    }

    /**
     * The drawer is closed after any menu or card choice, even when the destination guard blocked
     * the navigation.
     */
    private fun navigateFromMenu(@IdRes navigateId: Int) {
        val navController: NavController = findNavController()
        val currentDest: Int? = navController.currentDestination?.id
        if (currentDest == R.id.mainScreenFragment) navController.navigate(navigateId)
        with(requireView().findViewById<DrawerLayout>(R.id.mainScreenDrawerLayout)) {
            if (this.isOpen) this.closeDrawer(GravityCompat.START)
        }
    }

    /**
     * Restyles the drawer for the given state. The sign-in/out title is coloured over its full
     * length, white when signed in and yellow when not, and its icon gets the same colour through
     * a SRC_ATOP filter. The smart home item is shown only when signed in.
     */
    private fun updateNavigationMenu(signedIn: Boolean) {
        requireView().findViewById<NavigationView>(R.id.mainScreenNavigationView).also {
            // Index 0 is the first header view, which holds the account and sign-up cards.
            val headerView: View = it.getHeaderView(0)
            val signInOutItem: MenuItem = requireView().findViewById<NavigationView>(
                R.id.mainScreenNavigationView
            ).menu.findItem(R.id.signInOutItem)
            val signInOutItemTitle = SpannableString(
                if (signedIn) StringResources.getString(R.string.sign_out) else StringResources.getString(
                    R.string.sign_in
                )
            )
            signInOutItemTitle.setSpan(
                ForegroundColorSpan(
                    if (signedIn) ColorHelper.getColor(R.color.white)
                    else ColorHelper.getColor(R.color.text_yellow)
                ),
                0, signInOutItemTitle.length, 0
            )
            signInOutItem.title = signInOutItemTitle
            signInOutItem.setIcon(
                if (signedIn) R.drawable.sign_out
                else R.drawable.ic_outline_account_box_24
            )
            signInOutItem.icon?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                if (signedIn) ColorHelper.getColor(R.color.white)
                else ColorHelper.getColor(R.color.text_yellow),
                BlendModeCompat.SRC_ATOP
            )

            val smartHomeItem: MenuItem = requireView().findViewById<NavigationView>(
                R.id.mainScreenNavigationView
            ).menu.findItem(R.id.smartHomeItem)
            smartHomeItem.isVisible = signedIn

            // Both header cards get click listeners each time; visibility below decides which one
            // is reachable.
            headerView.findViewById<FrameLayout>(R.id.userAccountCardView)
                ?.setOnClickListener(this)
            headerView.findViewById<FrameLayout>(R.id.signUpCardView)?.setOnClickListener(this)
            // Exactly one of the two cards is visible: the account card when signed in, the
            // sign-up card otherwise.
            headerView.findViewById<MaterialCardView>(R.id.userAccountCardView)
                ?.setVisibility(if (signedIn) View.VISIBLE else View.GONE)
            headerView.findViewById<MaterialCardView>(R.id.signUpCardView)
                ?.setVisibility(if (signedIn) View.GONE else View.VISIBLE)
        }
    }

    /**
     * Confirming the dialog reruns refreshState, which asks for the session again.
     */
    private fun showSignedOutDialog() =
        ConnectDialogs.showSignedOutConfirmationDialog(DialogAction({ refreshState() }))

    /**
     * Called from onError. It updates the screen without user details and switches the drawer to
     * its signed-out form.
     */
    private fun refreshSignedOut() {
        refreshPending = true
        updateScreenState()
        updateNavigationMenu(false)
    }

    /**
     * Does nothing when detached. Otherwise it clears viewReady and devicesLoaded, reloads
     * devices, which sets devicesLoaded again, and asks for the session. The trailing
     * updateScreenState acts only if viewReady is already true again by the time it runs.
     */
    private fun refreshState() {
        if (isAdded) {
            viewReady = false
            devicesLoaded = false
            refreshPending = true
            // Reset until the in-mirror list reports again.
            hasAssociatedDevices = false

            // The on-screen device card is visible only when an on-screen device is configured.
            view?.findViewById<MaterialCardView>(
                R.id.mainScreenOnScreenDeviceCardView
            )?.visibility = if (!AppPreferences.isOnScreenDeviceConfigured)
                View.GONE else View.VISIBLE

            refreshDevices()

            // Answers through onSuccess or onError, which set viewReady and retry the gate.
            AuthManager.ensureSession(this)
            updateScreenState()
        }
    }

    /**
     * Empty tokens are ignored. A survey opens only when at least 86400 seconds have passed since
     * lastSurveyTime. Example: last survey at 1000, now 80000, interval 79000, so nothing happens.
     */
    private fun startSurvey(token: String) {
        if (token.isNotEmpty()) {
            val now = Instant.now().epochSecond
            val interval = now - AppPreferences.lastSurveyTime
            if (interval >= 86400) {
                val configuration = SsSurvey("surveys.example", token)
                val sparrow = SurveySparrow(activity, configuration).setActivityTheme(R.style.AppTheme)
                // The token is marked shown and the time stamped before the delayed launch, so
                // another call inside the 2000 ms delay does not open the survey again.
                if (!AppPreferences.isSurveyRequestShown(token)) {
                    AppPreferences.setSurveyRequestShown(token, true)
                    AppPreferences.lastSurveyTime = Instant.now().epochSecond
                    Handler(Looper.getMainLooper()).postDelayed({ sparrow.startSurveyForResult(surveyRequestCode) }, 2000)
                }
            }
        }
    }

    /**
     * Redraws the whole list on the UI thread, since refreshDevices replaces its contents
     * wholesale. A missing view or adapter is skipped.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun notifyAdapterChanged() {
        requireActivity().runOnUiThread {
            view?.findViewById<RecyclerView>(
                R.id.mainScreenInMirrorRecyclerView
            )?.also {
                it.adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Null values are ignored. While resumed is true, connected hides the banner and runs a full
     * refresh, and disconnected shows the banner. While resumed is false, any value, null
     * included, is discarded and only sets resumed.
     */
    private fun onNetworkStatus(isConnected: Boolean?) {
        if (resumed) {
            isConnected?.apply {
                requireView().findViewById<View>(
                    R.id.mainScreenNetworkAndServerIssueBanner
                ).setVisibility(if (this) View.GONE else View.VISIBLE)
                if (this) refreshState()
            }
        } else resumed = true
    }

    companion object
}
