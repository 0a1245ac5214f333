/*
 * Second training step: it asks the device to learn the channel for the chosen button and waits
 * for the HomeLink status that follows. On each resume it subscribes to the Bluetooth event bus,
 * resets the status to waiting and posts a CHANNEL_LEARN command with buttonIndex. Status events
 * count only when their channel equals buttonIndex. A timeout or abort returns to the press-button
 * step, and a fixed or rolling code shows the verified state and, two seconds later, opens the
 * garage step. The fragment's arguments bundle carries the button index and the detected code type
 * through both paths.
 */
package com.dortefen.homelink.connect.view.fragment.training.connectedTraining

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import app.ble.BleUuids
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import app.devices.HomeLinkState
import app.devices.Telemetry
import events.ChannelCommand
import events.HomeLinkStatusEvent
import app.homelink.AccessMode
import app.homelink.HomelinkStatus
import app.homelink.MessageType
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import resources.ColorHelper
import resources.StringResources
import training.ui.BaseTrainingFragment

class BleTrainingRemoteFragment : BaseTrainingFragment() {
    private lateinit var appBarConfiguration: AppBarConfiguration
    private val logTag = BleTrainingRemoteFragment::class.java.simpleName

    private val eventBus: EventBus = HomeLinkConnectApp.instance.bluetoothEventBus
    /**
     * Channel to learn. It is set from "buttonInTraining" in onViewCreated and compared with
     * HomeLinkState.channel.
     */
    private var buttonIndex: Int = 0

    /**
     * Guards the delayed navigation to the garage step so it runs at most once, and not after
     * onDestroy clears it.
     */
    private var verified = false

