/*
 * Runs the setup screen for one mirror device: it takes the device from the activity-scoped view
 * model, shows a Bluetooth connection card and a smart home platform card, and hosts a three-tab
 * pager of child fragments. Input arrives from taps on the two cards and from pull-to-refresh,
 * from Android Bluetooth state broadcasts, and from a shared EventBus that is registered in
 * onResume and unregistered in onPause. Connecting starts BluetoothLeService; a
 * BleServiceRunningEvent then posts a pairing command, and a DeviceConnectionEvent or
 * BluetoothTimeoutEvent settles the card. The platform card is filled by an asynchronous
 * connections request when smart home is enabled and the network is up. Mutable fields such as
 * bleModule, pendingConnect and initialNetworkCheck are shared by these callbacks, and the
 * companion keeps the selected tab across fragment instances.
 */
package com.dortefen.homelink.connect.view.fragment.inMirror

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import transformer.PageTransformer
import api.NimbusApiClient
import app.ble.BleUuids
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.ble.BluetoothLeService
import com.dortefen.homelink.connect.model.app.BluetoothDeviceItem
import com.dortefen.homelink.connect.model.app.NetworkConnectionLiveData
import com.dortefen.homelink.connect.model.nimbus.Button
import com.dortefen.homelink.connect.model.nimbus.PlatformConnection
import com.dortefen.homelink.connect.model.nimbus.response.NimbusErrorEnvelope
import com.dortefen.homelink.connect.model.nimbus.response.NimbusResponseEnvelope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.card.MaterialCardView
import com.google.android.material.tabs.TabLayout
import events.BleServiceRunningEvent
import events.BluetoothTimeoutEvent
import events.ButtonPressedEvent
import events.ChannelCommand
import events.DeviceConnectionEvent
import events.EventRegistrable
import events.RfChannelUpdateEvent
import events.StartPairingCommand
import events.StopPairingCommand
import app.mirror.setup.ProgramOpenerFragment
import app.homelink.AccessMode
import app.homelink.MessageType
import com.dortefen.homelink.connect.R.id as ViewIds
import app.devices.ConnectDialogs
import app.devices.HomeLinkState
import app.devices.SessionState
import nimbus.NimbusCall
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import resources.ColorHelper
import resources.IconHelper
import resources.StringResources
import retrofit2.Response
import viewmodel.DeviceViewModel
import views.DevicePagerAdapter

class InMirrorSetupFragment : Fragment(), EventRegistrable, View.OnClickListener {
    private val tag = InMirrorSetupFragment::class.java.simpleName

