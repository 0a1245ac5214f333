/*
 * Shows the terms and privacy screen. The two document buttons open URLs from string resources in
 * a Custom Tab coloured with the app's primary colours. Accepting stores the current terms and
 * privacy revision dates from the TermsDates in the arguments, when present. It then marks the
 * terms accepted and pops this screen off the back stack.
 */
package com.dortefen.homelink.connect.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.model.TermsDates
import app.devices.AppPreferences
import kotlinx.android.synthetic.main.fragment_dortefen_terms_and_policy.*
import org.joda.time.DateTime
import resources.ColorHelper
import resources.StringResources

class DortefenTermsAndPolicyFragment : Fragment() {

    companion object {
        const val TERMS_DATES_KEY: String = "TERMS_DATES_KEY"
    }

    /**
     * Built once when the fragment is constructed and reused by both document buttons.
     */
    private val customTabsIntent: CustomTabsIntent =
        CustomTabsIntent
            .Builder()
            .setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(ColorHelper.getColor(R.color.primary))
                    .setSecondaryToolbarColor(ColorHelper.getColor(R.color.primary_dark))
                    .build()
            )
            .build()

    /**
     * Null when the fragment was opened without arguments or without this key. Set in
     * onViewCreated.
     */
    private var termsDates: TermsDates? = null

    private fun onTermsClicked(view: View) {
        customTabsIntent.launchUrl(
            requireContext(),
            StringResources.getString(R.string.homelink_terms_of_service_url)
                .toUri().buildUpon().build()
        )
    }

    private fun onPrivacyClicked(view: View) {
        customTabsIntent.launchUrl(
            requireContext(),
            StringResources.getString(R.string.homelink_privacy_url)
                .toUri().buildUpon().build()
        )
    }

    private fun onAcceptClicked(view: View) {
        termsDates?.let {
            with(AppPreferences) {
                // DateTime.parse expects ISO-formatted text, so each current revision string must
                // be in that form or parsing throws.
                termsLastRev = DateTime.parse(it.termsCurrentRev)
                privacyLastRev = DateTime.parse(it.privacyCurrentRev)
            }
        }

        // This runs whether or not termsDates was present, so acceptance is recorded even when no
        // revision dates are stored.
        AppPreferences.setTermsAccepted(true)
        findNavController().popBackStack()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_dortefen_terms_and_policy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        termsDates = arguments?.get(TERMS_DATES_KEY) as TermsDates?

        dortefenTermsAndPolicyTermsOfServiceButton.setOnClickListener { onTermsClicked(it) }
        dortefenTermsAndPolicyPrivacyPolicyButton.setOnClickListener { onPrivacyClicked(it) }
        dortefenTermsAndPolicyAcceptButton.setOnClickListener { onAcceptClicked(it) }
    }
}
