/*
 * Checks that the user pressed the right device button in a training step, then moves on to the
 * remote-programming step. onViewCreated reads the "buttonInTraining" argument and shows that
 * button's image, and onResume subscribes to the Bluetooth event bus and resets the status to
 * waiting. Each ButtonPressEvent is checked against HomeLinkState.buttons. A match shows the
 * verified state, and two seconds later the fragment navigates on with the index. If a different
 * button is active, the option dialog is shown, and restartPending blocks further presses until
 * onOptionSelected picks a new index.
 */
package com.dortefen.homelink.connect.view.fragment.training.connectedTraining

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.view.fragment.inMirror.InMirrorSetupFragment
import com.google.android.material.appbar.MaterialToolbar
import app.devices.HomeLinkState
import events.ButtonPressEvent
import app.homelink.HomelinkStatus
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import resources.ColorHelper
import resources.StringResources
import training.ui.BaseTrainingFragment

class BleTrainingPressButtonFragment : BaseTrainingFragment() {
    private lateinit var appBarConfiguration: AppBarConfiguration
    private val logTag = BleTrainingPressButtonFragment::class.java.simpleName

    private val eventBus: EventBus = HomeLinkConnectApp.instance.bluetoothEventBus

    /**
     * Set when the verified state is shown. The delayed navigation only proceeds while it is still
     * true, so clearing it in onDestroyView cancels that navigation.
     */
    private var verified = false
    /**
     * True while the option dialog is open. onEvent ignores presses, and setButtonIndex skips the
     * verified state, until onOptionSelected clears it.
     */
    private var restartPending = false
    /**
     * Index into HomeLinkState.buttons; 0, 1 and 2 pick the A, B and C images. Null means no
     * button has been chosen yet.
     */
    private var buttonIndex: Int? = null