    /**
     * onActivityResult checks this code to recognise the return from the system Bluetooth-enable
     * prompt, which showBluetoothEnableDialog starts only on Android 13 and later.
     */
    private val requestCode = 4678
    /**
     * onViewCreated reads this from SessionState once per view. It decides between fetching
     * platform connections and showing the learn-more card, and the pager adapter receives it too.
     */
    private var smartHomeEnabled = false
    /**
     * The app-wide bus. Commands to the BLE service are posted here, and this fragment's
     * subscribers are registered on it.
     */
    private val eventBus: EventBus = HomeLinkConnectApp.app.bluetoothEventBus
    /**
     * Only bindDevice assigns this. The receiver, onResume, the card helpers and the event
     * handlers all read it, so they rely on bindDevice having run first.
     */
    private lateinit var bleModule: BluetoothDeviceItem
    private val layoutId = R.layout.fragment_in_mirror_setup
    /**
     * Activity-scoped, so sibling fragments see the same bleModule LiveData. onCreate writes it
     * and onViewCreated observes it.
     */
    private val viewModel: DeviceViewModel by activityViewModels()
    private lateinit var viewPager: ViewPager
    private lateinit var pagerAdapter: DevicePagerAdapter
    private lateinit var tabLayout: TabLayout
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Obtained once, when the fragment is constructed, from the application's BluetoothManager.
     */
    private val bluetoothAdapter = (HomeLinkConnectApp.app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private var bluetoothOn = true
    /**
     * While true, the next network report counts as the first. A first "connected" report then
     * skips the reload and fetch that onResume and onViewCreated have already started. onPause
     * sets it back to true.
     */
    private var initialNetworkCheck = true
    /**
     * Set when Bluetooth was asked to turn on while the module was disconnected. The STATE_ON
     * branch of the receiver then starts the service, and a DeviceConnectionEvent for this device
     * clears the flag.
     */
    private var pendingConnect = false

    /**
     * Each value selects one appearance of the platform card in updatePlatformCard. ERROR and
     * NONETWORK share a branch and differ only in their text.
     */
    enum class PlatformState {
        DISCONNECTED, GOOGLE, ALEXA, MULTIPLE, NONETWORK, ERROR, FETCHING, LEARNMORE
    }

    /**
     * Names the action the Bluetooth card offers, or the transition in progress.
     * applyConnectionCardState shows DISCONNECT for a connected module and CONNECT otherwise.
     */
    enum class CardState {
        CONNECTING, DISCONNECTING, DISCONNECT, CONNECT
    }

    /**
     * Drawable alpha values on the 0–255 scale. 178 / 255 is about 0.70, which dims unselected tab
     * icons to roughly 70 percent.
     */
    enum class TabAlpha(val value: Int) {
        ALPHA_70(178), ALPHA_100(255)
    }

    /**
     * The three pager positions. updateTabIcons ignores any position that does not match one of
     * these values.
     */
    enum class TabIndex(val value: Int) {
        FIRST_TAB(0), SECOND_TAB(1), THIRD_TAB(2)
    }

    companion object {
        /**
         * Lives in the companion, so it outlives fragment instances. onPause and
         * setSavedTabPosition write it, and setupViewPager reads it to choose the opening page.
         */
        private var savedTabPosition = 0

        private val buttonsById = SparseArray<Button>()

        /**
         * The value takes effect at the next setupViewPager, which onResume reaches through
         * reloadSetupState. onPause overwrites it with the pager's current item, so a value set
         * while the fragment is resumed is replaced at the next pause.
         */
        fun setSavedTabPosition(position: Int) {
            savedTabPosition = position
        }
    }

    /**
     * Registered in onResume for ACTION_STATE_CHANGED and unregistered in onPause. A missing extra
     * reads as -1 and matches no branch, and the turning-on and turning-off states are ignored as
     * well.
     */
    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(tag, "BLE onReceive")
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                BluetoothAdapter.STATE_OFF -> {
                    // Turning the adapter off drops the GATT link, so the module is marked
                    // disconnected and the card falls back to CONNECT.
                    bleModule.connected = false
                    bluetoothOn = false
                    refreshConnectionCard()
                    notifyChildFragments()
                }
                BluetoothAdapter.STATE_ON -> {
                    bluetoothOn = true
                    refreshConnectionCard()
                    // Completes a connect that was deferred because the adapter was off. It sends
                    // the same service intent and extra as toggleBluetoothConnection.
                    if(pendingConnect) {
                        val connectIntent = Intent(HomeLinkConnectApp.app, BluetoothLeService::class.java)
                        connectIntent.putExtra("BLE_SERVICE_EXTRA", 101)
                        // If the fragment is no longer attached to an activity, the service is not
                        // started.
                        activity?.apply {
                            // From Android 8.0 the service must be started as a foreground
                            // service, and it is then expected to call startForeground shortly
                            // afterwards.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(connectIntent)
                            } else startService(connectIntent)
                        }
                    }
                }
            }
        }
    }

    /**
     * Without smart home, the card shows LEARNMORE and no request is made. Otherwise the card
     * shows FETCHING, and the callback later replaces that state and hides the cover. All card
     * updates pass through updatePlatformCard, which drops them once another navigation
     * destination is current.
     */
    private fun fetchPlatformConnections() {
        if (!smartHomeEnabled) {
            updatePlatformCard(PlatformState.LEARNMORE)
            return
        }

        updatePlatformCard(PlatformState.FETCHING)

        // enqueue returns at once, so this method ends with the card still in FETCHING.
        NimbusApiClient.instance.api.listConnections().enqueue(object: NimbusCall.Callback<NimbusResponseEnvelope<List<PlatformConnection>>> {
            // All four failure callbacks log, hide the cover and show ERROR, so the refresh
            // indicator stops after a failed request just as it does after a successful one.
            override fun onFailure(throwable: Throwable) {
                Log.e(tag, "Unexpected Error: $throwable")
                setCoverHidden(true)
                updatePlatformCard(PlatformState.ERROR)
            }

            override fun onError(
                response: Response<NimbusResponseEnvelope<List<PlatformConnection>>>,
                errorResponse: NimbusErrorEnvelope
            ) {
                Log.e(tag, "Client Error: $errorResponse")
                setCoverHidden(true)
                updatePlatformCard(PlatformState.ERROR)
            }

            override fun onNetworkFailure(throwable: Throwable) {
                Log.e(tag, "Network Error: $throwable")
                setCoverHidden(true)
                updatePlatformCard(PlatformState.ERROR)
            }

            override fun onServerError(response: Response<*>) {
                Log.e(tag, "Server Error: $response")
                setCoverHidden(true)
                updatePlatformCard(PlatformState.ERROR)
            }

            override fun onSuccess(
                response: Response<NimbusResponseEnvelope<List<PlatformConnection>>>,
                responseEnvelope: NimbusResponseEnvelope<List<PlatformConnection>>
            ) {
                // Empty list maps to DISCONNECTED and two or more to MULTIPLE. A single connection
                // updates the card when its name is exactly "Alexa" or "Google".
                if (responseEnvelope.data.isEmpty()) {
                    updatePlatformCard(PlatformState.DISCONNECTED)
                } else if (responseEnvelope.data.size == 1) {
                   // single() cannot throw here, because the branch only runs when the list size
                   // is exactly 1.
                   val platformName = responseEnvelope.data.single().name
                   if (platformName == "Alexa") {
                       updatePlatformCard(PlatformState.ALEXA)
                   }
                   else if (platformName == "Google") updatePlatformCard(PlatformState.GOOGLE)
                } else {
                    updatePlatformCard(PlatformState.MULTIPLE)
                }

                // Runs after the card update, whatever the list size.
                setCoverHidden(true)
            }
        })
    }

    /**
     * When the adapter is off and no Bluetooth-required dialog is showing, the enable dialog is
     * posted. Otherwise a connected module is asked to stop pairing, and a disconnected one starts
     * BluetoothLeService. Either way the card shows the transition until a DeviceConnectionEvent
     * or a BluetoothTimeoutEvent replaces it.
     */
    private fun toggleBluetoothConnection() {
        if (!bluetoothAdapter.isEnabled && !ConnectDialogs.instance.isBluetoothRequiredDialogVisible()) {
            /* Bluetooth is off: ask the user to turn it on. */
            Handler(Looper.getMainLooper()).post {
                postBluetoothEnableDialog()
            }
        } else {
            if (bleModule.connected) {
                updateBluetoothCard(CardState.DISCONNECTING)
                // The card stays in DISCONNECTING, disabled, until a DeviceConnectionEvent for
                // this device reports the new state.
                eventBus.post(StopPairingCommand())
            } else {
                updateBluetoothCard(CardState.CONNECTING)
                val intent = Intent(HomeLinkConnectApp.app, BluetoothLeService::class.java)
                intent.putExtra("BLE_SERVICE_EXTRA", 101)
                activity?.apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intent)
                    } else startService(intent)
                }
            }
        }
    }

    /**
     * True hides the cover view and stops the refresh indicator, false shows the cover and starts
     * the indicator. Every platform-fetch outcome ends with true.
     */
    private fun setCoverHidden(hidden: Boolean) {
        // Uses view?. instead of requireView, so calls from the asynchronous fetch callbacks do
        // nothing once the view is gone.
        view?.findViewById<View>(ViewIds.coverTabView)?.isVisible = !hidden
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeContainer)?.isRefreshing = !hidden
    }

    /**
     * A null value is ignored. As a trace, a first "connected" report hides the banner and only
     * clears initialNetworkCheck. A later "lost" report shows the banner and NONETWORK. Regaining
     * the network then runs reloadSetupState and fetchPlatformConnections.
     */
    private fun onNetworkChanged(connected: Boolean?) {
        connected?.also {
            // The banner is visible exactly while the network is down.
            requireView().findViewById<View>(ViewIds.inMirrorSetupNetworkAndServerIssueBanner).isVisible = !it
            if (it && !initialNetworkCheck) {
                reloadSetupState()
            }
            if (!it) {
                updatePlatformCard(PlatformState.NONETWORK)
            } else {
                if (!initialNetworkCheck)
                    fetchPlatformConnections()
            }

            // Cleared after every non-null report, so only the first report after creation or a
            // pause gets the skip.
            initialNetworkCheck = false
        }
    }

    /**
     * A timed-out connect returns the card to its enabled CONNECT state, so the user can try
     * again.
     */
    private fun onBluetoothConnectTimeout() {
        updateBluetoothCard(CardState.CONNECT)
    }

    private fun showButtonPressedToast(event: ButtonPressedEvent) {
        // Adds 1 to the index before formatting, so button index 0 is shown as button 1.
        Toast.makeText(requireActivity(), StringResources.instance.getFormattedString(R.string.button_pressed, event.buttonIndex + 1), Toast.LENGTH_SHORT).show()
    }

    /**
     * With smart home on, the cover and indicator stay shown until the platform fetch ends; without
     * it, they are cleared at once, as in reloadSetupState.
     */
    private fun onSwipeRefresh() {
        notifyChildFragments()

        // The fragment's smartHomeEnabled value decides whether a fetch starts.
        // openSmartHomeSetup, by contrast, asks SessionState again on each tap.
        if (smartHomeEnabled) fetchPlatformConnections()
        setCoverHidden(!smartHomeEnabled)
    }

    /**
     * The view model observer calls this with every new bleModule value. It replaces the device
     * that all other methods read and updates the title.
     */
    private fun bindDevice(device: BluetoothDeviceItem) {
        bleModule = device
        requireView().findViewById<TextView>(ViewIds.mirrorNameTitleView).text = bleModule.deviceName
    }

    /**
     * Rebuilds the pager, redraws the Bluetooth card from bleModule.connected and asks the opener
     * children to refresh, then handles the platform card. onResume calls it, and so does
     * onNetworkChanged when the network comes back.
     */
    private fun reloadSetupState() {
        setupViewPager()
        refreshConnectionCard()
        notifyChildFragments()

        if (smartHomeEnabled) {
            fetchPlatformConnections()
            setCoverHidden(false)
        } else {
            setCoverHidden(true)
        }
    }

    /**
     * The guard drops updates unless this fragment is the current navigation destination, for
     * example after moving to the device info screen. Transitional states disable the card so
     * repeat taps do nothing. CONNECTING is the only state that shows the progress bar, because it
     * returns before the shared line that hides it.
     */
    private fun updateBluetoothCard(state: CardState) {
        if (findNavController().currentDestination?.id != R.id.inMirrorSetupFragment) return

        requireView().apply {
            when (state) {
                CardState.CONNECT -> {
                    findViewById<MaterialCardView>(ViewIds.bluetoothConnectedCardView).apply {
                        setCardBackgroundColor(ColorHelper.instance.getColor(R.color.background_secondary))
                        strokeColor = ColorHelper.instance.getColor(R.color.white_15_alpha)
                        isEnabled = true
                    }
                    findViewById<TextView>(ViewIds.bluetoothConnectedBottomTextView).text = StringResources.instance.getString(R.string.connect_to_mirror)
                    findViewById<ImageView>(ViewIds.bluetoothConnectedImageView).setImageDrawable(IconHelper.instance.getDrawable(R.drawable.ic_bluetooth))
                }
                CardState.CONNECTING -> {
                    findViewById<MaterialCardView>(ViewIds.bluetoothConnectedCardView).apply {
                        setCardBackgroundColor(ColorHelper.instance.getColor(R.color.background_secondary))
                        strokeColor = ColorHelper.instance.getColor(R.color.white_15_alpha)
                        isEnabled = false
                    }
                    findViewById<TextView>(ViewIds.bluetoothConnectedBottomTextView).text = StringResources.instance.getString(R.string.connecting_w_dots)
                    findViewById<ImageView>(ViewIds.bluetoothConnectedImageView).setImageDrawable(IconHelper.instance.getDrawable(R.drawable.ic_bluetooth))
                    findViewById<ProgressBar>(ViewIds.bluetoothConnectedProgressBar).isVisible = true
                    // Returning here keeps the progress bar visible.
                    return
                }
                CardState.DISCONNECT -> {
                    findViewById<MaterialCardView>(ViewIds.bluetoothConnectedCardView).apply {
                        setCardBackgroundColor(ColorHelper.instance.getColor(R.color.blue_light))
                        strokeColor = ColorHelper.instance.getColor(R.color.white_25_alpha)
                        isEnabled = true
                    }
                    findViewById<TextView>(ViewIds.bluetoothConnectedBottomTextView).text = StringResources.instance.getString(R.string.connected_no_dot)
                    findViewById<ImageView>(ViewIds.bluetoothConnectedImageView).setImageDrawable(IconHelper.instance.getDrawable(R.drawable.ic_bluetooth))
                }
                CardState.DISCONNECTING -> {
                    findViewById<MaterialCardView>(ViewIds.bluetoothConnectedCardView).apply {
                        setCardBackgroundColor(ColorHelper.instance.getColor(R.color.blue_light))
                        strokeColor = ColorHelper.instance.getColor(R.color.white_25_alpha)
                        isEnabled = false
                    }
                    findViewById<TextView>(ViewIds.bluetoothConnectedBottomTextView).text = StringResources.instance.getString(R.string.disconnecting_w_dots)
                    findViewById<ImageView>(ViewIds.bluetoothConnectedImageView).setImageDrawable(IconHelper.instance.getDrawable(R.drawable.ic_bluetooth))
                }
            }

            // Reached by CONNECT, DISCONNECT and DISCONNECTING, so the spinner left by CONNECTING
            // is cleared.
            findViewById<ProgressBar>(ViewIds.bluetoothConnectedProgressBar).isVisible = false
        }
    }

    /**
     * Uses the same navigation guard as updateBluetoothCard. The link icon is shown only for
     * GOOGLE, ALEXA and MULTIPLE, and only FETCHING disables the card, hides the text and shows
     * the progress bar. GOOGLE, ALEXA and ERROR/NONETWORK set their own icon and return. The other
     * states fall through to the generic smart home icon at the end.
     */
    private fun updatePlatformCard(state: PlatformState) {
        if (findNavController().currentDestination?.id != R.id.inMirrorSetupFragment) return

        requireView().apply {
            when (state) {
                PlatformState.DISCONNECTED -> {
                    findViewById<ProgressBar>(ViewIds.platformConnectionsProgressBar).isVisible = false
                    findViewById<TextView>(ViewIds.smarthomePlatformBottomTextView).isVisible = true
                    findViewById<ImageView>(ViewIds.smarthomePlatformImageView).isVisible = true
                    findViewById<ImageView>(ViewIds.smarthomePlatformLinkImageView).isVisible = false
                    findViewById<MaterialCardView>(ViewIds.smarthomePlatformCardView).apply {
                        isEnabled = true
                        setCardBackgroundColor(ColorHelper.instance.getColor(R.color.background_secondary))
                        strokeColor = ColorHelper.instance.getColor(R.color.white_15_alpha)
                    }
                    findViewById<TextView>(ViewIds.smarthomePlatformBottomTextView).apply {
                        text = StringResources.instance.getString(R.string.connect_platform)
                        setTextColor(ColorHelper.instance.getColor(R.color.white))
                    }
                }
                PlatformState.GOOGLE -> {
                    findViewById<ProgressBar>(ViewIds.platformConnectionsProgressBar).isVisible = false
                    findViewById<TextView>(ViewIds.smarthomePlatformBottomTextView).isVisible = true
                    findViewById<ImageView>(ViewIds.smarthomePlatformImageView).isVisible = true
                    findViewById<ImageView>(ViewIds.smarthomePlatformLinkImageView).isVisible = true
                    findViewById<MaterialCardView>(ViewIds.smarthomePlatformCardView).apply {
                        isEnabled = true
                        setCardBackgroundColor(ColorHelper.instance.getColor(R.color.blue_light))
                        strokeColor = ColorHelper.instance.getColor(R.color.white_25_alpha)
                    }
                    findViewById<TextView>(ViewIds.smarthomePlatformBottomTextView).apply {
                        text = StringResources.instance.getString(R.string.google_home)
                        setTextColor(ColorHelper.instance.getColor(R.color.white))
                    }
                    findViewById<ImageView>(ViewIds.smarthomePlatformImageView).setImageDrawable(IconHelper.instance.getDrawable(R.drawable.ic_google_home))
                    // Returning keeps the final shared line from replacing the Google icon.
                    return
                }
                PlatformState.ALEXA -> {
                    findViewById<ProgressBar>(ViewIds.platformConnectionsProgressBar).isVisible = false
                    findViewById<TextView>(ViewIds.smarthomePlatformBottomTextView).isVisible = true
                    findViewById<ImageView>(ViewIds.smarthomePlatformImageView).isVisible = true
                    findViewById<ImageView>(ViewIds.smarthomePlatformLinkImageView).isVisible = true
                    findViewById<MaterialCardView>(ViewIds.smarthomePlatformCardView).apply {
                        isEnabled = true
                        setCardBackgroundColor(ColorHelper.instance.getColor(R.color.blue_light))
                        strokeColor = ColorHelper.instance.getColor(R.color.white_25_alpha)
                    }
                    findViewById<TextView>(ViewIds.smarthomePlatformBottomTextView).apply {
                        text = StringResources.instance.getString(R.string.alexa_home)
                        setTextColor(ColorHelper.instance.getColor(R.color.white))
                    }
                    findViewById<ImageView>(ViewIds.smarthomePlatformImageView).setImageDrawable(IconHelper.instance.getDrawable(R.drawable.ic_alexa))
                    // Returning keeps the Alexa icon in place.
                    return
                }
                PlatformState.MULTIPLE -> {
                    findViewById<ProgressBar>(ViewIds.platformConnectionsProgressBar).isVisible = false
                    findViewById<TextView>(ViewIds.smarthomePlatformBottomTextView).isVisible = true
                    findViewById<ImageView>(ViewIds.smarthomePlatformImageView).isVisible = true
                    findViewById<ImageView>(ViewIds.smarthomePlatformLinkImageView).isVisible = true
                    findViewById<MaterialCardView>(ViewIds.smarthomePlatformCardView).apply {
                        isEnabled = true
                        setCardBackgroundColor(ColorHelper.instance.getColor(R.color.blue_light))
                        strokeColor = ColorHelper.instance.getColor(R.color.white_25_alpha)
                    }
                    findViewById<TextView>(ViewIds.smarthomePlatformBottomTextView).apply {
                        text = StringResources.instance.getString(R.string.multiple_platforms)
                        setTextColor(ColorHelper.instance.getColor(R.color.white))
                    }
                }
                PlatformState.LEARNMORE -> {
                    findViewById<ProgressBar>(ViewIds.platformConnectionsProgressBar).isVisible =
                        false
                    findViewById<TextView>(ViewIds.smarthomePlatformBottomTextView).isVisible =
                        true
                    findViewById<ImageView>(ViewIds.smarthomePlatformImageView).isVisible = true
                    findViewById<ImageView>(ViewIds.smarthomePlatformLinkImageView).isVisible = false
                    findViewById<MaterialCardView>(ViewIds.smarthomePlatformCardView).apply {
                        isEnabled = true
                        setCardBackgroundColor(ColorHelper.instance.getColor(R.color.background_secondary))
                        strokeColor = ColorHelper.instance.getColor(R.color.white_15_alpha)
                    }
                    findViewById<TextView>(ViewIds.smarthomePlatformBottomTextView).apply {
                        text = StringResources.instance.getString(R.string.learn_more)
                        // Yellow text here and in the error branch marks states that are not
                        // connected platforms.
                        setTextColor(ColorHelper.instance.getColor(R.color.text_yellow))
                    }
                }
                PlatformState.ERROR, PlatformState.NONETWORK -> {
                    findViewById<ProgressBar>(ViewIds.platformConnectionsProgressBar).isVisible = false
                    findViewById<TextView>(ViewIds.smarthomePlatformBottomTextView).isVisible = true
                    findViewById<ImageView>(ViewIds.smarthomePlatformImageView).isVisible = true
                    findViewById<ImageView>(ViewIds.smarthomePlatformLinkImageView).isVisible = false
                    findViewById<MaterialCardView>(ViewIds.smarthomePlatformCardView).apply {
                        isEnabled = true
                        setCardBackgroundColor(ColorHelper.instance.getColor(R.color.background_secondary))
                        strokeColor = ColorHelper.instance.getColor(R.color.white_15_alpha)
                    }
                    findViewById<TextView>(ViewIds.smarthomePlatformBottomTextView).apply {
                        // The combined branch chooses the text: ERROR shows the error string, and
                        // NONETWORK shows the no-network string.
                        text = StringResources.instance.getString(if (state == PlatformState.ERROR) R.string.error else R.string.no_network)
                        setTextColor(ColorHelper.instance.getColor(R.color.text_yellow))
                    }
                    findViewById<ImageView>(ViewIds.smarthomePlatformImageView).setImageDrawable(IconHelper.instance.getDrawable(R.drawable.ic_platform_unavailable))
                    // Returning keeps the unavailable icon in place.
                    return
                }
                PlatformState.FETCHING -> {
                    findViewById<ProgressBar>(ViewIds.platformConnectionsProgressBar).isVisible = true
                    findViewById<TextView>(ViewIds.smarthomePlatformBottomTextView).isVisible = false
                    findViewById<ImageView>(ViewIds.smarthomePlatformImageView).isVisible = true
                    findViewById<ImageView>(ViewIds.smarthomePlatformLinkImageView).isVisible = false
                    findViewById<MaterialCardView>(ViewIds.smarthomePlatformCardView).apply {
                        isEnabled = false
                        setCardBackgroundColor(ColorHelper.instance.getColor(R.color.background_secondary))
                        strokeColor = ColorHelper.instance.getColor(R.color.white_15_alpha)
                    }
                }
            }

            // Reached only by DISCONNECTED, MULTIPLE, LEARNMORE and FETCHING.
            findViewById<ImageView>(ViewIds.smarthomePlatformImageView).setImageDrawable(IconHelper.instance.getDrawable(R.drawable.ic_smart_home))
        }
    }

    /**
     * Sets every tab icon, not just the selected one. For example, selecting position 1 gives tab
     * 1 alpha 255 and tabs 0 and 2 alpha 178.
     */
    private fun updateTabIcons(selectedPosition: Int) {
        if (TabIndex.values().none { it.value == selectedPosition }) return

        TabIndex.values().forEach { tab ->
            tabLayout.getTabAt(tab.value)?.icon?.apply {
                alpha = if (tab.value == selectedPosition) {
                    TabAlpha.ALPHA_100.value
                } else TabAlpha.ALPHA_70.value
            }
        }
    }

    /**
     * Hops to the UI thread because ASYNC EventBus subscribers, which run off the main thread,
     * call this. requireActivity throws if the fragment is detached.
     */
    private fun refreshConnectionCard() {
        requireActivity().runOnUiThread { applyConnectionCardState() }
    }


    /**
     * connected maps to DISCONNECT, and not connected maps to CONNECT.
     */
    private fun applyConnectionCardState() {
        updateBluetoothCard( if (bleModule.connected) {
            CardState.DISCONNECT
        } else CardState.CONNECT)
    }

    /**
     * Looks the views up again and installs a new DevicePagerAdapter on every call, built from the
     * device address and the smart home flag.
     */
    private fun setupViewPager() {
        requireView().apply {
            viewPager = requireView().findViewById(ViewIds.inMirrorSetupViewPager)
            tabLayout = findViewById(ViewIds.inMirrorSetupTabLayout)
            viewPager.setPageTransformer(true, PageTransformer())
            // A limit of 2 keeps two pages on each side of the current one. With three tabs that
            // covers all of them, for example pages 1 and 2 while page 0 is shown.
            viewPager.offscreenPageLimit = 2

            pagerAdapter = DevicePagerAdapter(childFragmentManager, bleModule.deviceAddress, smartHomeEnabled)
            viewPager.adapter = pagerAdapter

            tabLayout.setupWithViewPager(viewPager)
            // Set after setupWithViewPager, so the tab layout follows the restored position.
            viewPager.currentItem = savedTabPosition

            // The range 0..2 matches the three TabIndex values, and missing tabs are skipped by ?.
            for (i in 0..2) tabLayout.getTabAt(i)?.setIcon(R.drawable.ic_homelink)

            viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                override fun onPageScrollStateChanged(state: Int) {
                    // Pull-to-refresh is allowed only while the pager is idle, so a
                    // horizontal page swipe cannot start a refresh.
                    this@InMirrorSetupFragment.view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeContainer)?.isEnabled = state == ViewPager.SCROLL_STATE_IDLE
                }

                // Only a page change re-applies the icon alphas.
                override fun onPageSelected(position: Int) {
                    updateTabIcons(position)
                }
            })
        }
    }

    private fun postBluetoothEnableDialog() {
        Handler(Looper.getMainLooper()).post {
            showBluetoothEnableDialog()
        }
    }

    /**
     * Android 13 and later use the system enable prompt, and the outcome arrives in
     * onActivityResult. Older versions call enable() directly and set the card state here. When
     * BLUETOOTH_CONNECT is not granted on Android 12 or later, the positive action does nothing.
     */
    private fun showBluetoothEnableDialog() {
        val onEnableAction = ConnectDialogs.DialogAction({ _ ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val enableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(enableIntent, requestCode)
            } else {
                // enable() returns before the adapter is on. The STATE_ON broadcast arrives later,
                // and the receiver then acts on pendingConnect.
                bluetoothAdapter.enable()

                if (bleModule.connected) {
                    updateBluetoothCard(CardState.DISCONNECTING)
                    eventBus.post(StopPairingCommand())
                } else {
                    updateBluetoothCard(CardState.CONNECTING)
                    pendingConnect = true
                }
            }
        })

        ConnectDialogs.instance.showBleEnableDialog(
            StringResources.instance.getString(R.string.your_devices_bluetooth_network_is),
            if (requireContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                   ConnectDialogs.DialogAction({})
                } else onEnableAction
            } else onEnableAction,
            StringResources.instance.getString(R.string.cancel)
        )
    }

    private fun postUnableToConnectDialog() {
        Handler(Looper.getMainLooper()).post {
            showUnableToConnectDialog()
        }
    }

    private fun showUnableToConnectDialog() {
        // The only action is the empty lambda, so the dialog simply reports the failure.
        ConnectDialogs.instance.showBleUnableToConnectDialog(ConnectDialogs.DialogAction({}))
    }

    private fun openSmartHomeSetup() {
        // Smart home users go to the accounts graph, others to the learn-more screen.
        val actionId: Int = if (SessionState.instance.isSmartHomeEnabled()) {
            R.id.action_inMirrorSetupFragment_to_smart_home_accounts_nav_graph
        } else R.id.action_inMirrorSetupFragment_to_onBoardingOneTouchSmartHomeLearnMoreFragment
        val navController = findNavController()
        // Navigates only while this fragment is current. An action id the new destination does not
        // define would make navigate throw.
        if (navController.currentDestination?.id == R.id.inMirrorSetupFragment) {
            navController.navigate(actionId)
        }
    }

    /**
     * Reaches only the child fragments currently in childFragmentManager, and skips any that are
     * not ProgramOpenerFragment.
     */
    private fun notifyChildFragments() {
        // Let every opener child fragment refresh its state
        childFragmentManager.fragments.forEach { f ->
            if (f is ProgramOpenerFragment) {
                f.refreshOpenerState()
            }
        }
    }

    /**
     * Handles the return from the Android 13+ enable prompt the same way as the direct-enable
     * branch. A connected module is asked to stop pairing. Otherwise the card shows CONNECTING and
     * pendingConnect is set, so the STATE_ON broadcast starts the service.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == this.requestCode) {
            if (bleModule.connected) {
                updateBluetoothCard(CardState.DISCONNECTING)
                eventBus.post(StopPairingCommand())
            } else {
                updateBluetoothCard(CardState.CONNECTING)
                pendingConnect = true
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onClick(v: View?) {
        // Compares the clicked view by identity with the two cards this fragment registered.
        if (v == requireView().findViewById<MaterialCardView>(ViewIds.bluetoothConnectedCardView)) {
            toggleBluetoothConnection()
        } else if (v == requireView().findViewById<MaterialCardView>(ViewIds.smarthomePlatformCardView)) {
            openSmartHomeSetup()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires a BluetoothDeviceItem under "BLE_MODULE"; the non-null cast fails if the
        // argument is missing. The observer in onViewCreated then passes the value to bindDevice.
        viewModel.bleModule.value = arguments?.get("BLE_MODULE") as BluetoothDeviceItem
        // Without this call, the menu callbacks are not invoked for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Item id 1 is the id that onOptionsItemSelected checks.
        val menuItem = menu.add(0, 1, 1, StringResources.instance.getString(R.string.info))
        menuItem?.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // A new NetworkConnectionLiveData is created for each view and tied to viewLifecycleOwner,
        // so it stops reporting when the view is destroyed. A null context skips it.
        context?.let { NetworkConnectionLiveData(it) }?.observe(viewLifecycleOwner) { onNetworkChanged(it) }

        return inflater.inflate(layoutId, container, false)
    }

    override fun onDestroy() {
        // This clears only the fragment's own store. The DeviceViewModel comes from
        // activityViewModels, so it lives in the activity's store and keeps bleModule for sibling
        // fragments.
        viewModelStore.clear()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: BleServiceRunningEvent) {
        Log.d(tag, "BleInMirrorServiceEvents.ServiceRunningEvent")
        // If the BLE service is running, start a pair request
        if (event.isRunning) {
            eventBus.post(
                StartPairingCommand(
                    bleModule.deviceAddress
                )
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: ButtonPressedEvent) {
        // The subscriber runs on a background thread, so the toast is posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            showButtonPressedToast(event)
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: DeviceConnectionEvent) {
        // Events for other devices are ignored. The connected flag comes from HomeLinkState's
        // global status, not from the event.
        if (bleModule.deviceAddress == event.device.address) {
            pendingConnect = false
            bleModule.connected = HomeLinkState.instance.connectionStatus == HomeLinkState.ConnectionStatus.Connected
            refreshConnectionCard()
            notifyChildFragments()
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: BluetoothTimeoutEvent) {
        Log.d(tag, "Bluetooth Connection Timeout")
        // Without an activity, neither the card reset nor the dialog happens.
        activity?.apply {
            runOnUiThread { onBluetoothConnectTimeout() }
            postUnableToConnectDialog()
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: RfChannelUpdateEvent) {
        // Runs on the ASYNC thread and asks the opener children to refresh.
        notifyChildFragments()
        Log.d(tag, "RF Channel Update Received")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Id 1 is the info item added in onCreateOptionsMenu. It opens the device info screen with
        // the current bleModule, and the method always returns the superclass result.
        if (item.itemId == 1) {
            val navController = findNavController()

            navController.navigate(
                R.id.action_inMirrorSetupFragment_to_inMirrorDeviceInfoFragment,
                bundleOf("BLE_MODULE" to bleModule)
            )
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()

        // Mirrors onResume, so the bus subscription and the receiver are active only while this
        // fragment is resumed.
        unregisterEventBus(eventBus)
        context?.unregisterReceiver(bluetoothStateReceiver)

        // The check covers a pause before setupViewPager ever ran, for example when onResume
        // skipped reloadSetupState for lack of permission.
        if (::viewPager.isInitialized) savedTabPosition = viewPager.currentItem
        initialNetworkCheck = true
    }

    override fun onResume() {
        super.onResume()
        context?.registerReceiver(bluetoothStateReceiver, IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        })

        registerEventBus(eventBus)

        // Posted on every resume, after registerEventBus, so this fragment is already subscribed
        // when any resulting events arrive.
        eventBus.post(ChannelCommand(
            AccessMode.GET,
            BleUuids.homelinkCommandCharacteristic,
            null,
            MessageType.CHANNEL_LEARN
        ))

        // Reading connected GATT devices needs BLUETOOTH_CONNECT on Android 12 and later. Without
        // it, onResume skips both the connection check and reloadSetupState.
        if (requireContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            val bluetoothDevices = (HomeLinkConnectApp.app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).getConnectedDevices(BluetoothProfile.GATT)
            // The module counts as connected only if its address is among the system's connected
            // GATT devices.
            bleModule.connected = bluetoothDevices.any { it.address == bleModule.deviceAddress }

            reloadSetupState()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        smartHomeEnabled = SessionState.instance.isSmartHomeEnabled()

        // Set the toolbar
        val toolbar = view.findViewById<MaterialToolbar>(ViewIds.inMirrorSetupToolbar)

        (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)

        val navController = findNavController()
        // Passing the whole graph makes its start destination the only top-level destination, so
        // other screens get an Up arrow.
        val defaultTopLevelDestinations = navController.graph

        appBarConfiguration = AppBarConfiguration(defaultTopLevelDestinations)

        toolbar.setupWithNavController(
            navController,
            appBarConfiguration
        )

        // A one-shot flag: it is set back to false in the arguments, so a later view creation does
        // not open the training flow again.
        if (arguments?.getBoolean("INMIRROR_NEW_MIRROR") == true) {
            arguments?.putBoolean("INMIRROR_NEW_MIRROR", false)
            if (navController.currentDestination?.id == R.id.inMirrorSetupFragment) {
                navController.navigate(R.id.action_inMirrorSetupFragment_to_homelink_training_connected_nav_graph)
            }
        }

        view.findViewById<MaterialCardView>(ViewIds.bluetoothConnectedCardView)
            .setOnClickListener(this)
        view.findViewById<MaterialCardView>(ViewIds.smarthomePlatformCardView)
            .setOnClickListener(this)

        // The first fetch happens here, and initialNetworkCheck keeps the first "connected"
        // network report from repeating it.
        fetchPlatformConnections()

        view.findViewById<SwipeRefreshLayout>(ViewIds.swipeContainer).apply {
            setColorSchemeColors(ColorHelper.instance.getColor(R.color.blue_light))
            setOnRefreshListener { onSwipeRefresh() }
        }

        // LiveData delivers the current value when the view lifecycle starts, before onResume, so
        // bleModule is assigned before onResume reads it.
        viewModel.bleModule.observe(viewLifecycleOwner) { bindDevice(it) }
    }
}
