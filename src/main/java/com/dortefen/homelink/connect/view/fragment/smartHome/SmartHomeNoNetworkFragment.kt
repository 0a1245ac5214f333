/*
 * Shows a no-network screen in the smart home flow and leaves it without user action in two ways.
 * A NetworkConnectionLiveData observed for the view's lifetime navigates to the smart home
 * destination when it reports true. onResume, or a tap on the learn-more text, navigates to
 * onboarding when AppPreferences says smart home setup is not completed. Both helpers fire their
 * action only while this fragment is the current destination, so whichever trigger runs first wins
 * and later ones do nothing.
 */
package com.dortefen.homelink.connect.view.fragment.smartHome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.model.app.NetworkConnectionLiveData
import com.google.android.material.appbar.MaterialToolbar
import app.devices.AppPreferences
import com.dortefen.homelink.connect.R.id as ViewIds

class SmartHomeNoNetworkFragment : Fragment(), View.OnClickListener {

    private lateinit var appBarConfiguration: AppBarConfiguration

    /**
     * Called from the connectivity observer, which may emit several times. The destination guard
     * stops a second emission from firing the action from the smart home screen, where it would
     * throw.
     */
    private fun navigateToSmartHome() {
        val navController = findNavController()
        // Check if the current destination matches the one we want to navigate from
        if (navController.currentDestination?.id == R.id.smartHomeNoNetworkFragment) {
            navController.navigate(R.id.action_smartHomeNoNetworkFragment_to_smartHomeFragment)
        }
    }

    /**
     * Shared by onClick and onResume. The same destination guard means a tap during an
     * onResume-triggered navigation is ignored.
     */
    private fun navigateToOnBoarding() {
        val navController = findNavController()
        // Check if the current destination matches the one we want to navigate from
        if (navController.currentDestination?.id == R.id.smartHomeNoNetworkFragment) {
            navController.navigate(R.id.action_smartHomeNoNetworkFragment_to_onBoardingSmartHomeFragment)
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.learnMoreTextView -> {
                navigateToOnBoarding()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_smart_home_no_network, container, false)
        // A new LiveData is created for each view and observed with viewLifecycleOwner, so the
        // observer is removed when the view is destroyed. If context is null, nothing is observed.
        context?.let { NetworkConnectionLiveData(it) }?.observe(viewLifecycleOwner, Observer<Boolean> { isConnected ->
            if (isConnected == true) {
                navigateToSmartHome()
            }
        })

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // Checked on every resume. It can race with the connectivity observer, and the destination
        // guard lets only the first navigation go through.
        if (!AppPreferences.instance.isSmartHomeCompleted) {
            navigateToOnBoarding()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val navController = findNavController()
        val topLevelDestinations = navController.graph
        // Only the graph's start destination is top-level, there is no drawer, and an Up press
        // with nothing to pop is left unhandled.
        appBarConfiguration = AppBarConfiguration.Builder(topLevelDestinations)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()
        val toolbar = requireView().findViewById<MaterialToolbar>(ViewIds.smartHomeToolbar)
        NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration)
        val errorHyperlinkText = requireView().findViewById<TextView>(ViewIds.learnMoreTextView)
        // Routes taps on the learn-more text to onClick, which sends the user to onboarding
        // regardless of the setup flag.
        errorHyperlinkText.setOnClickListener(this)
    }
}
