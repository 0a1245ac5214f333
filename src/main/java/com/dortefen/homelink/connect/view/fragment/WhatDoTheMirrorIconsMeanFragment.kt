/*
 * Shows a fixed help screen from its layout. onViewCreated only ties the toolbar to the navigation
 * controller, so the toolbar shows the destination label and an up arrow back.
 */
package com.dortefen.homelink.connect.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.dortefen.homelink.connect.R
import kotlinx.android.synthetic.main.fragment_what_do_the_mirror_icons_mean.*

class WhatDoTheMirrorIconsMeanFragment : Fragment() {
    // Set again each time the view is created, in onViewCreated.
    private lateinit var appBarConfiguration: AppBarConfiguration

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_what_do_the_mirror_icons_mean, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val navController = findNavController()
        val navGraph = navController.graph

        // Only the graph's start destination is top-level, so this screen shows an up arrow. There
        // is no drawer layout, and the fallback listener returns false when up navigation can go
        // no further.
        appBarConfiguration = AppBarConfiguration.Builder(navGraph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        // Uses the synthetic toolbar reference, which only resolves after onCreateView has
        // returned the inflated view.
        whatDoTheMirrorIconsMeanToolbar.setupWithNavController(navController, appBarConfiguration)
    }
}
