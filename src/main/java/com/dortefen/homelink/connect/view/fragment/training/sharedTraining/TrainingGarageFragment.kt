/*
 * Shows the garage step of training, and the id of the current navigation destination decides how
 * it behaves. onCreateView only inflates the layout, and onViewCreated does all the wiring. The
 * toolbar is tied to the nav controller, and its navigation icon is then rerouted to exitTraining.
 * On trainingGarageFragment, the toolbar also becomes the action bar and gets the exit menu. On
 * bleTrainingGarageFragment, it gets a close icon instead. The OK button reads the destination at
 * click time to choose the next screen and its arguments.
 */
package com.dortefen.homelink.connect.view.fragment.training.sharedTraining

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.dortefen.homelink.connect.R
import kotlinx.android.synthetic.main.fragment_training_garage.*
import resources.StringResources
import training.ui.BaseTrainingFragment

/*
 * This fragment is used by both the legacy and the connected
 * training flows.
 */
class TrainingGarageFragment : BaseTrainingFragment() {
    /**
     * Assigned in onViewCreated from the nav graph; reading it before then throws, because it is
     * lateinit.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_training_garage, container, false)
    }

    /**
     * Runs only after setHasOptionsMenu(true), which onViewCreated calls just on the
     * trainingGarageFragment destination, so the connected route never shows this item.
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
                // With inclusive false, trainingLandingFragment stays on top; if it is not on the
                // back stack, nothing is popped.
                findNavController().popBackStack(R.id.trainingLandingFragment, false)
            }
        }

        // Item 1 also falls through here, so the return value is whatever the base class gives.
        return super.onOptionsItemSelected(item)
    }

    override fun onOptionSelected(option: Int) {
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        val navController = findNavController()

        navController.currentDestination?.let {
            if (it.id == R.id.trainingGarageFragment){
                (activity as AppCompatActivity).setSupportActionBar(trainingGarageToolbar)
                setHasOptionsMenu(true)
            }
        }

        // Only the graph's start destination counts as top level, so every other destination shows
        // an up arrow until the steps below change it.
        appBarConfiguration = AppBarConfiguration(navController.graph)
        trainingGarageToolbar.setupWithNavController(navController, appBarConfiguration)


        navController.currentDestination?.let {
            if(it.id == R.id.bleTrainingGarageFragment) {
                // This must run after setupWithNavController, which sets the icon for the current
                // destination; earlier, it would be overwritten.
                trainingGarageToolbar.setNavigationIcon(R.drawable.ic_close)
            }
        }

        // Replaces the click handler that setupWithNavController installed, so the toolbar icon
        // calls exitTraining rather than navigating up.
        trainingGarageToolbar.setNavigationOnClickListener {
            exitTraining()
        }

        trainingGarageOkGarageIsStoppedButton.setOnClickListener {
            navController.currentDestination?.let {
                if (it.id == R.id.bleTrainingGarageFragment) {
                    // Passes this fragment's own arguments on unchanged.
                    navController.navigate(R.id.action_bleTrainingGarageFragment_to_bleTrainingTestTxFragment, arguments)
                } else if (it.id == R.id.trainingGarageFragment) {
                    // Starts a fresh bundle holding only codeType "fixedCode", so the incoming
                    // arguments are not carried forward.
                    navController.navigate(
                        R.id.action_trainingGarageFragment_to_trainingMirrorGarageHandFragment,
                        bundleOf(Pair("codeType", "fixedCode"))
                    )
                }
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
