/*
 * Base class for the fragments of the connected training navigation graph. It reacts to connection
 * callbacks, event-bus events and back presses by posting enter or exit connected-programming
 * commands on the app's Bluetooth event bus and by changing the navigation back stack. Most hooks
 * only act when the current destination's parent is homelink_training_connected_nav_graph. The
 * flags exitingTrainingGraph and inMirrorSetup are set by exitTrainingGraph and startMirrorSetup.
 * handleConnectionState and proceedAfterConnected then read them to end the flow with a deep link
 * into mirror setup, a pop of the whole graph, or a single pop.
 */
package training.ui

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.NavDeepLinkBuilder
import androidx.navigation.fragment.findNavController
import app.ble.BleInMirrorUtils
import app.devices.AppPreferences
import app.devices.ConnectDialogs
import app.devices.HomeLinkState
import app.homelink.AccessMode
import app.homelink.ProgrammingAction
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.model.app.BluetoothDeviceItem
import com.dortefen.homelink.connect.view.activity.MainScreenNavHostActivity
import events.BluetoothTimeoutEvent
import events.DeviceConnectionEvent
import events.EventRegistrable
import events.ProgrammingCommand
import events.StartPairingCommand
import handlers.BackPressHandler
import listeners.ConnectionListener
import listeners.DeviceSelection
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class BaseTrainingFragment : Fragment(), ConnectionListener, DeviceSelection,
    BackPressHandler,
    EventRegistrable {

    /**
     * Taken once per instance from the application singleton; every command here is posted to it
     * and the subscriptions below are registered on it.
     */
    private val eventBus = HomeLinkConnectApp.instance.bluetoothEventBus
    /**
     * Set only by exitTrainingGraph and never cleared in this class, so once set it stays true for
     * this fragment instance. While true, finishing the flow pops the whole connected graph,
     * inclusive, instead of one destination.
     */
    private var exitingTrainingGraph = false
    /**
     * Set only by startMirrorSetup and never cleared here; finishing the flow sends the
     * mirror-setup deep link whenever this is true.
     */
    private var inMirrorSetup = false

    /**
     * Called from showOptionDialog with 0, 1 or 2 for its first, second and third button.
     */
    abstract fun onOptionSelected(option: Int)

    fun registerBus(bus: EventBus) {
        registerEventBus(bus)
    }

    /**
     * Mirror mode is turned off and the current state handled before ENTER_CONNECTED_PROGRAMMING
     * is posted, so a pending finish dialog is resolved first.
     */
    override fun onConnected() {
        val parentGraphId = findNavController().currentDestination?.parent?.id
        if (parentGraphId == R.id.homelink_training_connected_nav_graph) {
            BleInMirrorUtils.setEnabled(false)
            handleConnectionState()
            enterConnectedProgramming()
        }
    }

    private fun enterConnectedProgramming() {
        eventBus.post(
            ProgrammingCommand(
                AccessMode.SET,
                ProgrammingAction.ENTER_CONNECTED_PROGRAMMING
            )
        )
    }

    /**
     * Exiting programming re-enables mirror mode; only the remote step is moved back to the
     * press-button step, other destinations stay where they are.
     */
    override fun onDisconnected() {
        val navController = findNavController()
        val parentGraphId = navController.currentDestination?.parent?.id

        if (parentGraphId == R.id.homelink_training_connected_nav_graph) {
            exitConnectedProgramming()
            val currentDestination = navController.currentDestination
            if (currentDestination?.id == R.id.bleTrainingRemoteFragment) {
                navController.navigate(R.id.action_bleTrainingRemoteFragment_to_bleTrainingPressButtonFragment)
            }
        }
    }

    private fun exitConnectedProgramming() {
        BleInMirrorUtils.setEnabled(true)

        eventBus.post(
            ProgrammingCommand(
                AccessMode.SET,
                ProgrammingAction.EXIT_CONNECTED_PROGRAMMING
            )
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Disconnected with no finish dialog showing gives the connection-lost dialog. Connected while
     * the finish dialog shown by proceedAfterConnected is up completes the flow. Connected without
     * that dialog, or any other status, does nothing.
     */
    private fun handleConnectionState() {
        if (HomeLinkState.connectionStatus == HomeLinkState.ConnectionStatus.Disconnected && !ConnectDialogs.isFinishConnectedTrainingDialogVisible()) {
            showDisconnectedDialog()
        } else if (HomeLinkState.connectionStatus == HomeLinkState.ConnectionStatus.Connected) {
            if (ConnectDialogs.isFinishConnectedTrainingDialogVisible()) {
                ConnectDialogs.dismissFinishConnectedTrainingDialog()
                // Mirror setup wins over leaving the graph when both flags are set; the deep link
                // opens MainScreenNavHostActivity at inMirrorSetupFragment with the connected
                // device as BLE_MODULE.
                if (inMirrorSetup) {
                    NavDeepLinkBuilder(HomeLinkConnectApp.instance)
                        .setGraph(R.navigation.main_screen_activity_nav_graph)
                        .setDestination(R.id.inMirrorSetupFragment)
                        .setComponentName(MainScreenNavHostActivity::class.java)
                        .setArguments(
                            bundleOf(
                                "BLE_MODULE" to BluetoothDeviceItem(
                                    HomeLinkState.connectedAddress,
                                    HomeLinkState.connectedName,
                                    HomeLinkState.connectionStatus == HomeLinkState.ConnectionStatus.Connected
                                )
                            )
                        )
                        .createPendingIntent()
                        .send()
                } else if (exitingTrainingGraph) {
                    findNavController().popBackStack(
                        R.id.homelink_training_connected_nav_graph,
                        true
                    )
                } else {
                    // Neither flag set, so only the current destination is removed.
                    findNavController().popBackStack()
                }
            }
        }
    }

    private fun showDisconnectedDialog() {
        // Confirming the connection-lost dialog leaves the current step by one pop.
        val dialogAction = ConnectDialogs.DialogAction(callback = {
            findNavController().popBackStack()
        })
        ConnectDialogs.showBleConnectionLostDialog(dialogAction)
    }

    /**
     * POSTING runs this on the thread that posted the event. There is no graph check here, so
     * every connection event re-runs handleConnectionState.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEvent(event: DeviceConnectionEvent) {
        handleConnectionState()
    }

    /**
     * A timeout always drops the finish dialog and pops one destination, whatever the two flags
     * say.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEvent(event: BluetoothTimeoutEvent) {
        ConnectDialogs.dismissFinishConnectedTrainingDialog()
        findNavController().popBackStack()
    }

    /**
     * The listed step fragments go back one step; any other destination in the graph leaves
     * training entirely. Outside the graph a back press does nothing here.
     */
    override fun onBackPressed() {
        val navController = findNavController()
        val parentGraphId = navController.currentDestination?.parent?.id

        if (parentGraphId == R.id.homelink_training_connected_nav_graph) {
            val currentDestination = navController.currentDestination?.id

            if (currentDestination == R.id.bleTrainingPressButtonFragment ||
                currentDestination == R.id.bleTrainingRemoteFragment ||
                currentDestination == R.id.bleTrainingGarageLearnFragment ||
                currentDestination == R.id.bleTrainingDModeFragment ||
                currentDestination == R.id.bleTrainingHelpFragment
            ) {
                navController.popBackStack()
            } else {
                exitTraining()
            }
        }
    }

    /**
     * State is handled before registering on the bus, so the first check is synchronous. Mirror
     * mode is disabled on every resume, inside the graph or not.
     */
    override fun onResume() {
        val parentGraphId = findNavController().currentDestination?.parent?.id
        if (parentGraphId == R.id.homelink_training_connected_nav_graph) {
            handleConnectionState()
        }
        BleInMirrorUtils.setEnabled(false)

        registerBus(eventBus)
        super.onResume()
    }

    override fun onPause() {
        // Paired with the registration in onResume, so events are only received while this
        // fragment is resumed.
        unregisterBus(eventBus)
        super.onPause()
    }

    /**
     * For the model matched below, the flow completes through proceedAfterConnected. For other
     * models exitTraining runs and posts EXIT_CONNECTED_PROGRAMMING a second time.
     */
    protected fun exitTrainingGraph() {
        val parentGraphId = findNavController().currentDestination?.parent?.id

        if (parentGraphId == R.id.homelink_training_connected_nav_graph) {
            exitingTrainingGraph = true

            exitConnectedProgramming()
            // Only this exact string takes the pairing-completion path; any other value exits
            // directly.
            if (HomeLinkState.deviceModel == "2160-01") {
                proceedAfterConnected()
            } else {
                exitTraining()
            }
        }
    }

    /**
     * When connected, this asks for pairing with the last mirror address and shows the finish
     * dialog. The flow then completes later in handleConnectionState, once a connection event
     * arrives with Connected status. When not connected it completes at once, with the same
     * three-way choice.
     */
    private fun proceedAfterConnected() {
        if (HomeLinkState.connectionStatus == HomeLinkState.ConnectionStatus.Connected) {
            eventBus.post(
                StartPairingCommand(
                    AppPreferences.lastConnectedMirrorDeviceAddress.toString(),
                    isTraining = true
                )
            )
            ConnectDialogs.showFinishConnectedTrainingDialog()
        } else {
            ConnectDialogs.dismissFinishConnectedTrainingDialog()

            if (inMirrorSetup) {
                NavDeepLinkBuilder(HomeLinkConnectApp.instance)
                    .setGraph(R.navigation.main_screen_activity_nav_graph)
                    .setDestination(R.id.inMirrorSetupFragment)
                    .setComponentName(MainScreenNavHostActivity::class.java)
                    .setArguments(
                        bundleOf(
                            "BLE_MODULE" to BluetoothDeviceItem(
                                HomeLinkState.connectedAddress,
                                HomeLinkState.connectedName,
                                HomeLinkState.connectionStatus == HomeLinkState.ConnectionStatus.Connected
                            )
                        )
                    )
                    .createPendingIntent()
                    .send()
            } else if (exitingTrainingGraph) {
                // Inclusive pop removes the connected graph itself, returning to whatever preceded
                // it.
                findNavController().popBackStack(R.id.homelink_training_connected_nav_graph, true)
            } else {
                findNavController().popBackStack()
            }
        }
    }

    /**
     * Inside the graph it always exits programming, then either completes the pairing flow for the
     * matched model or pops the whole graph. Outside the graph it only navigates up.
     */
    protected fun exitTraining() {
        val navController = findNavController()
        val parentGraphId = navController.currentDestination?.parent?.id

        if (parentGraphId == R.id.homelink_training_connected_nav_graph) {
            exitConnectedProgramming()

            if (HomeLinkState.deviceModel == "2160-01") {
                // Complete the flow
                proceedAfterConnected()
            } else {
                navController.popBackStack(R.id.homelink_training_connected_nav_graph, true)
            }
        } else {
            navController.navigateUp()
        }
    }

    protected fun dismissReconfirmDialog() {
        ConnectDialogs.dismissReconfirmButtonIIDialog()
    }

    /**
     * Same path as exitTrainingGraph, but sets inMirrorSetup so completion opens mirror setup;
     * exitingTrainingGraph is left as it was.
     */
    protected fun startMirrorSetup() {
        val parentGraphId = findNavController().currentDestination?.parent?.id
        if (parentGraphId == R.id.homelink_training_connected_nav_graph) {
            // Checked before exitingTrainingGraph wherever the flow completes.
            inMirrorSetup = true

            exitConnectedProgramming()
            if (HomeLinkState.deviceModel == "2160-01") {
                // Complete the flow
                proceedAfterConnected()
            } else {
                exitTraining()
            }
        }
    }

    fun unregisterBus(bus: EventBus) {
        unregisterEventBus(bus)
    }

    protected fun showReconfirmDialog(iconRes: Int, title: String) {
        // Confirming the reconfirm dialog leaves training through exitTraining.
        val dialogAction = ConnectDialogs.DialogAction(callback = {
            exitTraining()
        })

        ConnectDialogs.showReconfirmButtonIIDialog(dialogAction, iconRes, title)
    }

    /**
     * Each of the three dialog buttons forwards its position to the subclass's onOptionSelected.
     */
    protected fun showOptionDialog() {
        val buttonOneAction = ConnectDialogs.DialogAction(callback = {
            onOptionSelected(0)
        })

        val buttonTwoAction = ConnectDialogs.DialogAction(callback = {
            onOptionSelected(1)
        })

        val buttonThreeAction = ConnectDialogs.DialogAction(callback = {
            onOptionSelected(2)
        })

        ConnectDialogs.showChangeButtonTrainingDialog(buttonOneAction, buttonTwoAction, buttonThreeAction)
    }
}
