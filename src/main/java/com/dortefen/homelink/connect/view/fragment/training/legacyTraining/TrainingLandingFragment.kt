/*
 * Shows the entry screen of the legacy training flow and sends the user into one of its branches.
 * onCreateView and onDestroy bracket the flow for analytics through the shared
 * Analytics.isTrainingStarted flag. onViewCreated ties the toolbar to the navigation graph and
 * binds three buttons and a help link. Each button handler stores a "programFlow" value in a
 * Bundle and navigates only while this screen is still current: program and reprogram lead to the
 * prep screen, and reset leads to the erase screen.
 */
package com.dortefen.homelink.connect.view.fragment.training.legacyTraining

import analytics.Analytics
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.dortefen.homelink.connect.R.id as ViewIds
import common.WebLinks

class TrainingLandingFragment : Fragment() {
    /**
     * Holds the arguments of the last navigation started here. It stays uninitialized until a
     * button is pressed, and each handler assigns it before passing it to navigate.
     */
    private lateinit var bundle: Bundle

    private lateinit var appBarConfiguration: AppBarConfiguration

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Analytics.isTrainingStarted acts as a latch, so "start-training" is sent only while it is off.
        // Recreating this view while the flag is still on logs no second start.
        if (!Analytics.isTrainingStarted) {
            Analytics.trackEvent(event = "start-training")
            Analytics.isTrainingStarted = true
        }
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_training_landing, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * onDestroy runs when the fragment instance is destroyed, not when only its view is torn down
     * while a later screen sits above it on the back stack. Clearing the flag lets the next
     * landing screen log a fresh start.
     */
    override fun onDestroy() {
        if (Analytics.isTrainingStarted) {
            Analytics.trackEvent(event = "user-exit")
        }
        Analytics.isTrainingStarted = false
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val navController = findNavController()
        val graph = navController.graph
        // Building the configuration from the graph makes the graph's start destination top-level.
        // The fallback always returns false, so an up press that navigation cannot handle is
        // reported as not handled.
        appBarConfiguration = AppBarConfiguration(graph, fallbackOnNavigateUpListener = AlwaysFalseSupplier)
        val toolbar = requireView().findViewById<MaterialToolbar>(ViewIds.trainingLegacyLandingToolbar)

        toolbar.setupWithNavController(navController, appBarConfiguration)
        // This runs after setupWithNavController, whose listener sets the toolbar icon as soon as
        // it is attached, so the close icon replaces that icon on this screen.
        requireView().findViewById<MaterialToolbar>(ViewIds.trainingLegacyLandingToolbar).setNavigationIcon(R.drawable.ic_close)

        requireView().findViewById<MaterialButton>(ViewIds.trainingLegacyLandingProgramButton).setOnClickListener { view -> onProgramClick(navController,this,view) }
        requireView().findViewById<MaterialButton>(ViewIds.trainingLegacyLandingReprogramButton).setOnClickListener { view -> onReprogramClick(navController,this,view) }
        requireView().findViewById<MaterialButton>(ViewIds.trainingLegacyLandingResetButton).setOnClickListener { view -> onResetClick(navController,this,view) }
        requireView().findViewById<TextView>(ViewIds.trainingLegacyLandingIDontKnowTextView).setOnClickListener { view -> onHelpLinkClick(this,view) }

    }

    private object AlwaysFalseSupplier : () -> Boolean {
        override fun invoke(): Boolean {
            return false
        }
    }

    private fun onProgramClick(
        navController: NavController,
        fragment: TrainingLandingFragment,
        view: View
    ) {
        // The check stops a quick second tap from navigating again: after the first navigate the
        // current destination has changed, and this action is no longer valid from there.
        if (navController.currentDestination?.id == R.id.trainingLandingFragment) {
            fragment.bundle = bundleOf("programFlow" to "programmingFlow")
            navController.navigate(
                R.id.action_trainingLandingFragment_to_trainingPrepFragment,
                fragment.bundle
            )
        }
    }

    private fun onReprogramClick(
        navController: NavController,
        fragment: TrainingLandingFragment,
        view: View
    ) {
        if (navController.currentDestination?.id == R.id.trainingLandingFragment) {
            fragment.bundle = bundleOf("programFlow" to "reprogrammingFlow")
            navController.navigate(
                R.id.action_trainingLandingFragment_to_trainingPrepFragment,
                fragment.bundle
            )
        }
    }
    private fun onResetClick(
        navController: NavController,
        fragment: TrainingLandingFragment,
        view: View
    ) {
        if (navController.currentDestination?.id == R.id.trainingLandingFragment) {
            // Reset uses the same "programFlow" key but goes to the erase screen instead of the
            // prep screen.
            fragment.bundle = bundleOf("programFlow" to "eraseFlow")
            navController.navigate(
                R.id.action_trainingLandingFragment_to_trainingEraseFragment,
                fragment.bundle
            )
        }
    }
    private fun onHelpLinkClick(
        fragment: TrainingLandingFragment,
        view: View
    ) {
        // The help address comes from WebLinks and is opened by whichever app handles ACTION_VIEW
        // for it, outside this navigation graph.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(WebLinks.getTrainingHelpUrl()))
        fragment.startActivity(intent)
    }

    companion object {
    }
}
