/*
 * Final screen of the legacy erase flow. It makes its toolbar the activity's action bar, links
 * that toolbar to the NavController and adds an Exit item to the options menu. The Exit item and
 * the Done button both pop the back stack to trainingLandingFragment and keep that landing screen.
 * As in the other training screens, views come from a cache that is emptied when the view is
 * destroyed.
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
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import resources.StringResources

class TrainingEraseBleMirrorFragment : Fragment() {

    private lateinit var appBarConfiguration: AppBarConfiguration

    var viewCache = mutableMapOf<Int, View?>()
    /**
     * A null lookup returns before getOrPut stores anything, so the map never holds null even
     * though its type allows it.
     */
    private fun findViewCached(id: Int): View? {
        return viewCache.getOrPut(id) { view?.findViewById<View>(id) ?: return null }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_training_erase_ble_mirror, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity: AppCompatActivity = getActivity() as AppCompatActivity
        // The toolbar must be the support action bar for the menu from onCreateOptionsMenu to
        // appear on it.
        activity.setSupportActionBar(findViewCached(R.id.trainingEraseBleToolbar) as MaterialToolbar)

        val navController = findNavController()
        appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener {
                // Up navigation is not handled beyond the graph
                false
            }
            .build()

        (findViewCached(R.id.trainingEraseBleToolbar) as MaterialToolbar).setupWithNavController(navController, appBarConfiguration)

        // Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true)

        (findViewCached(R.id.trainingEraseBleDoneButton) as MaterialButton).setOnClickListener {
           onDoneClicked(it)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Item id 1 is the only id that onOptionsItemSelected checks, so the two values must stay
        // in step.
        menu.add(Menu.NONE, 1, 1, StringResources.getString(R.string.exit))?.setShowAsActionFlags(
            MenuItem.SHOW_AS_ACTION_IF_ROOM)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            1 -> {
                // With inclusive set to false, the landing fragment stays on the stack and becomes
                // current. If it is not on the back stack, popBackStack returns false and nothing
                // changes.
                findNavController().popBackStack(R.id.trainingLandingFragment, false)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onDoneClicked(view: View) {
        findNavController().popBackStack(R.id.trainingLandingFragment, false)
    }
    fun clearViews() {
        viewCache.clear()
    }

    companion object
}
