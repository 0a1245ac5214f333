/*
 * Runs the test-transmit step of connected training: the trained channel is triggered until three
 * transmissions are confirmed, then the screen moves to the results or success screen. Taps and
 * physical button presses post a ChannelCommand on the Bluetooth event bus. Status, door, button
 * and conditions events arrive on background threads while the fragment is resumed and hand their
 * view work to the main thread. attemptCount drives the progress image, and autoCompleting marks a
 * run that advances on timers after the door reports a state.
 */
package com.dortefen.homelink.connect.view.fragment.training.connectedTraining

import analytics.Analytics
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import app.devices.HomeLinkState
import app.ble.BleUuids
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.CircularProgressIndicator
import events.ButtonPressEvent
import events.ChannelCommand
import events.ConditionsNotMetEvent
import events.DoorStatusChangedEvent
import events.HomeLinkStatusEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.homelink.AccessMode
import app.homelink.HomelinkStatus.ButtonState.ButtonActivity
import app.homelink.HomelinkStatus.DoorStatus
import app.homelink.HomelinkStatus.ProgrammingState
import app.homelink.MessageType
import resources.ColorHelper
import resources.StringResources
import training.ui.BaseTrainingFragment

/**
 * Fragment representing the test transmit screen (connected training)
 */
class BleTrainingTestTxFragment : BaseTrainingFragment() {

    // Type Definitions
    //==============================================
    enum class ButtonState {
        /**
         * sendTestTransmission sends only while the state is ENABLED, so this state also blocks
         * repeat sends during the delay window.
         */
        ENABLED, DISABLED
    }

    companion object {
    }

    // Private Properties
    //==============================================
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * True while attempts are counted by timers instead of by device status. navigateToNextScreen
     * also requires it, so clearing it in onResume or onDestroy cancels a pending navigation.
     */
    private var autoCompleting = false
    /**
     * Confirmed attempts, reset when the view is created; values 1 to 3 choose the image, and 3
     * ends the test.
     */
    private var attemptCount = 0
    /**
     * This is set while the press-button prompt is shown. Status events are ignored, and a button
     * press dismisses the prompt instead of retrying.
     */
    private var waitingForResume = false
    /**
     * Only decides whether the D-mode note is visible.
     */
    private var dModeTest = false
    /**
     * This is zero-based, taken from "buttonInTraining". It is compared with
     * HomeLinkState.channel and used to index HomeLinkState.buttons.
     */
    private var buttonIndex = 0
    private val logTag = BleTrainingTestTxFragment::class.java.simpleName
    /**
     * Registered in onResume and unregistered in onPause, so events arrive only while the screen
     * is in front.
     */
    private val eventBus: EventBus = HomeLinkConnectApp.instance.bluetoothEventBus
    private var buttonState = ButtonState.ENABLED
    /**
     * Replaced in onViewCreated with 4000 ms for rolling code and 2000 ms otherwise. Used both for
     * the retry delay and for the wait before leaving the screen.
     */
    private var delayMillis = 2000L

    // Private Methods
    //==============================================
    private fun beginAutoComplete() {
        // The flag travels in the arguments passed at navigation, and the success screen logs it
        // as a quick-train success.
        arguments?.putBoolean("autoCompleteActive", true)
        autoCompleting = true
        setButtonState(ButtonState.DISABLED)
        // Each call schedules one counted attempt a second later. updateResultImage calls this
        // again after attempts 1 and 2, so a run from zero reaches 3 in about three seconds, then
        // waits delayMillis before navigating.
        Handler().postDelayed({ onAutoCompleteDelay() }, 1000)
    }

    private fun onAutoCompleteDelay() {
        // Past 3, for example when a run starts after three confirmed attempts, updateResultImage
        // returns without change.
        attemptCount += 1
        onChannelProgrammed()
    }

    private fun sendTestTransmission() {

        if (buttonState == ButtonState.ENABLED) {

            setButtonState(ButtonState.DISABLED)

            // buttonIndex is the channel sent, the same value the status handlers compare with
            // HomeLinkState.channel.
            eventBus.post(ChannelCommand(AccessMode.SET, BleUuids.homelinkCommandCharacteristic, buttonIndex, MessageType.CHANNEL_ACTUATE))

            // Status events never re-enable the button; only this timer can, after delayMillis.
            Handler().postDelayed({ enableButtonIfRetry() }, delayMillis)
        }
    }

