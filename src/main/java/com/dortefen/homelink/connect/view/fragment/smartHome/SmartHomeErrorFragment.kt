/*
 * Shows a smart home error screen and sends the user to the onboarding destination in two cases: a
 * tap on the learn-more text, or any resume while AppPreferences reports smart home setup as not
 * completed. Both paths go through navigateToOnBoarding. It fires the action only when this
 * fragment is the current destination, so a second trigger after navigation has started does
 * nothing.
 */
package com.dortefen.homelink.connect.view.fragment.smartHome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import app.devices.AppPreferences
import com.dortefen.homelink.connect.R.id as ViewIds

/**
 * Acts as its own click listener, and onClick dispatches on the clicked view's id.
 */
class SmartHomeErrorFragment : Fragment(), View.OnClickListener {

    private lateinit var appBarConfiguration: AppBarConfiguration

    /**
     * The action id belongs to this destination, and asking the controller to run it from another
     * destination would throw, which is why the guard is needed.
     */
    private fun navigateToOnBoarding() {
        val navController = findNavController()
        // Check if the current destination matches the one we want to navigate from
        if (navController.currentDestination?.id == R.id.smartHomeErrorFragment) {
            navController.navigate(R.id.action_smartHomeErrorFragment_to_onBoardingSmartHomeFragment)
        }
    }

    override fun onClick(view: View?) {
        // A null view or any other id matches no branch and does nothing.
        when (view?.id) {
            R.id.learnMoreTextView -> {
                navigateToOnBoarding()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_smart_home_error, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, including a return from onboarding, so if setup is still not
        // completed the user is sent back again.
        if (!AppPreferences.instance.isSmartHomeCompleted) {
            navigateToOnBoarding()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val navController = findNavController()
        val topLevelDestinations = navController.graph
        // The toolbar treats only the graph's start destination as top-level, has no drawer, and
        // leaves an Up press unhandled when there is nothing to pop.
        appBarConfiguration = AppBarConfiguration.Builder(topLevelDestinations)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()
        val toolbar = requireView().findViewById<MaterialToolbar>(ViewIds.smartHomeToolbar)
        NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration)

        val errorHyperlinkText = requireView().findViewById<TextView>(ViewIds.learnMoreTextView)
        // Routes taps on the learn-more text to this fragment's onClick.
        errorHyperlinkText.setOnClickListener(this)
    }
}
