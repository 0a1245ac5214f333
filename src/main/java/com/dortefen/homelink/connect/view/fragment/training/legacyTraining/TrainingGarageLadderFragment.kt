/*
 * Legacy training screen that makes its toolbar the activity's action bar, blanks its title and
 * adds an Exit menu item. Unlike the erase screens, it does not link the toolbar to the
 * NavController, so up navigation is not wired. Exit navigates forward to the help screen rather
 * than popping the back stack. OK moves to the time-steps screen with this fragment's arguments.
 * Views come from a cache that is cleared in onDestroyView.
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
import androidx.navigation.fragment.findNavController
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import resources.StringResources

class TrainingGarageLadderFragment : Fragment() {

    var viewCache = mutableMapOf<Int, View?>()
    private fun findViewCached(id: Int): View? {
        // The early return skips storing a null result, so absent views are looked up again on the
        // next call.
        return viewCache.getOrPut(id) { view?.findViewById<View>(id) ?: return null }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_training_garage_ladder, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity: AppCompatActivity = getActivity() as AppCompatActivity
        activity.setSupportActionBar(findViewCached(R.id.trainingGarageLadderToolbar) as MaterialToolbar)
        (findViewCached(R.id.trainingGarageLadderToolbar) as MaterialToolbar).title = ""

        // This call is needed for onCreateOptionsMenu to run and add the Exit item.
        setHasOptionsMenu(true)

        (findViewCached(R.id.trainingGarageLadderOkButton) as MaterialButton).setOnClickListener {
            onOkClicked(it)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Id 1 is matched in onOptionsItemSelected, so changing one requires changing the other.
        menu.add(Menu.NONE, 1, 1, StringResources.getString(R.string.exit))?.setShowAsActionFlags(
            MenuItem.SHOW_AS_ACTION_IF_ROOM)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            1 -> {
                val navController = findNavController()
                // Exit opens the help screen through a forward action, leaving this screen on the
                // back stack.
                navController.navigate(R.id.action_trainingGarageLadderFragment_to_trainingHelpFragment)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onOkClicked(view: View) {
        val navController = findNavController()
        // Guards against a second tap after navigation has started, when this action is no longer
        // on the current destination.
        if (navController.currentDestination?.id == R.id.trainingGarageLadderFragment) {
            navController.navigate(R.id.action_trainingGarageLadderFragment_to_trainingTimeStepsFragment, arguments)
        }
    }

    fun clearViews() {
        viewCache.clear()
    }

    companion object
}
