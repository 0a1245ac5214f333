/*
 * Shows the screen for adding a new device: it inflates its layout, connects its toolbar to the
 * navigation graph and listens for taps on its one card. A tap on that card moves to the
 * add-new-mirror screen, but only while this screen is the current destination.
 */
package com.dortefen.homelink.connect.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.dortefen.homelink.connect.R
import kotlinx.android.synthetic.main.fragment_add_new_device.*

class AddNewDeviceFragment : Fragment(), View.OnClickListener {

    // Built in onViewCreated and lateinit, so nothing may read it before the view exists.
    private lateinit var appBarConfiguration: AppBarConfiguration

    override fun onClick(view: View) {
        val navController = findNavController()

        if (view == addNewDeviceInMirrorCardView) {
            val currentDestination = navController.currentDestination
            // navigate() throws when the action is not defined for the current destination. A
            // second tap that arrives after navigation has already left this screen is therefore
            // ignored instead of crashing.
            if (currentDestination != null && currentDestination.id == R.id.addNewDeviceFragment) {
                navController.navigate(R.id.action_addNewDeviceFragment_to_inMirrorAddNewMirrorFragment)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_add_new_device, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val navController = findNavController()
        appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        NavigationUI.setupWithNavController(addNewDeviceToolbar, navController, appBarConfiguration)

        addNewDeviceInMirrorCardView.setOnClickListener(this)

    }
}
