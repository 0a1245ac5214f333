/*
 * Shows the info screen for one programmed in-mirror button and offers two actions, clearing its
 * programming or reprogramming it. A clear tap shows a confirmation dialog, and confirming it
 * posts a CHANNEL_DELETE ChannelCommand for the stored button number to the app's Bluetooth event
 * bus. The fragment listens on that bus only between onResume and onPause, and it returns to the
 * previous screen when a ChannelDeleteEvent arrives. The button number is read from the fragment
 * arguments in onViewCreated and is passed on to the training graph when reprogramming.
 */
package com.dortefen.homelink.connect.view.fragment.inMirror

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import app.ble.BleUuids
import events.ChannelCommand
import events.ChannelDeleteEvent
import events.EventRegistrable
import app.devices.ConnectDialogs
import app.homelink.AccessMode
import app.homelink.MessageType
import app.mirror.setup.ProgramOpenerFragment
import com.dortefen.homelink.connect.R.id as ViewIds
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class InMirrorRFInfoFragment : Fragment(), EventRegistrable {
    private val tag = InMirrorRFInfoFragment::class.java.simpleName
    private val eventBus = HomeLinkConnectApp.instance.bluetoothEventBus
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Null until onViewCreated runs, and it stays null when the fragment has no arguments. When
     * arguments exist but lack the key, Bundle.getInt yields 0.
     */
    private var buttonNumber: Int? = null

    private fun scheduleClearChannel() {
        // Posting to the main looper delays the dialog until the current click dispatch has
        // returned.
        Handler(Looper.getMainLooper()).post { confirmChannelDelete() }
    }
    private fun confirmChannelDelete() {
        ConnectDialogs.showClearProgrammingDialog(ConnectDialogs.DialogAction({
            // The command is only posted here; the screen reacts to the result later, in onEvent.
            eventBus.post(
                ChannelCommand(
                    accessMode = AccessMode.SET,
                    bleUuid = BleUuids.homelinkCommandCharacteristic,
                    channelNumber = buttonNumber,
                    messageType = MessageType.CHANNEL_DELETE)
            )
        }))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_in_mirror_rf_info, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Delivered on the main thread, where navigation must run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ChannelDeleteEvent) {
        // Logs the number plus one, so a stored 0 appears as 1. A null button number appears as
        // "null".
        Log.d(tag, "Clear Button Programming ${buttonNumber?.inc()} Success")
        findNavController().navigateUp()
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume, so a delete result that arrives while the
        // screen is paused is not handled here.
        unregisterEventBus(eventBus)
    }

    override fun onResume() {
        super.onResume()
        registerEventBus(eventBus)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val navController = findNavController()
        val navGraph = navController.graph
        val toolBar = requireView().findViewById<MaterialToolbar>(ViewIds.garageDoorOpenerToolbar)
        // Only the graph's start destination counts as top-level, and the fallback returns false,
        // so it never handles navigate-up itself.
        appBarConfiguration = AppBarConfiguration(navGraph, null, NavigateUpFallback)
        toolBar.setupWithNavController(navController, appBarConfiguration)

        buttonNumber = arguments?.getInt(ProgramOpenerFragment.BUTTON_NUMBER_KEY)

        setClickListeners()
    }

    private fun setClickListeners() {
        requireView().findViewById<ConstraintLayout>(ViewIds.clearProgrammingConstraintLayout).setOnClickListener { scheduleClearChannel() }
        requireView().findViewById<ConstraintLayout>(ViewIds.reprogramConstraintLayout).setOnClickListener { onReprogramClicked(it) }
    }

    private fun onReprogramClicked(view: View) {
        val navController = findNavController()
        // Navigation throws when an action is missing from the current destination. This check
        // skips a repeat tap that arrives after navigation has already left this screen.
        if (navController.currentDestination?.id == R.id.inMirrorRFInfoFragment) {
            navController.navigate(R.id.action_inMirrorRFInfoFragment_to_homelink_training_connected_nav_graph,
                bundleOf(ProgramOpenerFragment.BUTTON_IN_TRAINING_KEY to buttonNumber))
        }
    }
}