    private fun enableButtonIfRetry() {

        // After the third attempt, or during auto-complete, the button keeps its testing look.
        if (attemptCount < 3 && !autoCompleting) {
            setButtonState(ButtonState.ENABLED)
        }
    }

    private fun setButtonState(state: ButtonState) {

        when (state) {
            ButtonState.ENABLED -> {
                buttonState = ButtonState.ENABLED

                // view can be null when a delayed call runs after the view is gone, so each lookup
                // is null-safe.
                view?.findViewById<MaterialButton>(R.id.trainingConnectedTxTestButton)?.let {
                    it.setBackgroundColor(ColorHelper.getColor(R.color.blue_light))
                    it.text = StringResources.getString(R.string.test_homelink)
                    it.setIconResource(R.drawable.ic_homelink)
                    it.isEnabled = true
                }

                view?.findViewById<CircularProgressIndicator>(R.id.trainingConnectedTxTestProgressBar)
                    ?.visibility = View.GONE
            }

            ButtonState.DISABLED -> {
                buttonState = ButtonState.DISABLED

                view?.findViewById<MaterialButton>(R.id.trainingConnectedTxTestButton)?.let {
                    it.setBackgroundColor(ColorHelper.getColor(R.color.transparent))
                    it.text = StringResources.getString(R.string.testing)
                    it.icon = null
                    it.isEnabled = false
                }

                view?.findViewById<CircularProgressIndicator>(R.id.trainingConnectedTxTestProgressBar)
                    ?.visibility = View.VISIBLE
            }
        }
    }

    private fun startAutoCompleteIfAttached() {

        // Check if we are still around
        if(activity != null){
            beginAutoComplete()
        }
    }

    private fun showPressButtonPrompt() {

        val imageResId: Int
        val message: String

        // A missing or out-of-range value falls back to the button A image.
        when (arguments?.getInt("buttonInTraining")) {
            0 -> imageResId = R.drawable.btn_button_a
            1 -> imageResId = R.drawable.btn_button_b
            2 -> imageResId = R.drawable.btn_button_c
            else -> imageResId = R.drawable.btn_button_a
        }

        // The shown number is one-based, so index 2 reads as button 3.
        message = StringResources.getFormattedString(
            R.string.press_button_parameter_to_resume,
            buttonIndex + 1
        )

        // Set before the dialog opens; status and door events are ignored until an active press on
        // this button clears it.
        waitingForResume = true

        showReconfirmDialog(imageResId, message)
    }

    private fun dismissResumePrompt() {
        dismissReconfirmDialog()
    }

    private fun retryTransmission() {
        sendTestTransmission()
    }

    private fun onNavigationClick(view: View) {
        exitTrainingGraph()
    }

    private fun onTestButtonClick(view: View) {
        sendTestTransmission()
    }

    private fun onChannelProgrammed() {
        Log.d(logTag, "HomeLink Channel ${HomeLinkState.channel} Programmed")

        // Status handlers run on background threads, so view updates go to the UI thread. Nothing
        // happens if the activity or the view is gone.
        activity?.runOnUiThread { if (view != null) updateResultImage() }
    }

