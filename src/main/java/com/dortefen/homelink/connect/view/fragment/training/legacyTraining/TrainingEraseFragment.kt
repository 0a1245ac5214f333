/*
 * First screen of the legacy erase flow. It links its toolbar to the NavController for up
 * navigation. A tap on the not-yet button sends the user to the BLE mirror erase screen without
 * passing arguments. Views are looked up through a cache that is emptied in onDestroyView, so a
 * recreated view never gets stale references.
 */
package com.dortefen.homelink.connect.view.fragment.training.legacyTraining

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton

class TrainingEraseFragment : Fragment() {

    private lateinit var appBarConfiguration: AppBarConfiguration

    var viewCache = mutableMapOf<Int, View?>()
    private fun findViewCached(id: Int): View? {
        // Failed lookups return null without being cached, so they are tried again on the next
        // call.
        return viewCache.getOrPut(id) { view?.findViewById<View>(id) ?: return null }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_training_erase, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val navController = findNavController()
        appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener {
                // Up navigation is not handled beyond the graph
                false
            }
            .build()

        (findViewCached(R.id.trainingClearToolbar) as MaterialToolbar).setupWithNavController(navController, appBarConfiguration)

        (findViewCached(R.id.trainingGarageHandNotYetButton) as MaterialButton).setOnClickListener {
            // The check skips a repeated tap once navigation has left this screen, where the
            // action would not resolve and navigate would throw.
            if (navController.currentDestination?.id == R.id.trainingEraseFragment) {
                navController.navigate(R.id.action_trainingEraseFragment_to_trainingEraseBleMirrorFragment)
            }
        }
    }

    fun clearViews() {
        viewCache.clear()
    }
}
