/*
 * Hosts the support menu. onCreateView logs a telemetry event and inflates the layout.
 * onViewCreated then ties the toolbar to the navigation controller, sets this fragment as the one
 * click listener for every row, and fills in the version label. onClick picks an action from the
 * clicked view's id: it moves to another destination in the graph, opens the FAQ or contact page
 * in a Custom Tab, or starts the open-source licenses activity. Both Custom Tab paths log a
 * telemetry event first and share the tab styling from buildCustomTabIntent.
 */
package com.dortefen.homelink.connect.view.fragment

import app.devices.Telemetry
import android.content.Intent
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
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import kotlinx.android.synthetic.main.fragment_support.*
import resources.ColorHelper
import resources.StringResources

class SupportFragment : Fragment(), View.OnClickListener {
    /**
     * Set in onViewCreated; because it is lateinit, reading it before then throws.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Holds the text shown in versionTextView; onViewCreated sets it and may extend it with the
     * version code.
     */
    private lateinit var appVersion: String

    /**
     * A view that matches no branch, or a null view, does nothing. Each navigate call uses an
     * action id that must exist from the support destination in the nav graph, or navigate throws.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.whatDoTheMirrorIconsMeanTextView -> {
                findNavController()
                    .navigate(R.id.action_supportFragment_to_whatDoTheMirrorIconsMeanFragment)
            }

            R.id.faqTextView -> showFaq()

            R.id.contactSupportTextView -> showContactSupport()

            R.id.termsTextView -> {
                findNavController()
                    .navigate(R.id.action_supportFragment_to_termsOfUseAndPrivacyPolicyFragment)
            }

            // Started from the host activity, which already runs in the current task, so no extra
            // intent flags are added here.
            R.id.licensesTextView -> requireActivity().startActivity(
                Intent(
                    requireActivity(),
                    OssLicensesMenuActivity::class.java
                )
            )
        }
    }

    /**
     * Logs the telemetry event first, then parses the FAQ address from string resources and opens
     * it in a styled Custom Tab.
     */
    private fun showFaq() {
        Telemetry.logEvent("FAQ Entered", null)

        val uri = Uri.parse(StringResources.getString(R.string.faq_url)).buildUpon().build()
        buildCustomTabIntent().launchUrl(HomeLinkConnectApp.context, uri)
    }

    private fun showContactSupport() {
        Telemetry.logEvent("Contact Support Entered", null)

        val uri = Uri.parse(StringResources.getString(R.string.support_url)).buildUpon().build()
        buildCustomTabIntent().launchUrl(HomeLinkConnectApp.context, uri)
    }

    /**
     * Builds a fresh intent on each call, with the primary colour on the toolbar and the dark
     * variant on the secondary toolbar.
     */
    private fun buildCustomTabIntent(): CustomTabsIntent {
        return CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(ColorHelper.getColor(R.color.primary))
                    .setSecondaryToolbarColor(ColorHelper.getColor(R.color.primary_dark))
                    .build()
            )
            .build()
            .apply {
                // Needed because launchUrl is given HomeLinkConnectApp.context instead of an
                // Activity, and Android only starts an activity from a non-Activity context when
                // FLAG_ACTIVITY_NEW_TASK is set.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Runs each time the view is created, so coming back to this screen from the back stack
        // logs the event again.
        Telemetry.logEvent("Help Menu Entered", null)
        return inflater.inflate(R.layout.fragment_support, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val navController = findNavController()
        val navGraph = navController.graph

        // Only the graph's start destination counts as top-level, so the toolbar shows an up arrow
        // here unless this is the start. There is no drawer, and the fallback returns false when
        // up navigation can go no further.
        appBarConfiguration = AppBarConfiguration.Builder(navGraph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        supportToolbar.setupWithNavController(navController, appBarConfiguration)

        val clickableList =
            listOf(
                whatDoTheMirrorIconsMeanTextView,
                faqTextView,
                contactSupportTextView,
                termsTextView,
                licensesTextView,
                versionTextView
            )

        // One listener serves every row, and onClick tells the rows apart by view id.
        clickableList.forEach {
            it.setOnClickListener(this@SupportFragment)
        }

        // If getPackageInfo or versionName yields null, toString turns it into the literal text
        // "null".
        appVersion =
            requireActivity().packageManager?.getPackageInfo(requireActivity().packageName, 0)
                ?.versionName.toString()

        // Append the version code to the displayed version outside of production
        if (com.dortefen.homelink.connect.BuildConfig.FLAVOR != HomeLinkConnectApp.Environment.PROD.value) {
            // activity?.let skips the suffix when the fragment is not attached. For example,
            // versionName 2.4.1 with versionCode 57 becomes 2.4.1.prod.57.
            activity?.let {
                val versionCode =
                    requireActivity().packageManager?.getPackageInfo(it.packageName, 0)?.versionCode
                appVersion = "$appVersion.prod.$versionCode"
            }
        }
        // The app_version_text format gets appVersion as its only argument.
        versionTextView.text =
            getString(
                R.string.app_version_text,
                appVersion,
            )
    }
}