    companion object {}

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ble_training_press_button, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        verified = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        verified = false
    }

    /**
     * ASYNC delivery runs this off the main thread, so every view change below goes through
     * runOnUiThread or a main-looper Handler.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(@Suppress("UNUSED_PARAMETER") event: ButtonPressEvent) {
        Log.d(
            logTag, "Buttons Pressed: [" +
                    "${HomeLinkState.instance.primaryButton}, ${HomeLinkState.instance.secondaryButton}, ${HomeLinkState.instance.tertiaryButton}]"
        )

        if (restartPending) return

        val selectedIndex = buttonIndex
        // With no index yet, the first active button is adopted. For example, buttons [inactive,
        // active, inactive] give index 1, image B, and the verified state unless a restart is
        // pending.
        if (selectedIndex == null) {
            HomeLinkState.instance.buttons.firstOrNull { it.activity == HomelinkStatus.ButtonState.ButtonActivity.BUTTON_ACTIVE }
                ?.let { buttonState ->
                    activity?.runOnUiThread { setButtonIndex(HomeLinkState.instance.buttons.indexOf(buttonState)) }
                }
            return
        }

        // selectedIndex is used directly as a list index, so it must be in range of
        // HomeLinkState.buttons.
        if (HomeLinkState.instance.buttons[selectedIndex].activity.equals(
                HomelinkStatus.ButtonState.ButtonActivity.BUTTON_ACTIVE
            )
        ) {
            postVerifiedState()
        } else {
            retryWhenButtonActive()
        }
    }

    override fun onPause() {
        super.onPause()
        // Events arrive only between onResume and onPause, so a hidden fragment never reacts to
        // presses.
        unregisterBus(eventBus)
    }

    override fun onResume() {
        super.onResume()
        registerBus(eventBus)

        // Each resume puts the status back to waiting, including a return from the remote step
        // after a timeout.
        requireView().findViewById<ImageView>(R.id.trainingConnectedPressButtonVerificationStateImageView).alpha =
            0.6f
        requireView().findViewById<TextView>(R.id.trainingConnectedPressButtonVerificationStateTextView).text =
            StringResources.instance.getString(R.string.waiting_to_verify_button_press)
        requireView().findViewById<TextView>(R.id.trainingConnectedPressButtonVerificationStateTextView)
            .setTextColor(ColorHelper.instance.getColor(R.color.white_60_alpha))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val navController = findNavController()
        appBarConfiguration = AppBarConfiguration(navController.graph, null) { false }
        requireView().findViewById<MaterialToolbar>(R.id.trainingConnectedPressButtonToolbar)
            .also {
                it.setupWithNavController(navController = navController, configuration = appBarConfiguration)
            }
        requireView().findViewById<MaterialToolbar>(R.id.trainingConnectedPressButtonToolbar)
            .setNavigationIcon(R.drawable.ic_arrow_left)
        requireView().findViewById<MaterialToolbar>(R.id.trainingConnectedPressButtonToolbar)
            .setNavigationOnClickListener {
                exitTrainingGraph()
            }
        // Bundle.getInt returns 0 when the key is absent, so buttonIndex ends up null only when
        // there are no arguments at all.
        buttonIndex = arguments?.getInt("buttonInTraining")
        updateButtonImage()
    }

    private fun updateButtonImage() {
        // Any index other than 0 to 2, including null, shows the blank button image.
        val imageRes = when (buttonIndex) {
            0 -> R.drawable.btn_button_a
            1 -> R.drawable.btn_button_b
            2 -> R.drawable.btn_button_c
            else -> R.drawable.btn_blank
        }
        requireView().findViewById<ImageView>(R.id.trainingConnectedPressButtonImageView)
            .setImageResource(imageRes)
    }

    private fun postVerifiedState() {
        activity?.runOnUiThread {
            showVerifiedState()
        }
    }

    private fun showVerifiedState() {
        requireView().findViewById<ImageView>(R.id.trainingConnectedPressButtonVerificationStateImageView).alpha =
            1.0f
        requireView().findViewById<ImageView>(R.id.trainingConnectedPressButtonVerificationStateImageView)
            .setImageResource(R.drawable.ic_check_circle)
        requireView().findViewById<TextView>(R.id.trainingConnectedPressButtonVerificationStateTextView).text =
            StringResources.instance.getString(R.string.verified)
        requireView().findViewById<TextView>(R.id.trainingConnectedPressButtonVerificationStateTextView)
            .setTextColor(ColorHelper.instance.getColor(R.color.white))
        // Set only after the view shows success. The delayed navigation checks it, so clearing it
        // in onDestroy or onDestroyView stops that navigation.
        verified = true

        // This runs on the UI thread through postVerifiedState, so the Handler posts to the main
        // looper and navigation happens after 2000 ms.
        Handler().postDelayed(Runnable {
            navigateToRemoteFragment()
        }, 2000)
    }

    private fun navigateToRemoteFragment() {
        // Stops the delayed navigation from running twice, or after onDestroyView has reset the flag.
        if (verified) {
            verified = false
            // The remote step reads the index from this same "buttonInTraining" key.
            val args = bundleOf("buttonInTraining" to buttonIndex)
            val view =
                requireView().findViewById<ImageView>(R.id.trainingConnectedPressButtonVerificationStateImageView)
            Navigation.findNavController(view).navigate(
                R.id.action_bleTrainingPressButtonFragment_to_bleTrainingRemoteFragment, args
            )
        }
    }

    private fun setButtonIndex(index: Int) {
        // Stores the chosen index through InMirrorSetupFragment.setSavedTabPosition as well as in
        // this fragment.
        InMirrorSetupFragment.setSavedTabPosition(index)
        buttonIndex = index
        updateButtonImage()
        if (!restartPending) {
            postVerifiedState()
        }
    }

    override fun onOptionSelected(option: Int) {
        // setButtonIndex runs while restartPending is still true, so picking an option updates the
        // image without verifying. The user then has to press the button to reach the verified
        // state.
        setButtonIndex(option)
        restartPending = false
    }

    // A different button than the one in training is active: let the user pick again.
    private fun retryWhenButtonActive() {
        // Finds the lowest of the first three buttons that is active. The list must hold at least
        // three entries. If none is active, nothing happens and the fragment keeps waiting.
        val retryIndex = when {
            HomeLinkState.instance.buttons[0].activity == HomelinkStatus.ButtonState.ButtonActivity.BUTTON_ACTIVE -> 0
            HomeLinkState.instance.buttons[1].activity == HomelinkStatus.ButtonState.ButtonActivity.BUTTON_ACTIVE -> 1
            HomeLinkState.instance.buttons[2].activity == HomelinkStatus.ButtonState.ButtonActivity.BUTTON_ACTIVE -> 2
            else -> null
        }
        retryIndex?.let {
            // The dialog is posted to the main looper because this method runs on the event bus's
            // background thread.
            Handler(Looper.getMainLooper()).post {
                promptButtonSelection()
            }
        }
    }

    private fun promptButtonSelection() {
        // Set before the dialog opens, so presses that arrive while it is showing are dropped in
        // onEvent.
        restartPending = true
        showOptionDialog()
    }
}
