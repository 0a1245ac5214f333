/*
 * Shows the help screen for a training attempt that did not succeed, on both the
 * bleTrainingHelpFragment and trainingHelpFragment destinations. In onViewCreated, it reads
 * "dModeTestTxActive", "codeType" and "retries" from the fragment arguments. It then wires buttons
 * whose targets depend on the current destination id. Try again goes back into the flow, with the
 * route chosen from the code type, D mode or the retry count. Exit logs an analytics event and
 * pops the whole connected or legacy nav graph. The menu exit item does a lighter exit, also
 * chosen by destination. Two text links open the web site or the dialer.
 */
package com.dortefen.homelink.connect.view.fragment.training.sharedTraining

import analytics.Analytics
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import com.dortefen.homelink.connect.R
import common.Constants
import kotlinx.android.synthetic.main.fragment_training_help.*
import resources.DeviceUtils
import resources.StringResources
import training.ui.BaseTrainingFragment

class TrainingHelpFragment : BaseTrainingFragment() {
    /**
     * Set from the "dModeTestTxActive" argument in onViewCreated; it controls both the extra text
     * view and the try-again route.
     */
    private var dModeActive = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_training_help, container, false)
    }

    /**
     * Unlike the garage screen, this menu appears on both destinations, because
     * setHasOptionsMenu(true) is called unconditionally in onViewCreated.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Item id 1 is the exit item
        val menuItem = menu.add(Menu.NONE, 1, 1, StringResources.getString(R.string.exit))
        menuItem?.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                val navController = findNavController()

                // On the connected destination, exit leaves the training graph; elsewhere it pops
                // back to the landing screen and keeps it.
                if (navController.currentDestination?.id == R.id.bleTrainingHelpFragment)
                    exitTrainingGraph()
                else
                    navController.popBackStack(R.id.trainingLandingFragment, false)
            }
        }

        // Item 1 still falls through to the base class, which supplies the result.
        return super.onOptionsItemSelected(item)
    }

    override fun onOptionSelected(option: Int) {
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        (activity as AppCompatActivity).setSupportActionBar(trainingHelpToolbar)
        // The title is blanked after the toolbar becomes the action bar, so the bar shows no
        // label.
        trainingHelpToolbar.title = ""
        setHasOptionsMenu(true)

        // The comparison with true turns a missing bundle or key into false.
        dModeActive = arguments?.getBoolean("dModeTestTxActive") == true

        trainingHelpDModeTextView.visibility = if (dModeActive) View.VISIBLE else View.GONE

        trainingHelpVisitHomeLinkSiteTextView.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Constants.VISIT_URL))
            startActivity(intent)
        }

        trainingHelpCallSupportTextView.setOnClickListener {
            // When isDefaultDialer returns false, the tap does nothing.
            if (DeviceUtils.isDefaultDialer()) {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(Constants.SUPPORT_PHONE_NUMBER))
                startActivity(intent)
            }
        }

        trainingHelpTryAgainButton.setOnClickListener { button ->
            val navController = findNavController()
            navController.currentDestination?.let {
                if (it.id == R.id.bleTrainingHelpFragment) {
                    // Example: codeType "fixedCode" with D mode off goes to the test-transmit
                    // step; "rollingCode", or D mode on, goes to garage learn; a missing codeType
                    // counts as not rolling.
                    if (arguments?.getString("codeType") != "rollingCode" && !dModeActive)
                        button.findNavController().navigate(R.id.action_bleTrainingHelpFragment_to_bleTrainingTestTxFragment, arguments)
                    else
                        button.findNavController().navigate(R.id.action_bleTrainingHelpFragment_to_bleTrainingGarageLearnFragment, arguments)
                } else if (it.id == R.id.trainingHelpFragment){
                    // getInt gives 0 for a missing key, so retries is null only when there are no
                    // arguments at all.
                    val retries = arguments?.getInt("retries")
                    if ((retries != null) && (retries == 0)) {
                        // On the first visit (retries 0), this pushes a new ladder screen with
                        // retries 1. A later visit with retries 1 takes the else branch instead.
                        navController.navigate(
                            R.id.action_trainingHelpFragment_to_trainingGarageLadderFragment,
                            bundleOf(
                                Pair("retries", retries + 1)
                            )
                        )
                    }
                    else{
                        // Pops back to the ladder screen already on the stack, so repeated help
                        // visits do not stack up more ladders.
                        navController.popBackStack(R.id.trainingGarageLadderFragment, false)
                    }
                }
            }

        }

        trainingHelpExitTrainingButton.setOnClickListener {
            // Both analytics calls run before the pop, and they run even if neither destination
            // matches.
            Analytics.logTrainingEvent(eventName = "exit-training")
            Analytics.setTrainingEventFlag(false)

            val navController = findNavController()
            navController.currentDestination?.let {
                if (it.id == R.id.bleTrainingHelpFragment)
                    // With inclusive true, the connected graph itself is removed too, which leaves
                    // training entirely.
                    navController.popBackStack(R.id.homelink_training_connected_nav_graph, true)
                else if (it.id == R.id.trainingHelpFragment)
                    navController.popBackStack(R.id.homelink_training_legacy_nav_graph, true)
            }
        }
    }

    /**
     * Only delegates to the base class.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object
}
