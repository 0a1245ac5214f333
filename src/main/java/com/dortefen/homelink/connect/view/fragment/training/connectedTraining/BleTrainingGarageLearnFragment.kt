package com.dortefen.homelink.connect.view.fragment.training.connectedTraining

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import app.ble.BleUuids
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import app.dialog.BaseDialogFragment
import events.ChannelCommand
import com.dortefen.homelink.connect.R.id as ViewIds
import app.homelink.AccessMode
import app.homelink.MessageType
import training.ui.BaseTrainingFragment

/**
 * A simple [Fragment] subclass.
 */
class BleTrainingGarageLearnFragment : BaseTrainingFragment() {

    private lateinit var appBarConfiguration: AppBarConfiguration

    /**
     * Number of the button in training
     */
    private var buttonInTraining: Int = 0

    /**
     * Training dMode TX flag
     */
    private var dModeTestTxActive = false

    private val eventBus = HomeLinkConnectApp.instance.bluetoothEventBus


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(
            R.layout.fragment_ble_training_garage_learn,
            container,
            false
        )
    }

    override fun onDestroyView() {

        super.onDestroyView()
    }

    override fun onOptionSelected(option: Int) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val navController = findNavController()
        appBarConfiguration = AppBarConfiguration(navController.graph)

        view
            .findViewById<com.google.android.material.appbar.MaterialToolbar>(ViewIds.trainingConnectedLearnButtonToolbar)
            .apply {
                setupWithNavController(
                    navController,
                    appBarConfiguration
                )
            }

        requireView()
            .findViewById<com.google.android.material.appbar.MaterialToolbar>(ViewIds.trainingConnectedLearnButtonToolbar)
            .setNavigationIcon(R.drawable.ic_baseline_help_24)

        requireView()
            .findViewById<com.google.android.material.appbar.MaterialToolbar>(ViewIds.trainingConnectedLearnButtonToolbar)
            .setNavigationOnClickListener { view -> this.onNavigationClick(view) }

        // Ex transfer the data using args
        buttonInTraining = arguments?.getInt("buttonInTraining") ?: 0
        // Missing arguments give button 0 and D-mode off; the D-mode flag is only true when the
        // D-mode screen set it.
        dModeTestTxActive = arguments?.getBoolean("dModeTestTxActive") ?: false

        /**
         * Refresh the UI
         */
        requireView()
                .findViewById<TextView>(ViewIds.trainingConnectedLearnDModeTextView)
                .apply {
                    // The D-mode hint shows only while D-mode is active.
                    this.visibility =
                            if (!dModeTestTxActive) View.GONE
                            else View.VISIBLE
                }

        /**
         * Send the channel transmitting message to the mirror
         */
        sendRollingCodeChannel()

        requireView()
            .findViewById<TextView>(ViewIds.trainingConnectedLearnButtonLinkTextView)
            .setOnClickListener { view -> this.showLearnModal(view) }

        requireView()
            .findViewById<com.google.android.material.button.MaterialButton>(ViewIds.trainingConnectedLearnButtonOkButton)
            .setOnClickListener { view -> this.onOkClick(navController, view) }
    }

    /**
     * Send and rolling code channel request update
     */
    private fun sendRollingCodeChannel() {
        // Send the channel transmitting message to the mirror
        if (dModeTestTxActive) {
            // Posted only in D-mode, and again each time the view is created. The 0-based button
            // index is the channel.
            eventBus.post(
                ChannelCommand(
                    AccessMode.SET,
                    BleUuids.homelinkCommandCharacteristic,
                    buttonInTraining,
                    MessageType.CHANNEL_UR_D_MODE
                )
            )
        }
    }

    /**
     * On navigation click event handler
     */
    private fun onNavigationClick(
        view: View
    ) {
        // The toolbar icon, shown as help, calls exitTrainingGraph rather than navigating up.
        exitTrainingGraph()
    }

    /**
     * On link click event handler
     */
    private fun showLearnModal(view: View) {
        // Load the learn modal
        val dialog = LearnModalFragment(dModeTestTxActive)
        // The cast throws ClassCastException unless the host activity is an AppCompatActivity.
        dialog.show((activity as AppCompatActivity).supportFragmentManager, "LEARN_MODAL")

    }

    /**
     * On OK click event handler
     */
    private fun onOkClick(navController: NavController, view: View) {
        // Navigate to the next step
        with(navController)
        {
            // Guards against a repeated tap after navigation has already left this screen.
            if (this.currentDestination?.id == R.id.bleTrainingGarageLearnFragment) {
                // Added to the same arguments bundle, so the test screen receives this flag
                // together with the button number and the D-mode flag.
                arguments?.putBoolean("rollingCodeTestTxActive", true)
                this
                    .navigate(
                        R.id.action_bleTrainingGarageLearnFragment_to_bleTrainingTestTxFragment,
                        arguments
                    )
            }
        }
    }

    /**
     * Training learn modal fragment
     */
    class LearnModalFragment(private val dModeActive: Boolean = false) : BaseDialogFragment() {

        override fun onCreateView(
                inflater: LayoutInflater, container: ViewGroup?,
                savedInstanceState: Bundle?
        ): View? {
            // Inflate the layout for this fragment
            return inflater.inflate(R.layout.fragment_training_learn_modal, container, false)
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            requireView()
                .findViewById<com.google.android.material.card.MaterialCardView>(ViewIds.trainingLearnButtonModalOkButtonCardView)
                .setOnClickListener { view -> this.onModalOkClick(view) }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog = super.onCreateDialog(savedInstanceState)
            // requestWindowFeature has to run before the dialog's content is set, which
            // onCreateDialog allows because the view is attached later.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            return dialog
        }

        /**
         * On OK button click even handler
         */
        private fun onModalOkClick(view: View) {
            // Destroy the Fragment
            this.dismiss()
        }
    }

    companion object
}