    companion object {}

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ble_training_remote, container, false)
    }

    override fun onDestroy() {
        verified = false
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Delivered on a background thread, so the handlers below switch to the UI thread before
     * touching views or navigation.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(@Suppress("UNUSED_PARAMETER") event: HomeLinkStatusEvent) {
        Log.d(
            logTag, "HomeLink Status Change [HL status, TW Status, channel]: [" +
                    "${HomeLinkState.instance.programmingState}, ${HomeLinkState.instance.doorStatus}, ${HomeLinkState.instance.channel}]"
        )

        // For example, after learning channel 1 with buttonIndex 1 this is true. A status for any
        // other channel leads to no navigation.
        val matchedChannel = HomeLinkState.instance.channel == buttonIndex
        val programmingFailed =
            HomeLinkState.instance.programmingState == HomelinkStatus.ProgrammingState.PROGRAMMING_TIMEOUT.value || HomeLinkState.instance.programmingState == HomelinkStatus.ProgrammingState.PROGRAMMING_ABORT.value
        val programmingSucceeded =
            HomeLinkState.instance.programmingState == HomelinkStatus.ProgrammingState.PROGRAMMED_FIX_CODE.value || HomeLinkState.instance.programmingState == HomelinkStatus.ProgrammingState.PROGRAMMED_ROLLING_CODE.value

        if (programmingSucceeded) {
            // The code type goes into this fragment's own arguments, which navigateToGarage passes
            // on. It is written even when the channel does not match.
            val codeType = if (HomeLinkState.instance.programmingState == HomelinkStatus.ProgrammingState.PROGRAMMED_ROLLING_CODE.value) "rollingCode" else "fixedCode"
            arguments?.putString("codeType", codeType)
        }

        if (matchedChannel) {
            when {
                // Sends the same arguments back, so the press-button step reads the same
                // "buttonInTraining" index.
                programmingFailed -> onTrainingTimeout()
                programmingSucceeded -> {
                    Telemetry.instance.logEvent("Connected Training Successful", null)
                    onChannelProgrammed()
                }
            }
        }
    }

    private fun onTrainingTimeout() {
        Log.d(logTag, "HomeLink Training Time Out")
        requireActivity().runOnUiThread {
            findNavController().navigate(
                R.id.action_bleTrainingRemoteFragment_to_bleTrainingPressButtonFragment,
                arguments
            )
        }
    }

    override fun onPause() {
        super.onPause()
        unregisterBus(eventBus)
    }

    override fun onResume() {
        super.onResume()
        // Subscribing before the command is posted lets a status event that follows the command
        // reach onEvent.
        registerBus(eventBus)

        requireView().findViewById<ImageView>(R.id.trainingConnectedProgramRemoteVerificationStateImageView)
            .alpha = 0.6f
        requireView().findViewById<TextView>(R.id.trainingConnectedProgramRemoteVerificationStateTextView).text =
            StringResources.instance.getString(R.string.waiting_to_verify_button_press)
        requireView().findViewById<TextView>(R.id.trainingConnectedProgramRemoteVerificationStateTextView)
            .setTextColor(ColorHelper.instance.getColor(R.color.white_60_alpha))

        // Posted on every resume, so coming back to this screen sends the learn command again.
        eventBus.post(
            ChannelCommand(
                AccessMode.SET, BleUuids.instance.homelinkCommandCharacteristic, buttonIndex,
                MessageType.CHANNEL_LEARN
            )
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The ?: 0 default applies only when there are no arguments, because Bundle.getInt already
        // returns 0 for a missing key.
        buttonIndex = arguments?.getInt("buttonInTraining") ?: 0
        val navController = findNavController()
        appBarConfiguration = AppBarConfiguration(navController.graph, null) { false }
        requireView().findViewById<MaterialToolbar>(R.id.trainingConnectedProgramRemoteToolbar)
            .also {
                it.setupWithNavController(navController = navController, configuration = appBarConfiguration)
            }
        requireView().findViewById<MaterialToolbar>(R.id.trainingConnectedProgramRemoteToolbar)
            .setNavigationIcon(R.drawable.ic_arrow_left)
        requireView().findViewById<MaterialToolbar>(R.id.trainingConnectedProgramRemoteToolbar)
            .setNavigationOnClickListener {
                exitTrainingGraph()
            }
    }

    private fun onChannelProgrammed() {
        Log.d(logTag, "HomeLink Channel ${HomeLinkState.instance.channel} Programmed")
        activity?.runOnUiThread {
            showVerifiedState()
        }
    }

    private fun showVerifiedState() {
        requireView().findViewById<ImageView>(R.id.trainingConnectedProgramRemoteVerificationStateImageView)
            .alpha = 1.0f
        requireView().findViewById<ImageView>(R.id.trainingConnectedProgramRemoteVerificationStateImageView)
            .setImageResource(R.drawable.ic_check_circle)
        requireView().findViewById<TextView>(R.id.trainingConnectedProgramRemoteVerificationStateTextView).text =
            StringResources.instance.getString(R.string.verified)
        requireView().findViewById<TextView>(R.id.trainingConnectedProgramRemoteVerificationStateTextView)
            .setTextColor(ColorHelper.instance.getColor(R.color.white))
        // The remote image changes to the garage image only in the verified state.
        requireView().findViewById<ImageView>(R.id.trainingConnectedProgramRemoteImageView)
            .setImageResource(R.drawable.btn_blue_garage)
        verified = true
        // Posted from the UI thread, so navigation runs on the main looper 2000 ms later, while
        // verified is still set.
        Handler().postDelayed(Runnable {
            navigateToGarage()
        }, 2000)
    }

    private fun navigateToGarage() {
        // Cleared before navigating, so a second delayed run does nothing.
        if (verified) {
            verified = false
            val view =
                requireView().findViewById<ImageView>(R.id.trainingConnectedProgramRemoteVerificationStateImageView)
            Navigation.findNavController(view).navigate(
                R.id.action_bleTrainingRemoteFragment_to_bleTrainingGarageFragment, arguments
            )
        }
    }

    /**
     * This step never shows the option dialog, so a selection has nothing to act on.
     */
    override fun onOptionSelected(option: Int) {
        // Unused
    }
}
