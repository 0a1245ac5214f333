/*
 * Shows the screen reached after a training run succeeds, and collects one-tap feedback on it.
 * onViewCreated makes the layout's toolbar the activity's action bar, clears its title and wires
 * three buttons. Each button handler maps the codeType argument to a label, records the answer
 * through Analytics and Telemetry, shows a thank-you toast and pops back to the training landing
 * screen. The options menu adds an exit item with id 1, and selecting it does the same pop without
 * recording any feedback.
 */
package com.dortefen.homelink.connect.view.fragment.training.legacyTraining

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import analytics.Analytics
import app.devices.Telemetry
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import resources.StringResources
import com.dortefen.homelink.connect.R.id as ViewIds

class TrainingSuccessFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_training_success, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This controller is taken once and captured by all three click lambdas, so each handler
        // checks and navigates with the same controller.
        val navController = findNavController()

        // Setup the toolbar title
        val activity = this.activity as AppCompatActivity
        activity.setSupportActionBar(requireView().findViewById<MaterialToolbar>(ViewIds.trainingSuccessToolbar))
        // The toolbar is looked up a second time here and its title is set to empty, so the bar
        // shows no text next to the exit item.
        requireView().findViewById<MaterialToolbar>(ViewIds.trainingSuccessToolbar).title = ""

        // Without this, onCreateOptionsMenu is not called and the exit item never appears on the
        // action bar set above.
        setHasOptionsMenu(true)

        requireView().findViewById<MaterialButton>(ViewIds.trainingSuccessYesButton)
            .setOnClickListener { onYesFeedbackClick(navController, this, it) }

        requireView().findViewById<MaterialButton>(ViewIds.trainingSuccessNeutralButton)
            .setOnClickListener { onNeutralFeedbackClick(navController, this, it) }

        requireView().findViewById<MaterialButton>(ViewIds.trainingSuccessNoButton)
            .setOnClickListener { onNoFeedbackClick(navController, this, it) }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Id 1 is the value onOptionsItemSelected matches on. Order 1 sets its position, and
        // Menu.NONE leaves it outside any group.
        menu.add(Menu.NONE, 1, 1, StringResources.getString(R.string.exit))
            ?.also {  menuItem ->  menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)}
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                // With inclusive set to false, every entry above trainingLandingFragment is popped
                // and the landing screen itself stays on top.
                findNavController().popBackStack(R.id.trainingLandingFragment, false)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun onYesFeedbackClick(navController: NavController, fragment: Fragment, view: View) {
        // This guard makes a repeated tap do nothing: once the first tap has popped the stack, the
        // current destination is no longer this fragment, so feedback is recorded only once.
        if (navController.currentDestination?.id == R.id.trainingSuccessFragment) {
            // Only the exact argument "fixedCode" gives "fixed". A missing bundle, a missing key
            // or any other value, such as "rollingCode", gives "rolling".
            val codeType: String = if (fragment.arguments?.getString("codeType") == "fixedCode") {
                "fixed"
            } else {
                "rolling"
            }
            Analytics.recordFeedback(codeType, "yes")
            Telemetry.logEvent("Manual Training Positive Feedback", null)
            Toast.makeText(HomeLinkConnectApp.getInstance(), StringResources.getString(R.string.thank_your_for_the_feedback), Toast.LENGTH_SHORT).show()
            navController.popBackStack(R.id.trainingLandingFragment, false)
        }
    }

    private fun onNeutralFeedbackClick(navController: NavController, fragment: Fragment, view: View) {
        // Uses the same guard, codeType mapping, toast and pop as onYesFeedbackClick; only the
        // recorded answer "neutral" and the telemetry event name differ.
        if (navController.currentDestination?.id == R.id.trainingSuccessFragment) {
            val codeType: String = if (fragment.arguments?.getString("codeType") == "fixedCode") {
                "fixed"
            } else {
                "rolling"
            }
            Analytics.recordFeedback(codeType, "neutral")
            Telemetry.logEvent("Manual Training Neutral Feedback", null)
            Toast.makeText(HomeLinkConnectApp.getInstance(), StringResources.getString(R.string.thank_your_for_the_feedback), Toast.LENGTH_SHORT).show()
            navController.popBackStack(R.id.trainingLandingFragment, false)
        }
    }

    private fun onNoFeedbackClick(navController: NavController, fragment: Fragment, view: View) {
        // Uses the same flow as the other two handlers, recording the answer "no" with its own
        // telemetry event name.
        if (navController.currentDestination?.id == R.id.trainingSuccessFragment) {
            val codeType: String = if (fragment.arguments?.getString("codeType") == "fixedCode") {
                "fixed"
            } else {
                "rolling"
            }
            Analytics.recordFeedback(codeType, "no")
            Telemetry.logEvent("Manual Training Negative Feedback", null)
            Toast.makeText(HomeLinkConnectApp.getInstance(), StringResources.getString(R.string.thank_your_for_the_feedback), Toast.LENGTH_SHORT).show()
            navController.popBackStack(R.id.trainingLandingFragment, false)
        }
    }
}
