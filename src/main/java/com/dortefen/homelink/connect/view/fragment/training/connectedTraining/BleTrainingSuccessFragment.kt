/*
 * Shows the last screen of a connected training run, logs which kind of training succeeded, and
 * offers two ways out. One analytics event is logged when the view is created, chosen from flags
 * in the fragment arguments. The toolbar's close button leaves training through exitTraining, and
 * the complete button goes on with startMirrorSetup, both from the base class. A note about
 * finishing D-mode programming appears only for D-mode tests.
 */
package com.dortefen.homelink.connect.view.fragment.training.connectedTraining

import analytics.Analytics
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import training.ui.BaseTrainingFragment

/**
 * Fragment representing the success screen (connected training)
 */
class BleTrainingSuccessFragment : BaseTrainingFragment() {

    // Private Properties
    //==============================================
    private lateinit var appBarConfiguration: AppBarConfiguration

    // Lifecycle Methods
    //==============================================

    //region  Fragment Lifecycle Methods
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The checks run in this order and log at most one event, so an auto-completed D-mode test
        // counts as quick-train, not rolling-d-mode.
        if (arguments?.getBoolean("autoCompleteActive") == true) {
            Analytics.logAnalyticsEvent("quick-train", "success")
            // With the flag removed, creating the view again from the same arguments does not log
            // quick-train twice; the later checks decide instead.
            arguments?.remove("autoCompleteActive")
        } else if (arguments?.getBoolean("dModeTestTxActive") == true) {
            Analytics.logAnalyticsEvent("rolling-d-mode", "success")
        } else if (arguments?.getString("codeType") == "rollingCode") {
            Analytics.logAnalyticsEvent("rolling", "success")
        } else if (arguments?.getString("codeType") == "fixedCode") {
            Analytics.logAnalyticsEvent("fixed", "success")
        }
        return inflater.inflate(R.layout.fragment_ble_training_success, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val navController = findNavController()

        //region  AppBarConfiguration Set Up
        val builder = AppBarConfiguration.Builder(navController.graph)
        // There is no drawer layout, and an up press that cannot be handled reports false instead
        // of falling back to the activity.
        appBarConfiguration = builder.setOpenableLayout(null).setFallbackOnNavigateUpListener { false }.build()
        NavigationUI.setupWithNavController(
            requireView().findViewById<MaterialToolbar>(R.id.trainingConnectedSuccessToolbar),
            navController,
            appBarConfiguration
        )
        // These calls come after setupWithNavController because it installs its own navigation
        // click handling on the toolbar; set afterwards, the close icon and the exitTraining
        // listener below take its place.
        requireView().findViewById<MaterialToolbar>(R.id.trainingConnectedSuccessToolbar)
            .setNavigationIcon(R.drawable.ic_close)
        //endregion

        requireView().findViewById<MaterialToolbar>(R.id.trainingConnectedSuccessToolbar)
            .setNavigationOnClickListener { onNavigationClick(it) }

        requireView().findViewById<TextView>(R.id.trainingConnectedSuccessCompleteProgrammingDModeTextView).visibility =
            if(arguments?.getBoolean("dModeTestTxActive") == true) View.VISIBLE else View.GONE

        requireView().findViewById<MaterialButton>(R.id.trainingConnectedSuccessCompleteProgrammingButton)
            .setOnClickListener { onCompleteClick(it) }
    }

    /**
     * Toolbar option selections are ignored on this screen.
     */
    override fun onOptionSelected(option: Int) {
        return
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    //endregion

    // Event Methods
    //==============================================
    private fun onNavigationClick(view: View) {
        exitTraining()
    }

    private fun onCompleteClick(view: View) {
        startMirrorSetup()
    }
}
