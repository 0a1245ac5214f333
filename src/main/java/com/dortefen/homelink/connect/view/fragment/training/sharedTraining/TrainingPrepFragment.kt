/*
 * Shows the first preparation step, shared by connected training, legacy training and
 * reprogramming. The fragment works with a flag held by Analytics. onCreateView logs
 * "start-training" only while the flag is false, then sets it. onDestroy logs "user-exit" if the
 * flag is still set, then always clears it. On the bleTrainingPrepFragment destination,
 * onViewCreated posts a command on the bluetooth event bus to enter connected programming. The OK
 * button picks its next action from the destination and the "programFlow" argument.
 */
package com.dortefen.homelink.connect.view.fragment.training.sharedTraining

import analytics.Analytics
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import app.homelink.AccessMode
import app.homelink.ProgrammingAction
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import events.ProgrammingCommand
import kotlinx.android.synthetic.main.fragment_training_prep.*
import training.ui.BaseTrainingFragment

class TrainingPrepFragment : BaseTrainingFragment(){
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Read from the app singleton when the fragment object is built, not per view.
     */
    private val eventBus = HomeLinkConnectApp.instance.bluetoothEventBus

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The flag guards this log, so a recreated view, for example after back navigation, does
        // not log again until onDestroy clears the flag.
        if (!Analytics.getAnalyticsEventFlag()) {
            Analytics.logAnalyticEvent(eventName = "start-training")
            Analytics.setAnalyticsEventFlag(true)
        }

        return inflater.inflate(R.layout.fragment_training_prep, container, false)
    }

    override fun onOptionSelected(option: Int) {
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        val navController = findNavController()

        // Only the graph's start destination counts as top level here; the click listener below
        // replaces whatever up behaviour this installs.
        appBarConfiguration = AppBarConfiguration(navController.graph)
        trainingPrepToolbar.setupWithNavController(navController, appBarConfiguration)

        // Overrides the up handling that setupWithNavController installed, so the icon calls
        // exitTraining.
        trainingPrepToolbar.setNavigationOnClickListener {
            exitTraining()
        }

        // onViewCreated runs again when the user navigates back here, so the command is posted
        // again each time.
        navController.currentDestination?.let {
            if (it.id == R.id.bleTrainingPrepFragment) {
                eventBus.post(
                    ProgrammingCommand(
                        AccessMode.SET,
                        ProgrammingAction.ENTER_CONNECTED_PROGRAMMING
                    )
                )
            }
        }

        trainingPrepOkButton.setOnClickListener {
            navController.currentDestination?.let {
                if (it.id == R.id.bleTrainingPrepFragment) {
                    navController.navigate(R.id.action_bleTrainingPrepFragment_to_bleTrainingPressButtonFragment, arguments)
                } else if (it.id == R.id.trainingPrepFragment) {
                    // Based upon the programFlow argument, we determine which programming flow
                    // we should navigate to because trainingPrepFrag is shared for training & reprog.
                    val programFlow = arguments?.getString("programFlow")
                    // Example: "reprogrammingFlow" goes to the reprogram screen; any other value,
                    // or none, goes to the mirror-remote screen.
                    val navTo = if (programFlow == "reprogrammingFlow")
                        R.id.action_trainingPrepFragment_to_trainingReprogramFragment
                    else
                        R.id.action_trainingPrepFragment_to_trainingMirrorRemoteFragment

                    // The same arguments are forwarded, so programFlow reaches the next screen.
                    navController.navigate(navTo, arguments)
                }
            }
        }
    }

    /**
     * This runs when the fragment itself is destroyed, not when a forward navigation only drops
     * its view, so moving ahead in the flow does not log user-exit.
     */
    override fun onDestroy(){
        if(Analytics.getAnalyticsEventFlag()){
            Analytics.logAnalyticEvent(eventName = "user-exit")
        }
        // Clearing the flag without a condition lets the next onCreateView log "start-training"
        // again.
        Analytics.setAnalyticsEventFlag(false)
        super.onDestroy()
    }

    /**
     * Only delegates to the base class.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