    private fun updateResultImage() {
        var delay = false

        when (attemptCount) {
            1 -> {
                requireView().findViewById<ImageView>(R.id.trainingConnectedTxTestImageView)
                    .setImageResource(R.drawable.test_tx_attempt_1)
                // During auto-complete, attempts 1 and 2 chain the next timed attempt.
                if (autoCompleting) beginAutoComplete()
            }

            2 -> {
                requireView().findViewById<ImageView>(R.id.trainingConnectedTxTestImageView)
                    .setImageResource(R.drawable.test_tx_attempt_2)
                if (autoCompleting) beginAutoComplete()
            }

            3 -> {
                requireView().findViewById<ImageView>(R.id.trainingConnectedTxTestImageView)
                    .setImageResource(R.drawable.test_tx_attempt_3)

                // Gives the button the disabled look directly; unlike setButtonState, this leaves
                // the buttonState field as it was.
                val testButton = requireView().findViewById<MaterialButton>(R.id.trainingConnectedTxTestButton)

                if (testButton != null) {
                    testButton.setBackgroundColor(ColorHelper.getColor(R.color.transparent))
                    testButton.text = StringResources.getString(R.string.testing)
                    testButton.icon = null
                    testButton.isEnabled = false
                }

                requireView().findViewById<CircularProgressIndicator>(R.id.trainingConnectedTxTestProgressBar)
                    ?.visibility = View.VISIBLE

                delay = true
            }

            else -> {
                return
            }
        }

        // The target is chosen before autoCompleting is set below. An auto-completed run goes to
        // the success screen, and a run confirmed by status events goes to the results screen.
        if (delay) {
            val action: Int

            if (autoCompleting) {
                action = R.id.action_bleTrainingTestTxFragment_to_bleTrainingSuccessFragment
            } else {
                action = R.id.action_bleTrainingTestTxFragment_to_bleTrainingTestTxResultsFragment
            }

            // Set so that the guard in navigateToNextScreen passes; onResume and onDestroy clear
            // it to cancel this pending navigation.
            autoCompleting = true

            Handler().postDelayed({ navigateToNextScreen(action) }, delayMillis)
        }
    }

    private fun navigateToNextScreen(action: Int) {
        // Clearing the flag first makes any later delayed call do nothing.
        if (autoCompleting) {
            autoCompleting = false
            // This is posted so the prompt is dismissed after navigate has returned.
            Handler(Looper.getMainLooper()).post { dismissPromptAfterNavigate() }
            // The arguments, including any autoCompleteActive flag, go on to the next screen.
            findNavController().navigate(action, arguments)
        }
    }

    private fun dismissPromptAfterNavigate() {
        dismissReconfirmDialog()
    }

    // Event Consumers
    //==============================================
    override fun onOptionSelected(option: Int) {
        // Option selections go back up the navigation stack.
        findNavController().navigateUp()
    }

