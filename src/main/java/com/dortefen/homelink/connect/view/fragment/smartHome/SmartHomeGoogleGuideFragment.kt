/*
 * Shows a static smart home guide screen whose only behavior is a toolbar tied to navigation.
 * onCreateView inflates the layout, and onViewCreated then finds the toolbar in it and binds it to
 * the controller. The app bar configuration treats only the graph's start destination as
 * top-level, so titles and the Up arrow follow the navigation graph.
 */
package com.dortefen.homelink.connect.view.fragment.smartHome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import com.dortefen.homelink.connect.R.id as ViewIds

class SmartHomeGoogleGuideFragment : Fragment() {

    private lateinit var appBarConfiguration: AppBarConfiguration

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_smart_home_google_guide, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val navController = findNavController()
        val topLevelDestinations = navController.graph
        // No drawer is attached, and the fallback returns false, so an Up press with nothing to
        // pop is left unhandled.
        appBarConfiguration = AppBarConfiguration.Builder(topLevelDestinations)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()
        val toolbar = requireView().findViewById<MaterialToolbar>(ViewIds.smartHomeGoogleGuideToolbar)
        NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration)
    }
}
