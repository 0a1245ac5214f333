/*
 * Asks which kind of opener the user has during BLE training. The direct drive and Sommer cards
 * lead to the garage learn screen with the dModeTestTxActive flag set. The other two cards, and
 * the toolbar icon, lead to the help screen. Every navigation passes this fragment's own arguments
 * bundle along, so values it received carry forward. Each navigation is also guarded by a check
 * that this fragment is still the current destination.
 */
package com.dortefen.homelink.connect.view.fragment.training.connectedTraining

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.R.id as ViewIds
import training.ui.BaseTrainingFragment

/**
 * A simple [Fragment] subclass.
 */
class BleTrainingDModeFragment : BaseTrainingFragment() {

    private lateinit var appBarConfiguration: AppBarConfiguration

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ble_training_d_mode, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Options are ignored on this screen.
     */
    override fun onOptionSelected(option: Int) {}

    /**
     * This leads to the same help destination, with the same arguments, as onNavigationClick.
     */
    private fun navigateToHelp() {
        with(findNavController())
        {
            if ((this.currentDestination?.id == R.id.bleTrainingDModeFragment))
                this
                    .navigate(
                        R.id.action_bleTrainingDModeFragment_to_bleTrainingHelpFragment,
                        arguments
                    )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val navController = findNavController()
        appBarConfiguration = AppBarConfiguration(navController.graph)

        // setupWithNavController installs its own icon and up-click handling. The two calls that
        // follow replace both, so the icon shows help and tapping it opens the help screen. Moving
        // those calls above this line would let the up behaviour win.
        view
            .findViewById<com.google.android.material.appbar.MaterialToolbar>(ViewIds.bleTrainingDModeToolbar)
            .apply {
                setupWithNavController(
                    navController,
                    appBarConfiguration
                )
            }

        requireView()
            .findViewById<com.google.android.material.appbar.MaterialToolbar>(ViewIds.bleTrainingDModeToolbar)
            .setNavigationIcon(R.drawable.ic_baseline_help_24)

        requireView()
            .findViewById<com.google.android.material.appbar.MaterialToolbar>(ViewIds.bleTrainingDModeToolbar)
            .setNavigationOnClickListener { view -> this.onNavigationClick(navController, view) }

        requireView()
            .findViewById<com.google.android.material.card.MaterialCardView>(ViewIds.bleTrainingDModeDirectDriveCardView)
            .setOnClickListener { view -> this.onDirectDriveClick(view) }

        requireView()
            .findViewById<com.google.android.material.card.MaterialCardView>(ViewIds.bleTrainingDModeSommerCardView)
            .setOnClickListener { view -> this.onSommerClick(view) }

        requireView()
            .findViewById<com.google.android.material.card.MaterialCardView>(ViewIds.bleTrainingDModeNoneOfTheAboveCardView)
            .setOnClickListener { view -> this.onNoneOfTheAboveClick(view) }

        requireView()
            .findViewById<com.google.android.material.card.MaterialCardView>(ViewIds.bleTrainingDModeIDontKnowCardView)
            .setOnClickListener { view -> this.onIDontKnowClick(view) }
    }

    /**
     * Navigate to learn screen
     */
    private fun navigateToGarageLearn() {
        // The flag is written into this fragment's own arguments bundle, so it stays true if the
        // user comes back here. When arguments is null, nothing is set, and the learn screen reads
        // false.
        arguments?.putBoolean("dModeTestTxActive", true)

        with(findNavController())
        {
            if ((this.currentDestination?.id == R.id.bleTrainingDModeFragment))
                this
                    .navigate(
                        R.id.action_bleTrainingDModeFragment_to_bleTrainingGarageLearnFragment,
                        arguments
                    )
        }
    }

    /**
     * On direct drive click event handler
     */
    private fun onDirectDriveClick(view: View) {
        // Direct drive and Sommer take the same path.
        navigateToGarageLearn()
    }

    /**
     * On sommer click event handler
     */
    private fun onSommerClick(view: View) {
        // Navigate to the homelink training
        navigateToGarageLearn()
    }

    /**
     * On none of the above click event handler
     */
    private fun onNoneOfTheAboveClick(view: View) {
        navigateToHelp()
    }

    /**
     * On I dont know click event handler
     */
    private fun onIDontKnowClick(view: View) {
        navigateToHelp()
    }

    /**
     * On navigation click event handler
     */
    private fun onNavigationClick(navController: NavController, view: View) {

        // Navigate to the help fragment
        with(navController)
        {
            // The guard on the current destination stops a repeated tap from firing this action
            // after the help screen is already showing.
            if ((this.currentDestination?.id == R.id.bleTrainingDModeFragment))
                this
                    .navigate(
                        R.id.action_bleTrainingDModeFragment_to_bleTrainingHelpFragment,
                        arguments
                    )
        }
    }
}
