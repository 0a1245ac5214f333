/*
 * Shows a static smart home guide screen with a toolbar bound to the navigation controller and one
 * text view that opens a help page in a Custom Tab. onCreateView inflates the layout, and
 * onViewCreated then looks up the toolbar and the text view in it, so that setup has to wait until
 * the view exists. The colored Custom Tabs intent is built once per fragment instance and reused
 * on every tap.
 */
package com.dortefen.homelink.connect.view.fragment.smartHome

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import resources.ColorHelper
import com.dortefen.homelink.connect.R.id as ViewIds

class SmartHomeAlexaGuideFragment : Fragment() {

    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Built when the fragment object is constructed, so ColorHelper.instance must already be
     * usable at that point. The toolbar color comes from primary and the secondary toolbar color
     * from primary_dark.
     */
    private val customTabsIntent =
        CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(ColorHelper.instance.getColor(R.color.primary))
                    .setSecondaryToolbarColor(ColorHelper.instance.getColor(R.color.primary_dark))
                    .build()
            )
            .build()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_smart_home_alexa_guide, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val navController = findNavController()
        // Passing the graph makes only its start destination top-level, so this screen shows an Up
        // arrow unless it is that start destination.
        val topLevelDestinations = navController.graph
        // With no openable layout there is no drawer icon, and the fallback returns false, so an
        // Up press with nothing to pop is reported as unhandled.
        appBarConfiguration = AppBarConfiguration.Builder(topLevelDestinations)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()
        val toolbar = requireView().findViewById<MaterialToolbar>(ViewIds.smartHomeAlexaGuideToolbar)
        NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration)

        requireView().findViewById<TextView>(ViewIds.homeLinkAlexaLinkingGuide).setOnClickListener {
            // The link is parsed again on each click. Rebuilding it through buildUpon gives an
            // equal Uri.
            val uri: Uri = Uri.parse("https://support.garage.example/app-faq").buildUpon().build()
            // requireContext is safe to call here because the listener can only fire while the
            // view, and therefore the fragment, is attached.
            customTabsIntent.launchUrl(requireContext(), uri)
        }
    }

}
