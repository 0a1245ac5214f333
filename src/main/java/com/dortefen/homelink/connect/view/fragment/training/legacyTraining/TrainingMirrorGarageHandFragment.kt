/*
 * Asks whether the garage door responds and moves the user to a success, ladder or help screen,
 * depending on the answer and the code type. onViewCreated makes the toolbar the action bar, reads
 * "codeType" from the arguments and binds the two buttons. The exit item built in
 * onCreateOptionsMenu is handled in onOptionsItemSelected. The handlers accept two destination
 * ids, trainingMirrorGarageHandFragment and its rolling-code variant, so each checks which one is
 * current before navigating. Both button handlers forward the received arguments unchanged.
 */
package com.dortefen.homelink.connect.view.fragment.training.legacyTraining

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.dortefen.homelink.connect.R.id as ViewIds
import resources.StringResources

class TrainingMirrorGarageHandFragment : Fragment() {
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Starts as "fixedCode", but onViewCreated overwrites it from the arguments, so a missing
     * "codeType" argument leaves it null. Only the exact value "rollingCode" selects the
     * rolling-code routes; null or any other value takes the fixed-code ones.
     */
    private var codeType: String? = "fixedCode"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_training_mirror_garage_hand, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast requires the host to be an AppCompatActivity and throws otherwise. Making the
        // toolbar the action bar is what lets the exit item from onCreateOptionsMenu appear on it.
        val activity = this.activity as AppCompatActivity
        activity.setSupportActionBar(requireView().findViewById<MaterialToolbar>(ViewIds.trainingGarageHandToolbar))

        val navController = findNavController()
        val graph = navController.graph
        appBarConfiguration = AppBarConfiguration(graph, fallbackOnNavigateUpListener = AlwaysFalseSupplier)
        val toolbar =
            requireView().findViewById<MaterialToolbar>(ViewIds.trainingGarageHandToolbar)
        toolbar.setupWithNavController(navController, appBarConfiguration)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true)

        codeType = arguments?.getString("codeType")
        requireView().findViewById<MaterialButton>(ViewIds.trainingGarageHandItWorksButton).setOnClickListener { view -> onItWorksClick(navController,this,view) }
        requireView().findViewById<MaterialButton>(ViewIds.trainingGarageHandNotYetButton).setOnClickListener { view -> onNotYetClick(navController,this,view) }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Item id 1 is the value onOptionsItemSelected matches on. SHOW_AS_ACTION_IF_ROOM puts the
        // item in the bar when it fits and in the overflow menu otherwise.
        val menuItem = menu.add(
            Menu.NONE, 1, 1,
            StringResources.getString(R.string.exit)
        )
        if (menuItem != null) {
            menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                // A rolling-code user who exits here is sent to the help screen instead of
                // straight back to the landing screen.
                if (codeType == "rollingCode") {
                    val navController = findNavController()
                    if (navController.currentDestination?.id == R.id.trainingMirrorGarageHandFragment) {
                        navController.navigate(R.id.action_trainingMirrorGarageHandRollingCodeFragment_to_trainingHelpFragment)
                    } else if (navController.currentDestination?.id == R.id.trainingMirrorGarageHandRollingCodeFragment) {
                        navController.navigate(R.id.action_trainingMirrorGarageHandRollingCodeFragment_to_trainingHelpFragment)
                    }
                } else {
                    // Pops every screen above the landing screen and keeps the landing screen
                    // itself, because inclusive is false.
                    findNavController().popBackStack(R.id.trainingLandingFragment, false)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private object AlwaysFalseSupplier : () -> Boolean {
        override fun invoke(): Boolean {
            return false
        }
    }
    private fun onItWorksClick(
        navController: NavController,
        fragment: TrainingMirrorGarageHandFragment,
        view: View
    ) {
        if (navController.currentDestination?.id == R.id.trainingMirrorGarageHandFragment) {
            // Example: with codeType "rollingCode" the rolling-code success action is used,
            // otherwise the fixed-code one. The arguments received here go on to the success
            // screen.
            navController.navigate(
                if(fragment.codeType == "rollingCode") R.id.action_trainingMirrorGarageHandRollingCodeFragment_to_trainingSuccessFragment else R.id.action_trainingMirrorGarageHandFragment_to_trainingSuccessFragment,
                fragment.arguments
            )
        }else if (navController.currentDestination?.id == R.id.trainingMirrorGarageHandRollingCodeFragment) {
        navController.navigate(
            if(fragment.codeType == "rollingCode") R.id.action_trainingMirrorGarageHandRollingCodeFragment_to_trainingSuccessFragment else R.id.action_trainingMirrorGarageHandFragment_to_trainingSuccessFragment,
            fragment.arguments
        )
        }
    }
    private fun onNotYetClick(
        navController: NavController,
        fragment: TrainingMirrorGarageHandFragment,
        view: View
    ) {

        if (navController.currentDestination?.id == R.id.trainingMirrorGarageHandFragment) {
            // For "rollingCode" a "not yet" answer leads to the help screen; any other code type
            // goes to the ladder screen.
            navController.navigate(
                if(fragment.codeType == "rollingCode") R.id.action_trainingMirrorGarageHandRollingCodeFragment_to_trainingHelpFragment else R.id.action_trainingMirrorGarageHandFragment_to_trainingGarageLadderFragment,
                fragment.arguments
            )
        }else if (navController.currentDestination?.id == R.id.trainingMirrorGarageHandRollingCodeFragment) {
        navController.navigate(
            if(fragment.codeType == "rollingCode") R.id.action_trainingMirrorGarageHandRollingCodeFragment_to_trainingHelpFragment else R.id.action_trainingMirrorGarageHandFragment_to_trainingGarageLadderFragment,
            fragment.arguments
        )
        }
    }
    companion object {
    }
}
