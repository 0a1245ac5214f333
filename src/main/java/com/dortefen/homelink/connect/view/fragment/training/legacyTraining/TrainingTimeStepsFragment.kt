/*
 * Shows the legacy time-steps instruction screen in training and moves on to the rolling-code
 * step. onViewCreated makes the layout's toolbar the action bar and binds it to the NavController
 * through an AppBarConfiguration built from the graph. It also wires a text link that opens
 * LearnModalFragment as a dialog, and an OK button that navigates on with codeType "rollingCode"
 * and the incoming retries value. The options menu adds one item with the exit label and id 1, and
 * selecting it navigates to the training help screen.
 */
package com.dortefen.homelink.connect.view.fragment.training.legacyTraining

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import app.dialog.BaseDialogFragment
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import resources.StringResources
import com.dortefen.homelink.connect.R.id as ViewIds

class TrainingTimeStepsFragment : Fragment() {

    /**
     * Assigned in onViewCreated before the toolbar is bound; reading it any earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_training_time_steps, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = this.activity as AppCompatActivity
        activity.setSupportActionBar(requireView().findViewById<MaterialToolbar>(ViewIds.trainingTimeStepsToolbar))

        val navController = findNavController()

        // Top-level destinations come from the navigation graph; navigate-up fallback reports not handled.
        appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setDrawerLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        val toolbar = requireView().findViewById<MaterialToolbar>(ViewIds.trainingTimeStepsToolbar)
        // The graph's start destination is the top-level destination, so the toolbar shows an up
        // arrow unless this fragment is the start destination, and up clicks go through
        // navController.
        toolbar.setupWithNavController(navController, appBarConfiguration)

        // Without this, onCreateOptionsMenu is not called and the item below never reaches the
        // toolbar.
        setHasOptionsMenu(true)

        requireView().findViewById<TextView>(ViewIds.trainingTimeStepsWhereIsLearnButtonTextView)
            .setOnClickListener { onLearnButtonClick(this, it) }

        requireView().findViewById<MaterialButton>(ViewIds.trainingTimeStepsOkButton)
            .setOnClickListener { onOkButtonClick(navController, this, it) }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Id 1 is the value onOptionsItemSelected matches on. The item carries the exit label, and
        // selecting it opens the help screen.
        menu.add(Menu.NONE, 1, 1, StringResources.getString(R.string.exit))
            ?.also {  menuItem ->  menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)}
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                findNavController().navigate(R.id.action_trainingTimeStepsFragment_to_trainingHelpFragment)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun onLearnButtonClick(fragment: Fragment, view: View) {
        // The dialog is shown on the activity's supportFragmentManager under the tag "learnModal",
        // so the activity's manager holds it, not this fragment's child manager.
        LearnModalFragment().show((fragment.activity as AppCompatActivity).supportFragmentManager, "learnModal")
    }

    private fun onOkButtonClick(navController: NavController, fragment: Fragment, view: View) {
        // This guard makes a second quick tap do nothing: after the first tap navigates away, the
        // current destination no longer matches.
        if (navController.currentDestination?.id == R.id.trainingTimeStepsFragment) {
            // This is null when the fragment has no arguments. If arguments exist without the key,
            // getInt returns 0.
            val retries = fragment.arguments?.getInt("retries")
            // retries is passed on unchanged, including when it is null, while codeType is always
            // set to "rollingCode" on this path.
            val bundle = bundleOf("codeType" to "rollingCode", "retries" to retries)
            navController.navigate(R.id.action_trainingTimeStepsFragment_to_trainingMirrorGarageHandRollingCodeFragment, bundle)
        }
    }

    companion object

    /**
     * This dialog is opened by the text link. It inflates its own layout, and tapping its single
     * OK card closes it.
     */
    class LearnModalFragment : BaseDialogFragment() {

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.fragment_training_learn_modal, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            requireView().findViewById<MaterialCardView>(ViewIds.trainingLearnButtonModalOkButtonCardView)
                .setOnClickListener { onModalOkButtonClick(this, it) }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog = super.onCreateDialog(savedInstanceState)
            // Requests a window without a title bar. Window features must be requested before the
            // dialog's content is shown, which is why this happens right after the dialog is
            // created.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            return dialog
        }

        override fun onDestroyView() {
            super.onDestroyView()
            clearViews()
        }

        fun clearViews() {
            // no views to clear
        }

        private fun onModalOkButtonClick(fragment: LearnModalFragment, view: View) {
            // Dismissing the dialog also removes it from the fragment manager it was shown on.
            fragment.dismiss()
        }
    }
}