    //region  Homelink Event Handlers
    ///////////////////////////////////////////////////////////////////////////

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: ButtonPressEvent) {
        Log.d(
            logTag,
            "Buttons Pressed: [${HomeLinkState.primaryButton}, ${HomeLinkState.secondaryButton}, ${HomeLinkState.tertiaryButton}]"
        )

        if (waitingForResume) {
            // Only an active press counts; any other activity value is ignored.
            when (HomeLinkState.buttons[buttonIndex].activity) {
                ButtonActivity.BUTTON_ACTIVE -> {
                    // While the prompt is shown, a press on this channel's button dismisses it
                    // and ends the wait, instead of transmitting.
                    Handler(Looper.getMainLooper()).post { dismissResumePrompt() }
                    waitingForResume = false
                }

                else -> {}
            }

        } else {
            when (HomeLinkState.buttons[buttonIndex].activity) {
                ButtonActivity.BUTTON_ACTIVE -> {
                    // retryTransmission sends only while the button is enabled, so presses during
                    // the delay window are dropped.
                    Handler(Looper.getMainLooper()).post { retryTransmission() }
                }

                else -> {}
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: ConditionsNotMetEvent) {
        // Logs the exit event, then shows the press-button prompt on the main thread.
        Analytics.logAnalyticsEvent(action = "resume-programming-exit")

        Log.e(logTag, "HomeLink Conditions Not Met")

        Handler(Looper.getMainLooper()).post {
            showPressButtonPrompt()
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: HomeLinkStatusEvent) {
        Log.d(
            logTag,
            "HomeLink Status Change [HL status, TW Status, channel]: [${HomeLinkState.programmingState}, ${HomeLinkState.doorStatus}, ${HomeLinkState.channel}]"
        )

        if (!waitingForResume) {
            // Only the channel under test counts; events for other channels are ignored.
            if (HomeLinkState.channel == buttonIndex) {
                val codeProgrammed: Boolean

                // Any codeType other than rollingCode, including none, expects the fixed-code
                // transmit state.
                codeProgrammed = if (arguments?.getString("codeType") == "rollingCode") {
                    HomeLinkState.programmingState == ProgrammingState.TX_ROLLING_CODE.value
                } else {
                    HomeLinkState.programmingState == ProgrammingState.TX_FIX_CODE.value
                }

                if (codeProgrammed) {
                    // Both steps reach the main thread in order: runOnUiThread from this
                    // background thread queues the increment, then onChannelProgrammed queues the
                    // image update, so the update sees the new count. For example, the third
                    // confirmation moves attemptCount from 2 to 3 and starts the move to the
                    // results screen.
                    activity?.runOnUiThread { attemptCount += 1 }
                    onChannelProgrammed()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: DoorStatusChangedEvent) {
        Log.d(
            logTag,
            "HomeLink Status Change [HL status, TW Status, channel]: [${HomeLinkState.programmingState}, ${HomeLinkState.doorStatus}, ${HomeLinkState.channel}]"
        )

        if (!waitingForResume) {
            if (HomeLinkState.channel == buttonIndex) {
                val status = HomeLinkState.doorStatus
                // Any of these six door states starts auto-complete; other values are ignored.
                if (status == DoorStatus.OPENING.value
                    || status == DoorStatus.CLOSING.value
                    || status == DoorStatus.OPEN.value
                    || status == DoorStatus.CLOSED.value
                    || status == DoorStatus.STOP.value
                    || status == DoorStatus.SYNC_OK.value
                ) {
                    // Runs on the main thread, where the activity check skips it once the fragment
                    // is detached.
                    Handler(Looper.getMainLooper()).post { startAutoCompleteIfAttached() }
                }
            }
        }
    }
    //endregion

    // Lifecycle Methods
    //==============================================

    //region  Fragment Lifecycle Methods
    ///////////////////////////////////////////////////////////////////////////

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_ble_training_test_tx, container, false)
        // Each new view starts a fresh count, so coming back to this screen restarts the test at
        // attempt 0.
        autoCompleting = false
        attemptCount = 0
        // Defaults to 0 when there are no arguments.
        buttonIndex = arguments?.getInt("buttonInTraining") ?: 0

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val navController = findNavController()

        //region  AppBarConfiguration Set Up
        val builder = AppBarConfiguration.Builder(navController.graph)
        appBarConfiguration =
            builder.setOpenableLayout(null).setFallbackOnNavigateUpListener { false }.build()
        NavigationUI.setupWithNavController(
            view.findViewById<MaterialToolbar>(R.id.trainingConnectedTxTestToolbar),
            navController,
            appBarConfiguration
        )
        requireView().findViewById<MaterialToolbar>(R.id.trainingConnectedTxTestToolbar)
            .setNavigationIcon(R.drawable.ic_close)
        //endregion

        requireView().findViewById<MaterialToolbar>(R.id.trainingConnectedTxTestToolbar)
            .setNavigationOnClickListener { onNavigationClick(it) }

        dModeTest = arguments?.getBoolean("dModeTestTxActive") == true

        delayMillis =
            if (arguments?.getString("codeType") == "rollingCode") 4000L else 2000L

        requireView().findViewById<TextView>(R.id.trainingConnectedTxTestDModeTextView).visibility =
            if (dModeTest) View.VISIBLE else View.GONE

        requireView().findViewById<MaterialButton>(R.id.trainingConnectedTxTestButton)
            .setOnClickListener { onTestButtonClick(it) }
    }

    override fun onPause() {
        super.onPause()
        // Stops event delivery while paused; timers already posted still run.
        unregisterBus(eventBus)
    }

    override fun onResume() {
        super.onResume()

        registerBus(eventBus)

        // If three attempts were confirmed and this screen is still the current destination, it
        // goes straight to the results screen. The destination check stops this when another
        // screen is already showing. Clearing autoCompleting also makes any pending
        // navigateToNextScreen do nothing.
        if (attemptCount >= 3) {
            val navController: NavController = findNavController()
            val visibleDestination: NavDestination? = navController.currentDestination

            if (visibleDestination != null && visibleDestination.id == R.id.bleTrainingTestTxFragment) {
                autoCompleting = false
                navController.navigate(R.id.action_bleTrainingTestTxFragment_to_bleTrainingTestTxResultsFragment, arguments)
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Clearing the flag stops a pending navigateToNextScreen from navigating after the
        // fragment is destroyed.
        autoCompleting = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    //endregion
}
