/*
 * Shows the user's associated devices and two choices: adding a new mirror or starting legacy
 * training. The device list adapter is built in onViewCreated from
 * DeviceUtils.loadAssociatedDevices(). Two sources keep the list current: Bluetooth adapter state
 * broadcasts redraw the whole list, and DeviceConnectionEvent posts on the app's bluetooth event
 * bus redraw a single row. Both the bus subscription and the broadcast receiver are set up in
 * onViewCreated and released in onDestroyView. Because the adapter is lateinit, both handlers rely
 * on onViewCreated having assigned it before they run.
 */
package com.dortefen.homelink.connect.view.fragment.training

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.NavDeepLinkBuilder
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.view.activity.MainScreenNavHostActivity
import events.DeviceConnectionEvent
import events.EventRegistrable
import com.dortefen.homelink.connect.R.id as ViewIds
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import resources.DeviceUtils
import views.HomeLinkDeviceAdapter

/**
 * A simple [Fragment] subclass.
 */
class ConnectedVsManualTrainingSelectionFragment : Fragment(), EventRegistrable {

    /**
     * Application's event bus
     */
    private val eventBus = HomeLinkConnectApp.instance.bluetoothEventBus

    /**
     * Application's bluetooth device adapter
     */
    private lateinit var homelinkDevicesListAdapter: HomeLinkDeviceAdapter

    private lateinit var appBarConfiguration: AppBarConfiguration

    /**
     * Only the settled STATE_ON and STATE_OFF values redraw the list. The two transitional states,
     * and the -1 default used when the extra is missing, leave it unchanged.
     */
    private inner class BluetoothStateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)){
                BluetoothAdapter.STATE_TURNING_ON -> {}
                BluetoothAdapter.STATE_ON -> {
                    homelinkDevicesListAdapter.notifyDataSetChanged()
                }
                BluetoothAdapter.STATE_TURNING_OFF -> {}
                BluetoothAdapter.STATE_OFF -> {
                    homelinkDevicesListAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Bluetooth state change receiver
     */
    private val bluetoothStateReceiver = BluetoothStateReceiver()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(
            R.layout.fragment_connected_vs_manual_training,
            container,
            false
        )
    }

    /**
     * Event handler for [DeviceConnectionEvent]
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DeviceConnectionEvent) {
        // When the device list or its associatedDevices is null, the apply block is skipped and
        // nothing is redrawn. Otherwise the row is the index of the first entry whose macAddress
        // equals the event device's address. For example, with entries A and B and an event for
        // B's address, row 1 is redrawn.
        homelinkDevicesListAdapter.homelinkDeviceList?.associatedDevices?.apply {
            this.indexOf(homelinkDevicesListAdapter.homelinkDeviceList?.associatedDevices?.find { item -> item.macAddress == event.device.address }).apply {
                homelinkDevicesListAdapter.notifyItemChanged(this)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Unregister and release this scope from the event bus
        unregisterEventBus(eventBus)

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // every throwable is swallowed so destroying the view never fails here.
        try{
            context?.unregisterReceiver(bluetoothStateReceiver)
        }catch (ex: Throwable){}
    }

    /**
     * The order here matters. The bus is registered first, then the list is wired, then the
     * toolbar, then the receiver, and finally the two card listeners.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Register and acquire this scope from the event bus
        registerEventBus(eventBus)

        /**
         * Prepare the devices list
         */
        requireView()
                .findViewById<RecyclerView>(ViewIds.trainingConnectedVsLegacyConnectedDevicesRecylerView)
                .setHasFixedSize(true)

        // A GridLayoutManager with a span count of 1 lays the devices out as a single column.
        requireView()
                .findViewById<RecyclerView>(ViewIds.trainingConnectedVsLegacyConnectedDevicesRecylerView)
                .layoutManager = GridLayoutManager(context, 1)

        // A new adapter is built each time the view is created, so the list shows the stored
        // devices as they are at that moment.
        homelinkDevicesListAdapter = HomeLinkDeviceAdapter(requireActivity(), DeviceUtils.loadAssociatedDevices())
        requireView()
                .findViewById<RecyclerView>(ViewIds.trainingConnectedVsLegacyConnectedDevicesRecylerView)
                .adapter = homelinkDevicesListAdapter
        homelinkDevicesListAdapter.notifyDataSetChanged()

        val navController = findNavController()
        // The graph's start destination counts as top level, so the toolbar shows no up arrow when
        // that destination is on screen.
        appBarConfiguration = AppBarConfiguration(navController.graph)

        requireView()
            .findViewById<com.google.android.material.appbar.MaterialToolbar>(ViewIds.trainingConnectedVsLegacySelectionToolbar)
            .apply {
                setupWithNavController(
                    navController,
                    appBarConfiguration
                )
            }

        /**
         * Prepare the bluetooth state change receiver
         */
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        // When context is null, nothing is registered here. The try block in onDestroyView then
        // absorbs the failed unregister.
        context?.registerReceiver(bluetoothStateReceiver, filter)

        requireView()
            .findViewById<com.google.android.material.card.MaterialCardView>(ViewIds.trainingConnectedVsLegacyAddNewDeviceCardView)
            .setOnClickListener { view -> this.navigateToAddNewMirror(view) }

        requireView()
            .findViewById<com.google.android.material.card.MaterialCardView>(ViewIds.trainingConnectedVsLegacyLegacyInstructionsCardView)
            .setOnClickListener { view -> this.navigateToLegacyTraining(navController, view) }
    }

    /**
     * Navigate to the add new mirror fragment
     */
    private fun navigateToAddNewMirror(view: View) {
        // Rather than using this fragment's NavController, this builds a pending intent that opens
        // MainScreenNavHostActivity at inMirrorAddNewMirrorFragment and sends it at once.
        NavDeepLinkBuilder(HomeLinkConnectApp.instance)
            .setGraph(R.navigation.main_screen_activity_nav_graph)
            .setDestination(R.id.inMirrorAddNewMirrorFragment)
            .setComponentName(MainScreenNavHostActivity::class.java)
            .createPendingIntent()
            .send()
    }

    /**
     * Navigate to the legacy training fragment
     */
    private fun navigateToLegacyTraining(navController: NavController, view: View) {
        (
                if (navController.currentDestination
                        ?.id == R.id.connectedVsManualTrainingSelectionFragment
                ) {
                    // Navigation happens only while this fragment is the current destination. A
                    // second tap after navigation has started would otherwise look up this action
                    // from another destination, which NavController rejects with an
                    // IllegalArgumentException.
                    navController.navigate(R.id.action_connectedVsManualTrainingSelectionFragment_to_homelink_training_legacy_nav_graph)
                    Unit
                } else {
                    Unit
                }
                )
    }

    companion object
}
