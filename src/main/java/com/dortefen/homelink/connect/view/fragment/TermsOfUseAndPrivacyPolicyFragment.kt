/*
 * Shows the terms of use and privacy policy screen. The toolbar is tied to the navigation
 * controller, and each of the two rows opens its own address from string resources in a Custom
 * Tab. One styled CustomTabsIntent is built when the fragment object is constructed and is reused
 * by both rows. Click listeners are set in onViewCreated because the synthetic view references
 * only resolve once the inflated view exists.
 */
package com.dortefen.homelink.connect.view.fragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.dortefen.homelink.connect.R
import kotlinx.android.synthetic.main.fragment_terms_of_use_and_privacy_policy.*
import resources.ColorHelper
import resources.StringResources

class TermsOfUseAndPrivacyPolicyFragment : Fragment() {
    private lateinit var appBarConfiguration: AppBarConfiguration

    /**
     * Built during construction, so ColorHelper must be able to resolve colours before the
     * fragment is attached. It is launched with requireContext, the host activity while attached,
     * so no new-task flag is added.
     */
    private val customTabsIntent: CustomTabsIntent =
        CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(ColorHelper.getColor(R.color.primary))
                    .setSecondaryToolbarColor(ColorHelper.getColor(R.color.primary_dark))
                    .build()
            )
            .build()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_terms_of_use_and_privacy_policy, container, false)

    /**
     * Must run after onCreateView has returned. Both listeners call requireContext, which throws
     * if the fragment has been detached.
     */
    private fun setupClickListeners() {
        homeLinkTermsOfServiceLayout.setOnClickListener {
            customTabsIntent.launchUrl(
                requireContext(),
                Uri.parse(StringResources.getString(R.string.homelink_terms_of_service_url))
                    .buildUpon().build()
            )
        }

        homeLinkPrivacyPolicyLayout.setOnClickListener {
            customTabsIntent.launchUrl(
                requireContext(),
                Uri.parse(StringResources.getString(R.string.homelink_privacy_url))
                    .buildUpon().build()
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val navController = findNavController()
        val navGraph = navController.graph

        // Only the start destination is top-level, so an up arrow shows here. No drawer is set,
        // and the fallback returns false when there is nothing left to navigate up to.
        appBarConfiguration = AppBarConfiguration.Builder(navGraph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        termsOfUseAndPrivacyPolicyToolbar.setupWithNavController(navController, appBarConfiguration)

        // Called after the toolbar setup, once the synthetic row references can be resolved.
        setupClickListeners()
    }
}
