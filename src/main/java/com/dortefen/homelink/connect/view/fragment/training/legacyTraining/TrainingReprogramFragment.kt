/*
 * Shows one screen of the legacy training flow, whose Next button leads to the mirror remote step.
 * It makes its toolbar the action bar and ties it to the navigation graph with a fallback that
 * never handles up presses. It also adds an exit menu item that pops back to the landing screen.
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

class TrainingReprogramFragment : Fragment() {
    private lateinit var appBarConfiguration: AppBarConfiguration
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_training_reprogram, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast requires an AppCompatActivity host and throws otherwise. The toolbar has to be
        // the action bar for the exit item to appear on it.
        val activity = this.activity as AppCompatActivity
        activity.setSupportActionBar(requireView().findViewById<MaterialToolbar>(ViewIds.trainingReprogramToolbar))


        val navController = findNavController()
        val graph = navController.graph
        // The graph's start destination counts as top-level in this configuration. The fallback
        // always returns false, marking an unhandled up press as not handled.
        appBarConfiguration = AppBarConfiguration(graph, fallbackOnNavigateUpListener = AlwaysFalseSupplier)
        val toolbar = requireView().findViewById<MaterialToolbar>(ViewIds.trainingReprogramToolbar)
        toolbar.setupWithNavController(navController, appBarConfiguration)
        // Turns on the options-menu callbacks below; without it the exit item is never added.
        setHasOptionsMenu(true)
        requireView().findViewById<MaterialButton>(ViewIds.trainingReprogramNextButton).setOnClickListener { view -> onNextClick(navController,view) }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Id 1 and order 1 are what onOptionsItemSelected matches against, and the title comes
        // from StringResources.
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
                // Pops back to the landing screen and keeps it, because inclusive is false.
                findNavController().popBackStack(R.id.trainingLandingFragment, false)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private object AlwaysFalseSupplier : () -> Boolean {
        override fun invoke(): Boolean {
            return false
        }
    }

    private fun onNextClick(
        navController: NavController,
        view: View
    ) {
        // The destination check keeps a repeated tap from calling an action that is not valid from
        // the mirror remote screen once the first navigation has happened.
        if (navController.currentDestination?.id == R.id.trainingReprogramFragment) {
            navController.navigate(R.id.action_trainingReprogramFragment_to_trainingMirrorRemoteFragment)
        }
    }
    companion object {
    }
}
